/*
 * Image view that keeps an angle and rotates itself to it, either animated or at once.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * CircleViewGroup 中心的圆盘图片，随手柄角度转动
 */
public class CircleImageView extends ImageView {

    /**
     * The last angle set, in degrees; during an animation it already holds the target, so it may
     * differ from getRotation().
     */
    private float imageAngle;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getImageAngle() {
        return imageAngle;
    }

    public void setImageAngle(float angle, boolean animate) {
        imageAngle = angle;
        if (animate) {
            animate().rotation(angle).start();
        } else {
            setRotation(angle);
        }
    }
}
