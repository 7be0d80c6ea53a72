// Stand-in for the VerticalTabLayout library's TabView: one checkable tab.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The stub makes TabView a concrete TextView, while the library's TabView is an abstract
 * FrameLayout.
 */
public class TabView extends TextView {

    private boolean checked;

    public TabView(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
