/*
 * Draws an equalizer chart and turns touches on it into band, gain and filter changes. Frequency
 * runs on a log scale from 20 Hz to 20000 Hz across the width between the horizontal margins. Gain
 * runs from +15 dB at the top to -20 dB at the bottom. onMeasure sets the size and makes seven
 * band handles on the 0 dB line, and onDraw paints the grid, the curve from setCurveData, the
 * handles and the optional HP and LP lines. onTouchEvent picks a target on down with touchWhere,
 * moves it on move and reports through OnEqChangeListner or HpLpListener, while a pinch reports a
 * scale factor for the selected handle.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.fragments.CircleModel;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.OnEqChangeListner;

public class EqualizerView extends View {
    private static final String TAG = EqualizerView.class.getSimpleName();
    /**
     * When false, move events change nothing, so targets can only be selected; lifting from an LP
     * or HP line still reports its unchanged cutoff.
     */
    private static boolean SURPORT_DRAG = true;

    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Size in pixels set by onMeasure, with mWidth already reduced by 60dp there; every x and y
     * mapping below reads these two.
     */
    private int mHeight;
    private int mWidth;

    private int mMarginTop;
    private int mMarginBottom;
    /**
     * Pixel gap left and right of the plot, replaced in the constructor by the horizontalMargin
     * attribute or its default.
     */
    private float mHorizontalMargin = 0;
    private Paint mBoxPaint = new Paint();
       private Paint mLinePaint = new Paint();

    private Context mContext;
    private Paint mCurvePaint = new Paint();
    private RectF mBoxValues;
    /**
     * Row 0 holds sample frequencies in Hz and row 1 their gains in dB. It stays null until
     * setCurveData, and while it is null onDraw stops after the grid.
     */
    private double[][] mCurveData;

    /**
     * Handle last dragged; onDraw paints it blue and pinch factors are reported for it.
     */
    private int circleIndex=0;

    private Path path=new Path();
    private float mCurveStartY;
    private float mCurveStartX;
    private boolean isLPOn;
    private boolean isHPOn;
    /**
     * Filter cutoffs in Hz; the defaults sit exactly on the left and right plot edges.
     */
    private int curLP=20000;
    private int curHP=20;
    private Paint mHPPaint = new Paint();
    private Paint mLPPaint = new Paint();

    private Paint mHPTextPaint = new Paint();
    private Paint mLPTextPaint = new Paint();

    private Paint mBlueTextPaint=new Paint();


    /**
     * Filled by onMeasure with one handle per inner frequency label; touch targets 0..6 index this
     * list directly.
     */
    private List<CircleModel> circles=new ArrayList<>();
    // Bands placed before the first measure has made the handles: index -> {freq, gain}.
    private final SparseArray<float[]> pendingBands = new SparseArray<>();

    /**
     * Hit slop: a filter line is hit within 10dp on x, and a handle within its radius plus 15dp,
     * so a 5dp handle answers up to 20dp from its centre.
     */
    private final int LINE_TOUCH_DIS=dp2px(10);
    private final int CIRCLE_TOUCH_DIS=dp2px(15);
    private final int CIRCLE_R=dp2px(5);

    private final int TEXT_SIZE=12;

    /**
     * Minimum gap in milliseconds between two gain reports while dragging.
     */
    public static final int DRAW_INTERVAL=250;


    public EqualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.equalizer_view, defStyle, 0);
        // The margin is read as a plain float attribute; without one it is 50dp converted to
        // pixels.
        mHorizontalMargin = typedArray.getFloat(R.styleable.equalizer_view_horizontalMargin, ScreenUtil.dip2px(context, 50f));
        typedArray.recycle();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        initView(context);

        mScaleGestureDetector = new ScaleGestureDetector(context,new ScaleGestureListener());
    }


    /**
     * Time of the last throttled gain report. It is kept across gestures, so a new drag reports
     * gain at once only if 250 ms have passed since the previous report.
     */
    private long startTime=0;
    class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener{

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(mOnEqChangeListner!=null) {
                // onScale returns false, so the detector keeps accumulating and getScaleFactor
                // stays relative to the span when the pinch began, not to the previous event.
                mOnEqChangeListner.onEqFactorChanged(circleIndex, detector.getScaleFactor());
            }
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * freq holds the frequency from the current gesture's last handle move, or -1 before any move.
     * preX is the x of the last frequency report or of the down event.
     */
    float freq=-1;
    float preX=-1;
    /**
     * Sideways travel of 40dp needed before a mid-drag frequency report.
     */
    public final int HORIZONTAL_DIFF=dp2px(40);
    @Override
    public boolean onTouchEvent(MotionEvent event) {
         // Every event reaches the pinch detector first, so a pinch also runs through the switch
         // below and can drag the touched target.
         mScaleGestureDetector.onTouchEvent(event);
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                where=touchWhere(event);
                preX=event.getX();
                freq=-1;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move outside the plot is dropped, not clamped. The plot is x between the
                // margins and y between the +15 dB and -20 dB positions, so the target stays at
                // its last position inside.
                if(event.getX()>=mHorizontalMargin&&event.getX()<=mWidth-mHorizontalMargin
                        &&event.getY()>=getRelativelyY(DSPConstants.EQ_GAIN_MAX)&&event.getY()<=getRelativelyY(DSPConstants.EQ_GAIN_MIN)){
                    if(SURPORT_DRAG){
                        if(where>=0&&where<=6){
                            circles.get(where).setX(event.getX());
                            circles.get(where).setY(event.getY());
                            // Both values come from the inverse mappings; a finger halfway across
                            // the plot gives 20*10^1.5 ≈ 632 Hz.
                            freq=getFeqFromX(event.getX());
                            float gain=getGainFromY(event.getY());
                            circleIndex=where;

                            // Fires on every accepted move, without throttling.
                            if(mOnEqChangeListner!=null){
                                mOnEqChangeListner.onEqIndexSelected(circleIndex);
                            }
                            // Gain is reported at most once per DRAW_INTERVAL. Frequency is
                            // reported only inside that same report, after the finger has moved
                            // HORIZONTAL_DIFF from preX, so a slow sideways drag may report it
                            // only on up.
                            if(mOnEqChangeListner!=null&&System.currentTimeMillis()-startTime>DRAW_INTERVAL){
                                mOnEqChangeListner.onEqGainChanged(where, gain);
                                startTime=System.currentTimeMillis();
                                if(Math.abs(event.getX()-preX)>=HORIZONTAL_DIFF){
                                    mOnEqChangeListner.onEqFreqChanged(where,freq);
                                    preX=event.getX();
                                }
                            }



                        }else if(where == 7){
                            // Dragging a filter line changes its cutoff here and redraws;
                            // HpLpListener hears of it only on up.
                            curLP = getFeqFromX(event.getX());
                            invalidate();
                        }else if(where == 8){
                            curHP=getFeqFromX(event.getX());
                            invalidate();
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                if(where == 7){
                    // Sends the lp_off or hp_off id with the cutoff from the last accepted move,
                    // or the unchanged cutoff when there was none.
                    if(mHpLpListener!=null) mHpLpListener.onHpLpChanged(R.id.lp_off, curLP);
                }else if(where == 8){
                    if(mHpLpListener!=null) mHpLpListener.onHpLpChanged(R.id.hp_off, curHP);
                }else if(where>=0&&where<=6){
                    // freq is the value from this gesture's last move; a tap without a move leaves
                    // -1, which suppresses the report.
                    if(mOnEqChangeListner!=null&&freq!=-1){
                        mOnEqChangeListner.onEqFreqChanged(where,freq);
                    }

                }
                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    private boolean isTouchOnLine(float x,float lineX){
        return Math.abs(x-lineX)<=LINE_TOUCH_DIS;
    }

    private boolean isTouchInCircle(float x,float y,CircleModel model){
        // Compares squared distances, so no square root is taken.
        return Math.pow(x-model.getX(),2)+Math.pow(y-model.getY(),2)<=Math.pow(model.getR()+CIRCLE_TOUCH_DIS,2);
    }

    private int where=-2;
    /**
     * Handles win over the filter lines, and the LP line wins over the HP line when both are in
     * reach. Lines are hit-tested by x alone, and only while they are shown.
     */
    private int touchWhere(MotionEvent event){
        // Handles are checked in list order, so where two overlap the lower index wins.
        for (int i=0;i<circles.size();i++){
            CircleModel model=circles.get(i);
            if(isTouchInCircle(event.getX(),event.getY(),model)){
                return i;
            }
        }
        if(isLPOn&&isTouchOnLine(event.getX(),getRelativelyX(curLP))){
            return 7;
        }else if(isHPOn&&isTouchOnLine(event.getX(),getRelativelyX(curHP))){
            return 8;
        }
        return -1;
    }


    /**
     * Builds a handle at the given pixel position and radius.
     */
    private CircleModel produceCirce(float x,float y,float r){
        CircleModel model=new CircleModel();
        model.setX(x);
        model.setY(y);
        model.setR(r);
        return model;
    }

    //横向的数值
    private int[] mHorizontalName = new int[]{15, 10, 5, 3, 2, 0,-2,-3,-5, -10, -15, -20};
    //纵向的数值
    private int[] mVerticalName = new int[]{20,50, 125, 315, 750, 2000,6000, 16000,20000};

    /**
     * get relative position X of the frequency
     */
    private float getRelativelyX(float freq) {
        // x = margin + plotWidth * log10(freq/20) / 3, since 20 to 20000 Hz spans three decades;
        // 2000 Hz is two decades up and lands two thirds across. A frequency of zero or below has
        // no finite position.
        double X = mHorizontalMargin + (mWidth - 2 * mHorizontalMargin) * (Math.log10(freq) - Math.log10(20)) / (Math.log10(20000) - Math.log10(20));
        return (float) X;
    }
    private int getFeqFromX(float X){
        // Inverse of getRelativelyX, rounded to whole Hz: x at the left margin gives 20, and x a
        // third of the way across gives 200.
        double freq = Math.pow(10,(X - mHorizontalMargin) * (Math.log10(20000)-Math.log10(20))/(mWidth -  mHorizontalMargin*2)+Math.log10(20));
        return (int)(Math.round(freq));
    }

    /**
     * get relative position Y of the Gain
     */
       private float getRelativelyY(float value){
        // Piecewise linear: gains 0..15 map from the zero line up to the top margin, and gains
        // 0..-20 map from the zero line down to the plot bottom, so one dB above zero and one dB
        // below zero differ in pixels. With mHeight 400, mMarginTop 5 and mMarginBottom 30, the
        // item space is 365/35 ≈ 10.43, the zero line is ≈ 161.4 and -10 dB lands at ≈ 265.7.
        float ret = 0;
        float line = mMarginTop+getItemSpace()*15;
        // end is mMarginTop plus 35 item spaces, so (end-line)/20 and (line-mMarginTop)/15 both
        // equal one item space. Each dB therefore spans getItemSpace() pixels on both sides,
        // matching the grid rows drawn in onDraw.
        float end=mHeight - mMarginBottom;
        if(value>0){
            ret =  mMarginTop+(line-mMarginTop)*(15-value)/15;
        } else if(value < 0){
            ret = line + (-value)*(end-line)/20;
        }else if(value == 0){
            ret = line;
        }
        return  ret;
    }

    /**
     * Inverse of getRelativelyY using the same top, zero line and bottom. A Y outside
     * mMarginTop..end yields gains beyond +15/-20, so callers limit Y first.
     */
    private float getGainFromY(float Y){
        float ret = 0;
        float line = mMarginTop+getItemSpace()*15;
        float end=mHeight - mMarginBottom;
        // A Y at mMarginTop gives +15 and a Y at end gives -20.
        if(Y < line){
            ret =  15-(Y-mMarginTop)*15/(line-mMarginTop);
        } else if(Y == line){
            ret = 0 ;
        }else {
            ret = -(Y-line)*20/(end-line);
        }
        return  ret;
    }

    public void setHpLpListener(HpLpListener mHpLpListener) {
        // One listener is kept; a new call replaces the old one, and null stops reports because
        // every call site checks for null.
        this.mHpLpListener = mHpLpListener;
    }

    private HpLpListener mHpLpListener;

    public void setOnEqChangeListner(OnEqChangeListner onEqChangeListner) {
        mOnEqChangeListner = onEqChangeListner;
    }

    private OnEqChangeListner mOnEqChangeListner;

    /**
     * 纵线下方的横坐标文字
     */
    private String getShowName(int index) {
         int result = mVerticalName[index];
        // Values of 1000 and more lose their last three digits and gain k: 2000 shows as 2k and
        // 16000 as 16k.
        if(result>=1000){
            return String.valueOf(result).substring(0,String.valueOf(result).length()-3)+"k";
        }
        return String.valueOf(result);
    }

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void initView(Context context) {
        // The margins set below feed the gain mapping and item space, so they must exist before
        // the first measure.
        mContext = context;
        mHPPaint.setColor(Color.GREEN);
        mHPPaint.setStyle(Paint.Style.STROKE);
        mHPPaint.setStrokeWidth(3);
        mHPPaint.setAntiAlias(true);

        mLPPaint.setColor(Color.YELLOW);
        mLPPaint.setStyle(Paint.Style.STROKE);
        mLPPaint.setStrokeWidth(3);
        mLPPaint.setAntiAlias(true);

        mHPTextPaint.setColor(Color.GREEN);
        mHPTextPaint.setTextSize(ScreenUtil.dip2px(mContext, TEXT_SIZE));
        mHPTextPaint.setAntiAlias(true);

        mLPTextPaint.setColor(Color.YELLOW);
        mLPTextPaint.setTextSize(ScreenUtil.dip2px(mContext, TEXT_SIZE));
        mLPTextPaint.setAntiAlias(true);

        mBoxPaint.setColor(Color.WHITE);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(1);
        mBoxPaint.setAntiAlias(true);

        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setTextSize(ScreenUtil.dip2px(mContext, TEXT_SIZE));

        mBlueTextPaint.setColor(Color.BLUE);
        mBlueTextPaint.setAntiAlias(true);
        mBlueTextPaint.setTextSize(ScreenUtil.dip2px(mContext, TEXT_SIZE));


        mCurvePaint.setColor(Color.WHITE);
        mCurvePaint.setAntiAlias(true);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeCap(Paint.Cap.ROUND);
        mCurvePaint.setStrokeWidth(dp2px(3));

        mBoxValues = new RectF();
        mMarginTop = ScreenUtil.dip2px(mContext, 5);
        mMarginBottom = ScreenUtil.dip2px(mContext, 30);
    }

    public void setCurveData(double[] freq, double[] gain) {
        // Reading freq.length or gain.length throws if either array is null.
        LogUtil.d(TAG,"setCurveData "+freq.length+", "+gain.length);
        mCurveData =new double[2][gain.length];
        // When the lengths differ nothing is copied, and the table stays all zero. Every sample
        // then fails onDraw's 20 Hz check, so no curve is drawn.
        if(freq.length==gain.length){
            for(int i=0;i<freq.length;i++){
                mCurveData[0][i]=freq[i];
                mCurveData[1][i]=gain[i];
            }
        }
        invalidate();
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    public void setLPOn(boolean isLPOn){
        // Also turns the LP line's hit test in touchWhere on or off.
        this.isLPOn=isLPOn;
        invalidate();
    }

    public void setHPOn(boolean isHPOn){
        this.isHPOn=isHPOn;
        invalidate();
    }

    public void setLP(int currentLP){
        // Stores the cutoff without redrawing; it shows on the next draw.
        this.curLP=currentLP;
    }

    public void setHP(int currentHP){
        this.curHP=currentHP;
    }

    /**
     * @return 显示区域的高度（除去上下边留白）
     */
    private int getViewHeight() {
        // Plot height in pixels between the top and bottom margins.
        return mHeight - mMarginBottom - mMarginTop;
    }
    /**
     *
     * @return 相对的最大值相减的幅度值
     */
    private int getRelativelyHorizontal() {
        // Gain span of the grid: 15 - (-20) = 35 dB.
        return mHorizontalName[0] - mHorizontalName[mHorizontalName.length - 1];
    }

    /**
     * get the space between two adjacent lines
     */
    private float getItemSpace() {
        // Pixels per dB; a plot height of 350 gives 10.
        return (float) getViewHeight() / (float) getRelativelyHorizontal();
    }

    private String getHoriName(int value){
        // Left-pads to three characters so all labels share a width: 5 becomes two spaces then 5,
        // -5 one space then -5, and -20 stays as it is.
        String ret="";
        ret +=value;
        if(ret.length()==1){
            ret="  "+ret;
        }else if(ret.length()==2){
            ret=" "+ret;
        }
        return ret;
    }


    
      //文字绘制起始y坐标偏移
      public int getFontHeight( Paint paint){
        Paint.FontMetrics fm = paint.getFontMetrics();
        // A third of the font's ascent-to-descent height, added to a row's y so the label baseline
        // sits a little below its line.
        return (int) (Math.ceil(fm.descent - fm.ascent) / 3);
      }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

     //   绘制横线以及横线左侧的纵坐标
        for (int i = 0; i < mHorizontalName.length; i++) {
            // Row y = itemSpace * (15 - gain) below the top margin, the same y getRelativelyY
            // gives for that gain.
            float startY = getItemSpace() *(mHorizontalName[0]-mHorizontalName[i] );
            canvas.drawLine(mHorizontalMargin, mMarginTop + startY, mWidth - mHorizontalMargin, mMarginTop + startY, mBoxPaint);
            // Each label ends 15 px left of the plot. The x uses the width of the padded +15 label
            // for every row and relies on getHoriName's equal padding.
            canvas.drawText(getHoriName(mHorizontalName[i]), mHorizontalMargin - mLinePaint.measureText(getHoriName(mHorizontalName[0])) - 15,
                    mMarginTop + startY + getFontHeight(mLinePaint), mLinePaint);
        }



        if(mCurveData == null){
            return;
        }

        path.reset();
        // 26000 marks that the path has no point yet.
        float preX=26000, preY=26000;
        mCurveStartX=mWidth-mHorizontalMargin*2+mHorizontalMargin;
        mCurveStartY=(mHeight-mMarginBottom-mMarginTop)/2;
        // Samples are walked from the last index down to the first, and samples outside the range
        // are skipped without breaking the path.
        int lastIndex=mCurveData[0].length-1;

        // 从高频到低频用二次贝塞尔曲线连接各采样点的中点
        for(int i=lastIndex;i>=0;i--){
            double freq=0;
            // Samples outside 20..20000 Hz keep the sentinel 0 and are skipped; the gain check
            // below works the same way with 20 as its sentinel.
            if(mCurveData[0][i]>=20.0&&mCurveData[0][i]<=20000.0){
                freq=mCurveData[0][i];
            }
            double gain=20;
            if(mCurveData[1][i]>=-20.0&&mCurveData[1][i]<=15.0){
                gain=mCurveData[1][i];
            }


            if(freq==0||gain==20){
                continue;
            }
            float positionX = getRelativelyX((float)freq);
            float positionY = getRelativelyY((float)gain);
            // The first valid sample only moves the pen.
            if (preX == 26000 && preY == 26000) {
                preX = positionX;
                preY = positionY;
                path.moveTo(positionX,positionY);
                continue;
            }else {
                // Each later sample ends a quadratic segment at the midpoint between it and the
                // previous end point, with that end point as control. A previous end at (100, 50)
                // and a sample at (120, 70) end the segment at (110, 60).
                positionX=(positionX+preX)/2;
                positionY=(positionY+preY) / 2;
                path.quadTo(preX, preY, positionX, positionY);

            }

            preX = positionX;
            preY = positionY;

        }

        canvas.drawPath(path, mCurvePaint);

        //绘制纵线以及纵线下方的横坐标
        for (int i = 0; i < mVerticalName.length; i++) {
            // Nine vertical lines at the labelled frequencies. The outer two, at 20 Hz and 20000
            // Hz, are the plot edges and get neither label nor handle.
            float startX = getRelativelyX(mVerticalName[i]);
            //绘制字体和纵线
            canvas.drawLine(startX, mMarginTop, startX, mHeight - mMarginBottom, mBoxPaint);
            if(i==0||i==mVerticalName.length-1){
                continue;
            }
            canvas.drawText(getShowName(i), startX - ScreenUtil.dip2px(mContext, 6), mHeight - mMarginBottom + ScreenUtil.dip2px
                    (mContext, 12), mLinePaint);


            // Column i carries handle i-1. Its label shows the frequency under the handle's
            // current x, is centred using the width of the nominal column label, and sits one item
            // space above the handle.
            canvas.drawText(getFeqFromX(circles.get(i-1).getX())+"HZ",circles.get(i-1).getX()-mLinePaint.measureText(mVerticalName[i]+"HZ")/2,circles.get(i-1).getY()-getItemSpace(),mLinePaint);

            //draw circle
            if(i-1==circleIndex){
                canvas.drawCircle(circles.get(i-1).getX(),circles.get(i-1).getY(),circles.get(i-1).getR(),mBlueTextPaint);
            }else {
                canvas.drawCircle(circles.get(i-1).getX(),circles.get(i-1).getY(),circles.get(i-1).getR(),mLinePaint);
            }
        }


        //draw hp
        if (isHPOn) {

            // When the label would reach the right plot edge it is drawn left of the line instead,
            // keeping the same 15 px gap.
            if(getRelativelyX(curHP)+15+mHPTextPaint.measureText(curHP+"HZ")>= mWidth -mHorizontalMargin){
                canvas.drawText(curHP + "HZ", getRelativelyX(curHP)-mHPTextPaint.measureText(curHP+"HZ") - 15, getItemSpace() * 7, mHPTextPaint);
            }else {
                canvas.drawText(curHP + "HZ", getRelativelyX(curHP)+15, getItemSpace() * 7, mHPTextPaint);
            }

            canvas.drawLine(getRelativelyX(curHP), mMarginTop, getRelativelyX(curHP), mHeight - mMarginBottom, mHPPaint);

        }

        //draw lp
        if (isLPOn) {

            canvas.drawLine(getRelativelyX(curLP), mMarginTop, getRelativelyX(curLP), mHeight - mMarginBottom, mLPPaint);
            if(getRelativelyX(curLP)+15+mLPTextPaint.measureText(curLP+"HZ")>= mWidth -mHorizontalMargin){
                canvas.drawText(curLP + "HZ", getRelativelyX(curLP)-mLPTextPaint.measureText(curLP+"HZ") - 15, getItemSpace() * 7, mLPTextPaint);
            }else {
                canvas.drawText(curLP + "HZ", getRelativelyX(curLP)+15, getItemSpace() * 7, mLPTextPaint);
            }

        }

    }
    /**
     * Moves a handle to the pixel position of freq and gain without redrawing; the caller
     * invalidates when needed.
     */
    public void updateCirclePosition(int index,float freq,float gain){

            // Indexes past the last handle are ignored. Before the handles are made, the band
            // is kept and placed by onMeasure.
            if(circles!=null&&index<=circles.size()-1){
                circles.get(index).setX(getRelativelyX(freq));
                circles.get(index).setY(getRelativelyY(gain));
            }else if(circles.isEmpty()){
                pendingBands.put(index, new float[]{freq, gain});
            }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only an exact width and height are taken as given. Any other mode uses the suggested
        // minimum, or the display-based default when that is zero.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
            mHeight = heightSize;
        } else {
            mWidth = getSuggestedMinimumWidth();
            mWidth = mWidth == 0 ? getDefaultWidth() : mWidth;
            mHeight = getSuggestedMinimumHeight();
            mHeight = mHeight == 0 ? getDefaultHeight() : mHeight;
        }
        // The width used for all mapping and reported as measured is 60dp less than the one chosen
        // above.
        mWidth = mWidth - ScreenUtil.dip2px(getContext(), 60);

        // One handle per inner frequency (50 .. 16000 Hz), all starting on the 0 dB line; handle k
        // belongs to mVerticalName[k+1]. This must run after mWidth and mHeight are set, since
        // positions depend on both. Only the first pass adds them; later passes keep the handles
        // and the bands placed on them.
        for (int i = circles.size() + 1; i < mVerticalName.length-1 ; i++) {
             final float x=getRelativelyX(mVerticalName[i]);
             final float y=mMarginTop+mHorizontalName[0]*getItemSpace();
             circles.add(produceCirce(x,y,CIRCLE_R));
        }
        // Replays bands stored before the handles existed. The list is filled by now, so indexes
        // past 6 are dropped.
        for (int i = 0; i < pendingBands.size(); i++) {
            updateCirclePosition(pendingBands.keyAt(i), pendingBands.valueAt(i)[0], pendingBands.valueAt(i)[1]);
        }
        pendingBands.clear();

        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mBoxValues.set(mHorizontalMargin, 5, mWidth - mHorizontalMargin * 2 + mHorizontalMargin, mHeight-ScreenUtil.dip2px(mContext, 20));
    }

    private int getDefaultWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Longer display side minus 20dp at each end.
        return Math.max(outMetrics.widthPixels, outMetrics.heightPixels)-ScreenUtil.dip2px(mContext, 20)*2;
    }

    private int getDefaultHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Shorter display side minus the button row's height resource and 10dp above and below.
        int height = Math.min(outMetrics.widthPixels, outMetrics.heightPixels) - mContext.getResources().getDimensionPixelSize(R.dimen.fragment_equalizer_button_layout_height) - ScreenUtil.dip2px(mContext, 10)*2;
        return height;
    }

       public int dp2px( float dpVal) {
          // Converts dp to pixels with the display density, truncating any fraction.
          return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                  dpVal, getResources().getDisplayMetrics());
      }

    public void reset(){
        // Returns every handle to the 0 dB line at its current x; no listener is told.
        for(CircleModel model:circles){
            model.setY(getRelativelyY(0));
        }
        invalidate();
    }

    public interface HpLpListener{
        /**
         * viewId is R.id.lp_off or R.id.hp_off, and v is the cutoff in Hz.
         */
        void onHpLpChanged(int viewId, float v);
    }


}
