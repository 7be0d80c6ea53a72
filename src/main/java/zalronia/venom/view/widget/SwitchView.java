/*
 * Presents four text options as a segmented switch in which the selected option is marked by
 * carrying the switch_handle drawable as its background, so a non-null background is the only
 * selection state kept. A click or setItemSelected(position, true) finds the option that holds the
 * handle. When the target differs and no move is running, flyButton slides a temporary handle
 * image from one option to the other and hands the background over when the animation ends.
 * isNotRun serialises these moves: it is cleared before each flight and set again in
 * onAnimationEnd. Clicks also report the chosen DspSource to the listener before the flight
 * starts.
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

import java.util.ArrayList;

import zalronia.venom.R;
import zalronia.venom.entity.DspSource;
import zalronia.venom.view.listener.DspSourceSwitchListener;

public class SwitchView extends FrameLayout implements View.OnClickListener {
    private Context mContext;
    /**
     * Guard against overlapping flights. It is false from the moment a move starts until its
     * animation ends, and clicks and flying selections are ignored during that time.
     */
    private boolean isNotRun = true;
    /**
     * Option labels read from the switch_view attributes. Each is null when its attribute is not
     * set, which leaves the matching TextView blank.
     */
    private String mStringOne;
    private String mStringTwo;
    private String mStringThree;
    private String mStringFour;
    private TextView mTextOne;

    private TextView mTextTwo;

    private TextView mTextThree;

    private TextView mTextFour;
    private DspSourceSwitchListener  mDspSourceSwitchListener = null;
    /**
     * Options in position order 0 to 3, filled by initView. setItemSelected positions and both
     * selection scans index this list.
     */
    private ArrayList<TextView> mViews =  new ArrayList<TextView>();

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The labels are read here, before initView, because initView copies them into the
        // inflated TextViews. recycle releases the TypedArray once they are extracted.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.switch_view, defStyle, 0);
        mStringOne = ta.getString(R.styleable.switch_view_textOne);
        mStringTwo = ta.getString(R.styleable.switch_view_textTwo);
        mStringThree = ta.getString(R.styleable.switch_view_textThree);
        mStringFour = ta.getString(R.styleable.switch_view_textFour);
        ta.recycle();
        initView(context);
    }
    
    public void setDspSourceSwitchListener(DspSourceSwitchListener listener){
        mDspSourceSwitchListener = listener;
    }

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        mContext = context;
        // attachToRoot true adds the layout's children directly under this FrameLayout, so
        // findViewById below finds them and flyButton's overlay is added next to them.
        LayoutInflater.from(context).inflate(R.layout.switch_view_layout, this, true);

        mTextOne = (TextView) findViewById(R.id.text_view0);
        mTextOne.setText(mStringOne);
        mTextOne.setOnClickListener(this);
        mViews.add(mTextOne);

        mTextTwo = (TextView) findViewById(R.id.text_view1);
        mTextTwo.setText(mStringTwo);
        mTextTwo.setOnClickListener(this);
        mViews.add(mTextTwo);

        mTextThree = (TextView) findViewById(R.id.text_view2);
        mTextThree.setText(mStringThree);
        mTextThree.setOnClickListener(this);
        mViews.add(mTextThree);

        mTextFour = (TextView) findViewById(R.id.text_view3);
        mTextFour.setText(mStringFour);
        mTextFour.setOnClickListener(this);
        mViews.add(mTextFour);
    }

    @Override
    public void onClick(View v) {
        // The option holding the handle is the first one with a background. While a flight runs,
        // onAnimationStart has cleared both backgrounds, so the scan finds nothing then.
        TextView selected = null;
        for(int i = 0; i < mViews.size(); i++){
            if(mViews.get(i).getBackground() != null){
                selected = mViews.get(i);
                break;
            }
        }
        // Each option maps to a fixed source: positions 0 to 3 report BT, AUX, CH_4 and CH_2. The
        // listener is told before the animation starts, so it hears of the switch about 300 ms
        // before the handle reaches the option.
        switch (v.getId()) {
            case R.id.text_view0:
                // Nothing happens when the clicked option already holds the handle, when no option
                // holds it, or while another flight is running.
                if (selected != null && mTextOne.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if(mDspSourceSwitchListener != null){
                      mDspSourceSwitchListener.onDspSourceSwitch(DspSource.BT);
                    }
                    flyButton(selected, mTextOne);
                }
                break;

            case R.id.text_view1:
                if (selected != null && mTextTwo.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if(mDspSourceSwitchListener != null){
                      mDspSourceSwitchListener.onDspSourceSwitch(DspSource.AUX);
                    }
                    flyButton(selected, mTextTwo);
                }
                break;

            case R.id.text_view2:
                if (selected != null && mTextThree.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if(mDspSourceSwitchListener != null){
                      mDspSourceSwitchListener.onDspSourceSwitch(DspSource.CH_4);
                    }
                    flyButton(selected, mTextThree);
                }
                break;

            case R.id.text_view3:
                if (selected != null && mTextFour.getBackground() == null && isNotRun) {
                    isNotRun = false;
                    if(mDspSourceSwitchListener != null){
                      mDspSourceSwitchListener.onDspSourceSwitch(DspSource.CH_2);
                    }
                    flyButton(selected, mTextFour);
                }
                break;

            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    private void flyButton(final View start, final View end) {
        if (start == null || end == null)
            return;
        // Offsets come from screen positions, so the overlay moves by the distance between the two
        // views. For example, start at x=100 and end at x=340 on one row give xPos=240 and yPos=0.
        int[] fromLocation = new int[2];
        start.getLocationOnScreen(fromLocation);
        int[] toLocation = new int[2];
        end.getLocationOnScreen(toLocation);
        final int xPos = toLocation[0] - fromLocation[0];
        final int yPos = toLocation[1] - fromLocation[1];
        // A separate ImageView carries the handle during the move. It is sized like the start view
        // and placed at that view's left and top, while both real options are cleared.
        final ImageView mFlyImageView = new ImageView(mContext);
        mFlyImageView.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
        LayoutParams lp = new LayoutParams(start.getWidth(), start.getHeight());
        lp.leftMargin = start.getLeft();
        lp.topMargin = start.getTop();
        // 200 of 255 makes the moving handle slightly translucent. mutate keeps it off the handles
        // that share the drawable's state.
        mFlyImageView.getBackground().mutate().setAlpha(200);
        addView(mFlyImageView, lp);

        // 为飞行的图标添加动画效果
        TranslateAnimation anim = new TranslateAnimation(0, xPos, 0, yPos);
        // 动画的事件监听
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Both options lose the handle and take the unselected colour while the overlay
                // moves, so no option has a background during the flight.
                start.setBackground(null);
                ((TextView) start).setTextColor(getResources().getColor(R.color.font_color_91));
                end.setBackground(null);
                ((TextView) end).setTextColor(getResources().getColor(R.color.font_color_91));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // 飞完之后将飞影藏掉
                removeView(mFlyImageView);
                // The handle lands on the end view only once the animation has finished, unless
                // setItemSelected(position, false) gave it to another option meanwhile.
                boolean placed = false;
                for (TextView child : mViews) {
                    placed |= child != end && child.getBackground() != null;
                }
                if (!placed) {
                    end.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
                    ((TextView) end).setTextColor(getResources().getColor(R.color.white));
                }
                // The flag is cleared before each flight and set again only here, so the next
                // click or flying selection is accepted only after this 300 ms animation has
                // finished.
                isNotRun = true;
            }
        });
        anim.setDuration(300);// 动画的执行时间
        // 正式开始启动执行动画
        mFlyImageView.startAnimation(anim);
    }

    @SuppressLint("NewApi")
    public void setItemSelected(int position,boolean fly) {
        // Without fly, the handle is placed at once: the option at position gets the handle and
        // white text, every other option is cleared, and a position outside 0 to 3 clears all
        // four. This form neither checks isNotRun nor notifies the listener, and it is the only
        // path here that can place a handle when no option has one.
        if(!fly){
        	for(int i = 0; i < mViews.size(); i++){
        		TextView child = mViews.get(i);
        		if(i == position){
        			child.setBackground(getResources().getDrawable(R.mipmap.switch_handle));
        	        child.setTextColor(getResources().getColor(R.color.white));
        		}else{
        			child.setBackground(null);
        	        child.setTextColor(getResources().getColor(R.color.font_color_91));
        		}
        	}
        	return;
        }
        
        // With fly, the same scan and conditions as onClick apply, but the listener is not called,
        // so a programmatic move reports no DspSource.
        TextView selected = null;
        for(int i = 0; i < mViews.size(); i++){
            if(mViews.get(i).getBackground() != null){
                selected = mViews.get(i);
                break;
            }
        }
        
        switch (position) {
        case 0:
            if (selected != null && mTextOne.getBackground() == null && isNotRun) {
                isNotRun = false;
                flyButton(selected, mTextOne);
            }
            break;

        case 1:
            if (selected != null && mTextTwo.getBackground() == null && isNotRun) {
                isNotRun = false;
                flyButton(selected, mTextTwo);
            }
            break;

        case 2:
            if (selected != null && mTextThree.getBackground() == null && isNotRun) {
                isNotRun = false;
                flyButton(selected, mTextThree);
            }
            break;

        case 3:
            if (selected != null && mTextFour.getBackground() == null && isNotRun) {
                isNotRun = false;
                flyButton(selected, mTextFour);
            }
            break;

        default:
            break;
        }
    }

}
