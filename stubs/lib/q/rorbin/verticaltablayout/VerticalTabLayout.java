// Stand-in for the VerticalTabLayout library: a vertical strip of TabViews, at most one checked.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends LinearLayout {

    private OnTabSelectedListener listener;

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addTab(TabView tab) {
        // Every tab gets an equal share of the height in this stub, which extends LinearLayout,
        // unlike the library's VerticalTabLayout, which extends ScrollView.
        addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TabView tab = (TabView) v;
                int position = indexOfChild(tab);
                if (tab.isChecked()) {
                    if (listener != null) listener.onTabReselected(tab, position);
                    return;
                }
                for (int i = 0; i < getChildCount(); i++) {
                    ((TabView) getChildAt(i)).setChecked(i == position);
                }
                if (listener != null) listener.onTabSelected(tab, position);
            }
        });
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(TabView tab, int position);

        void onTabReselected(TabView tab, int position);
    }
}
