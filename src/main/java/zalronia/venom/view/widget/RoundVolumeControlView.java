/*
 * Draws a circular volume dial: 75 tick marks over a 300° arc around the view centre, a
 * highlighted run of ticks for the current volume, the volume as text in the middle, and a
 * draggable knob bitmap on a circle. Touches become a screen angle in calcAngle, which
 * IncreaseAngle maps onto a volume between minVolume and maxVolume. onDraw then redraws the ticks,
 * the text and the knob from volume and currentAngle. The listener hears the new volume only when
 * a drag ends. setChangeValue should run before use, since it sets the range and angleRate that
 * both the drawing and the touch mapping depend on.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import zalronia.venom.R;
import zalronia.venom.utils.LogUtil;

public class RoundVolumeControlView extends View {
    /**
     * 75 ticks at 4° each give a 300° arc, which leaves a 60° gap at the bottom.
     */
    private final int totalDial = 75; // 刻度总数
    private int scaleHeight = dp2px(10); // 刻度的长度
    private Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
            R.mipmap.volume_control_bg); // 背景图片
    private Bitmap buttonImage = BitmapFactory.decodeResource(getResources(),
            R.mipmap.volume_control_dot); // 触摸按钮图片
    private Paint backgroundPaint; // 背景画笔
    private Paint dialPaint; // 刻度画笔
    private Paint buttonPaint; // 触摸按钮画笔
    private Paint volumePaint; // 音量数值的画笔
    private int dialRadius; // 刻度半径
    /**
     * Angles are in screen degrees: 0 points right, 90 straight down (y grows downward) and 270
     * up. 120 is the lower-left end of the arc, where the first tick is drawn.
     */
    private float currentAngle = 120; // 默认最小值起始角度
    private int width; //画布宽/高
    private int height;
    private float rotateAngle; // 旋转角度
    /**
     * Stays 0 until setChangeValue runs. With a range of 0..40 it is 75 / 40 = 1.875 ticks per
     * volume unit.
     */
    private float angleRate; // 每单位音量对应的刻度数
    private boolean isDown; // 是否按下
    private boolean isMove; // 是否移动了
    /**
     * Knob angle from the previous draw, kept so that a touch in the gap leaves the knob where it
     * was.
     */
    private float lastAngle;
    private int volume = 0;// 音量
    private int minVolume = 0; // 最小音量
    private int maxVolume = 40; // 最大音量
    /**
     * Set to half the button bitmap's width on each drawButton call, so it is 0 until the first
     * draw.
     */
    private int innerRadius = 0;
    private Context mContext; // 上下文
    private OnRoundChangeListener onRoundChangeListener;
    private PaintFlagsDrawFilter paintFlagsDrawFilter;

    public RoundVolumeControlView(Context context) {
        this(context, null);
    }

    public RoundVolumeControlView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundVolumeControlView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(getResources().getColor(R.color.main_color));
        dialPaint = new Paint();
        dialPaint.setAntiAlias(true);
        dialPaint.setStrokeWidth(dp2px(1.4f));
        dialPaint.setStyle(Paint.Style.STROKE);
        buttonPaint = new Paint();
        paintFlagsDrawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        volumePaint = new Paint();
        volumePaint.setAntiAlias(true);
        volumePaint.setTextSize(sp2px(30));
        volumePaint.setColor(Color.parseColor("#FFFFFF"));
        volumePaint.setStyle(Paint.Style.STROKE);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Square drawing area, whose side sets the button's circle. The button, the angle maths and
        // drawScale are all centred on the real view.
        width = height = Math.min(h, w);
        // Fixed at 53dp whatever the view size, so the ticks do not scale with the view.
        dialRadius = dp2px(53);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
        drawVolume(canvas);
        drawButton(canvas);
    }

    private void drawBackground(Canvas canvas) {
        Bitmap backgroundBitmap = Bitmap.createScaledBitmap(backgroundImage, width, width, true);
        canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
    }

    private void drawScale(Canvas canvas) {
        canvas.save(); // 先保存画布
        canvas.translate(getWidth() / 2, getHeight() / 2);// 移动画布到中心
        // Ticks are drawn pointing up (270° on screen). Turning the canvas back 150° puts the
        // first tick at 120°, matching currentAngle's starting value.
        canvas.rotate(-150); // 旋转画布
        dialPaint.setColor(getResources().getColor(R.color.white));
        for (int i = 0; i < totalDial; i++) {
            canvas.drawLine(0, -dialRadius, 0, -dialRadius + scaleHeight, dialPaint);
            canvas.rotate(4); // 每格旋转4度
        }
        // After 75 turns of 4° the canvas sits at +150°. Another 60° completes 360°, so the
        // highlighted ticks start again on the first tick.
        canvas.rotate(60); // 给个偏移量
        dialPaint.setColor(getResources().getColor(R.color.round_volume_select));
        // Highlights ticks while i is below (volume - minVolume) * angleRate, which rounds the
        // count up: volume 20 in 0..40 gives 37.5, so 38 ticks.
        for (int i = 0; i < (volume - minVolume) * angleRate; i++) {
            canvas.drawLine(0, -dialRadius, 0, -dialRadius + scaleHeight, dialPaint);
            canvas.rotate(4); // 每格旋转4度
        }
        canvas.restore(); //恢复画布
    }

    private void drawButton(Canvas canvas) {
        float top, left;

        int buttonWidth = buttonImage.getWidth();
        innerRadius = buttonWidth / 2;
        canvas.setDrawFilter(paintFlagsDrawFilter);//抗锯齿

        // Radius of the knob's path, from the view centre to the button's centre: a width of 200
        // and a 40px button give 80.
        left = (width - buttonWidth) / 2;

        float convertAngle;
        // A touch in the 60–120° gap does not move the knob. It snaps to the start or the end when
        // volume sits at a limit, and otherwise stays at lastAngle.
        if (currentAngle > 60 && currentAngle < 120) { // 超过最大值,限制无效滑动区域
            if (volume == minVolume) { // 最小值
                convertAngle = 120; // 起始位置
            } else if (volume == maxVolume) { // 最大值
                convertAngle = 60; // 终止位置
            } else {
                convertAngle = lastAngle;
            }
        } else {
            convertAngle = currentAngle;
        }
        lastAngle=convertAngle;
        // The bitmap's top-left moves on a circle of radius left around the view centre less half
        // the button. That puts the bitmap's centre on the same radius around the view centre.
        double cos = left * Math.cos(convertAngle * Math.PI / 180);
        double sin = left * Math.sin(convertAngle * Math.PI / 180);

        LogUtil.d("RoundButton", "currentAngle=" + currentAngle +
                ",angle=" + convertAngle + ",left=" + left + (float) cos + ",top=" + left + (float) sin);

        canvas.drawBitmap(buttonImage, (getWidth() - buttonWidth) / 2 + (float) cos,
                (getHeight() - buttonWidth) / 2 + (float) sin, buttonPaint);
    }

    private void drawVolume(Canvas canvas) {
        canvas.save();//先保存画布
        canvas.translate(getWidth() / 2, getHeight() / 2);//移动画布到中心
        float length = volumePaint.measureText(volume + ""); //计算字符串长度方便居中显示
        // ascent is negative, so -centerOffsetY puts the baseline where the text is centred
        // vertically.
        float centerOffsetY = (volumePaint.ascent() + volumePaint.descent()) / 2;
        // The measured width covers only the digits, not "dB". The text is centred on that width
        // and then shifted a further 15dp left.
        canvas.drawText(volume + "dB", -length / 2 - dp2px(15), -centerOffsetY, volumePaint);
        canvas.restore();//恢复画布
    }

    private boolean isTouchOnCircle(MotionEvent event) {
        // True when the touch lies in the ring between the button's half-width and half the square
        // side, measured from the view centre. It relies on innerRadius having been set by an
        // earlier drawButton.
        float circleX = getWidth() / 2;
        float circleY = getHeight() / 2;

        float touchX = event.getX();
        float touchY = event.getY();

        double cha = Math.sqrt(Math.pow(touchX - circleX, 2) + Math.pow(touchY - circleY, 2));
        return cha >= innerRadius && cha <= width / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(); // 相对于该View的X轴
        float y = event.getY(); // 相对于该View的Y轴
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press only records the angle. The volume and the redraw wait for movement.
                isDown = true;
                currentAngle = calcAngle(x, y);
                break;
            case MotionEvent.ACTION_MOVE: // 按住移动，需要识别屏幕滑动
                isMove = true;
                currentAngle = calcAngle(x, y);
                IncreaseAngle(currentAngle);
                invalidate();
                break;
            case MotionEvent.ACTION_UP: // 抬起
            case MotionEvent.ACTION_CANCEL:
                // The listener fires only for a press followed by a drag. Both flags are reset
                // here, so a tap alone never reports.
                if (isDown && isMove) {
                    // Sweep in degrees from the first tick: the tick count for the volume times
                    // 4°.
                    rotateAngle = (volume - minVolume) * angleRate * 4;
                    invalidate();
                    if (onRoundChangeListener != null) {
                        onRoundChangeListener.change(volume);
                    }
                    isDown = false;
                    isMove = false;
                }
                break;
            default:
                break;
        }
        return true; // 返回true才能收到后续的Move事件
    }

    /**
     * 计算角度位置
     */
    private float calcAngle(float x, float y) {
        // Turns the touch into a screen angle around the view centre, quadrant by quadrant from
        // atan of |ty/tx|, giving 0–360° off the vertical axis.
        float tx = x - getWidth() / 2;
        float ty = y - getHeight() / 2;
        double valueAngle = 0;

        if (tx != 0) {
            float tan = Math.abs(ty / tx);
            if (tx > 0) {
                if (ty >= 0) {
                    // 0-90度
                    valueAngle = Math.atan(tan);
                } else {
                    // 270-360度
                    valueAngle = 2 * Math.PI - Math.atan(tan);
                }
            } else {
                if (ty >= 0) {
                    // 90-180度
                    valueAngle = Math.PI - Math.atan(tan);
                } else {
                    //180-270度
                    valueAngle = Math.PI + Math.atan(tan);
                }
            }
        } else {
            // atan cannot be used on the vertical axis. A touch below the centre gives 90, and a
            // touch above it, or exactly on it, gives -90, which IncreaseAngle shifts to 270.
            if (ty > 0) {
                valueAngle = Math.PI / 2;
            } else {
                valueAngle = -Math.PI / 2;
            }
        }
        return (float) (valueAngle * 180 / Math.PI);
    }

    /**
     * 改变音量
     */
    private void IncreaseAngle(float currentAngle) {
        // The dead zone is the 60–120° gap at the bottom of the dial, and touches there leave the
        // volume unchanged. Angles below 120 (the 0–60 range, or -90 from calcAngle) get 360 added,
        // so the usable sweep runs from 120 to 420°.
        if (currentAngle > 60 && currentAngle < 120) { // 超过最大值,限制无效滑动区域
            return;
        } else if (currentAngle < 120) { // 负区间需要处理
            currentAngle += 360;
        }
        float angle = currentAngle - 120;
        // Worked example for 0..40: a touch straight up gives -90, which becomes 270, so angle is
        // 150; 150 / 4 = 37.5 ticks, and / 1.875 = 20. A touch at 60 becomes 420, so 300 / 4 /
        // 1.875 = 40.
        volume = Math.round((angle / 4 / angleRate) + minVolume); // 对其倍数整数
    }

    public void setChangeValue(int minVolume, int maxVolume, int volume) {
        this.minVolume = minVolume;
        this.maxVolume = maxVolume;
        this.volume = volume;
        // maxVolume must exceed minVolume, since equal values make this a float division by zero.
        angleRate = (float) totalDial / (this.maxVolume - this.minVolume);
        // The knob goes to the volume's angle, 4° per tick from the 120° start.
        currentAngle = 120 + (this.volume - this.minVolume) * angleRate * 4;
        invalidate();
    }

    public void setCurrentValue(int volume) {
        // Out-of-range values are ignored, and the listener is not called for changes made here.
        if (volume >= minVolume && volume <= maxVolume) {
            this.volume = volume;
            currentAngle = 120 + (volume - minVolume) * angleRate * 4;
            invalidate();
        }
    }

    public void setOnChangeListener(OnRoundChangeListener onRoundChangeListener) {
        this.onRoundChangeListener = onRoundChangeListener;
    }

    public int dp2px(float dpVal) {
        // The cast truncates, so 1.4dp at density 1.5 gives 2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpVal, getResources().getDisplayMetrics());
    }

    private int sp2px(float spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal,
                getResources().getDisplayMetrics());
    }

    public interface OnRoundChangeListener {
        /**
         * Called from onTouchEvent with the volume reached when a drag ends.
         */
        void change(int value);
    }
}
