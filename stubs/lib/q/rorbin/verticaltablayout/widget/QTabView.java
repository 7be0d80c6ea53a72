// Stand-in for the VerticalTabLayout library's QTabView: a tab with a title and an icon, each with checked and unchecked looks.
package q.rorbin.verticaltablayout.widget;

import android.content.Context;
import android.view.Gravity;

public class QTabView extends TabView {

    private TabTitle title;
    private TabIcon icon;

    public QTabView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public QTabView setTitle(TabTitle title) {
        this.title = title;
        setText(title.content);
        setTextSize(title.size);
        refresh();
        return this;
    }

    public QTabView setIcon(TabIcon icon) {
        this.icon = icon;
        refresh();
        return this;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        refresh();
    }

    private void refresh() {
        if (title != null) {
            setTextColor(isChecked() ? title.selectedColor : title.normalColor);
        }
        if (icon != null) {
            int res = isChecked() ? icon.selectedRes : icon.normalRes;
            int g = icon.gravity;
            // The stub sets the title and icon on the tab's own text as compound drawables, while
            // the library's QTabView holds a child TextView for them.
            setCompoundDrawablesWithIntrinsicBounds(g == Gravity.LEFT ? res : 0, g == Gravity.TOP ? res : 0,
                    g == Gravity.RIGHT ? res : 0, g == Gravity.BOTTOM ? res : 0);
        }
    }

    public static class TabTitle {
        private String content = "";
        private int selectedColor = 0xFFFFFFFF, normalColor = 0xFF888888, size = 14;

        public static class Builder {
            private final TabTitle title = new TabTitle();

            public Builder(Context context) {
            }

            public Builder setContent(String content) {
                title.content = content;
                return this;
            }

            public Builder setTextColor(int selectedColor, int normalColor) {
                title.selectedColor = selectedColor;
                title.normalColor = normalColor;
                return this;
            }

            public Builder setTextSize(int sp) {
                title.size = sp;
                return this;
            }

            public TabTitle build() {
                return title;
            }
        }
    }

    public static class TabIcon {
        private int selectedRes, normalRes, gravity = Gravity.LEFT;

        public static class Builder {
            private final TabIcon icon = new TabIcon();

            public Builder setIcon(int selectedRes, int normalRes) {
                icon.selectedRes = selectedRes;
                icon.normalRes = normalRes;
                return this;
            }

            public Builder setIconGravity(int gravity) {
                icon.gravity = gravity;
                return this;
            }

            public TabIcon build() {
                return icon;
            }
        }
    }
}
