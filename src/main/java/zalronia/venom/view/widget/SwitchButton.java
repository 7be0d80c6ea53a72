/*
 * A two-sided switch whose selected side is marked by the handle drawable as its background and
 * white text, while the other side has no background and grey text. A click on the unselected side
 * takes a lock, tells DspMainSubSwitchListener which side was chosen, and flies a copy of the
 * handle across in flyButton; the animation's end hands the handle to the new side and releases
 * the lock. setItemSelected lets outside code set the side either at once or through the same
 * animation, without notifying the listener. A null background serves as the selection state
 * throughout.
 */
package zalronia.venom.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import zalronia.venom.R;
import zalronia.venom.view.listener.DspMainSubSwitchListener;

/**
 * 主副按钮切换开关。。。。
 */

public class SwitchButton extends FrameLayout implements View.OnClickListener {

    //主按钮
    private TextView mLiftText;
    //副按钮
    private TextView mRightText;
    private String mLiftString, mRightString;
    private Context mContext;
    //是否允许操作
    private boolean isNotRun = true;
    private DspMainSubSwitchListener mDspMainSubSwitchListener = null;

    public SwitchButton(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Both labels are read before initView, which copies them into the text views.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.switch_button);
        mLiftString = tArray.getString(R.styleable.switch_button_switchLeftText);
        mRightString = tArray.getString(R.styleable.switch_button_switchRightText);
        tArray.recycle();
        initView(context);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.switch_button, defStyleAttr, 0);
        mLiftString = tArray.getString(R.styleable.switch_button_switchLeftText);
        mRightString = tArray.getString(R.styleable.switch_button_switchRightText);
        tArray.recycle();
        initView(context);
    }

    public void setDspMainSubSwitchListener(DspMainSubSwitchListener dspMainSubSwitchListener) {
        this.mDspMainSubSwitchListener = dspMainSubSwitchListener;
    }

    /**
     * 初始化开关View
     */
    private void initView(Context context) {
        mContext = context;
        // Attaching to this layout makes both text views its children, so the handle image added
        // in flyButton shares their parent.
        LayoutInflater.from(context).inflate(R.layout.switch_layout, this, true);
        mLiftText = (TextView) findViewById(R.id.left_view);
        // With the one-argument constructor the string is null, and the view shows empty text.
        mLiftText.setText(mLiftString);
        mLiftText.setOnClickListener(this);
        mRightText = (TextView) findViewById(R.id.right_view);
        mRightText.setText(mRightString);
        mRightText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the side without a background, which is the unselected one, responds, and only
        // while no animation runs.
        switch (v.getId()) {
            case R.id.left_view:
                if (mLiftText.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if (mDspMainSubSwitchListener != null) {
                        // The listener learns of the change before the animation begins.
                        mDspMainSubSwitchListener.onDspMainSubSwitch(DspMainSubSwitchListener.MainSub.MAIN);
                    }
                    flyButton(mRightText,mLiftText);
                }
                break;
            case R.id.right_view:
                if (mRightText.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if (mDspMainSubSwitchListener != null) {
                        mDspMainSubSwitchListener.onDspMainSubSwitch(DspMainSubSwitchListener.MainSub.SUB);
                    }
                    flyButton(mLiftText,mRightText);
                }
                break;
        }
    }

    /**
     * 平移按钮view
     * @param fromView,start View
     * @param toView,end View
     */
    @SuppressLint("NewApi")
    private void flyButton(final View fromView, final View toView) {

        if (fromView == null || toView == null) {
            return;
        }
        int[] fromLocation = new int[2];
        fromView.getLocationOnScreen(fromLocation);

        int[] toLocation = new int[2];
        toView.getLocationOnScreen(toLocation);

        // Screen coordinates give the distance between the two sides; a source at x 100 and a
        // target at x 260 move the image 160 pixels right.
        final int distanceToRight = toLocation[0] - fromLocation[0];
        final int distanceToDown = toLocation[1] - fromLocation[1];

        final ImageView mFlyImageView = new ImageView(mContext);
        mFlyImageView.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
        // The flying image starts with the size and position of the side it leaves.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(fromView.getWidth(), fromView.getHeight());
        param.leftMargin = fromView.getLeft();
        param.topMargin = fromView.getTop();
        // Alpha 200 out of 255 leaves the moving handle slightly see-through. mutate keeps it off
        // the handles that share the drawable's state.
        mFlyImageView.getBackground().mutate().setAlpha(200);
        addView(mFlyImageView, param);
        TranslateAnimation transAnim = new TranslateAnimation(0,
                distanceToRight, 0, distanceToDown);
        transAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Both sides lose the handle while it flies, so only the moving image shows it.
                fromView.setBackground(null);
                ((TextView) fromView).setTextColor(getResources().getColor(R.color.font_color_91));
                toView.setBackground(null);
                ((TextView) toView).setTextColor(getResources().getColor(R.color.font_color_91));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeView(mFlyImageView);
                // Only toView gets the handle back, which marks it as the selected side for later
                // clicks, unless setItemSelected(position, false) gave it to fromView meanwhile.
                if (fromView.getBackground() == null) {
                    toView.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                    ((TextView) toView).setTextColor(getResources().getColor(R.color.white));
                }
                // 解开锁
                isNotRun = true;
            }
        });
        // The move takes 300 ms, during which the lock stays taken.
        transAnim.setDuration(300);
        mFlyImageView.startAnimation(transAnim);
    }

    /**
     * 由外部值影响开关变化的方法
     * @param position,0，为主功能，1，副功能
     * @param isPlay,true,启动动画，false，直接改变UI
     */
    @SuppressLint("NewApi")
    public void setItemSelected(int position, boolean isPlay) {
        // Without animation the change applies at once, even while an animation is running, and
        // that animation's end leaves it in place.
        // Position 0 selects the left side and any other value the right.
        if (!isPlay) {
            if (position == 0) {
                mLiftText.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                mLiftText.setTextColor(getResources().getColor(R.color.white));
                mRightText.setBackground(null);
                mRightText.setTextColor(getResources().getColor(R.color.font_color_91));
            }else {
                mRightText.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                mRightText.setTextColor(getResources().getColor(R.color.white));
                mLiftText.setBackground(null);
                mLiftText.setTextColor(getResources().getColor(R.color.font_color_91));
            }
        }else {
            // The animated path acts only on 0 and 1; any other position does nothing, and it
            // respects the same lock and selection check as a click.
            switch (position) {
                case 0:
                    if (mRightText != null) {
                        if (mLiftText.getBackground() == null && isNotRun) {
                            isNotRun = false;
                            flyButton(mRightText,mLiftText);
                        }
                    }
                    break;
                case 1:
                    if (mLiftText != null) {
                        if (mRightText.getBackground() == null && isNotRun) {
                            isNotRun = false;
                            flyButton(mLiftText,mRightText);
                        }
                    }
                    break;
            }
        }

    }

}
