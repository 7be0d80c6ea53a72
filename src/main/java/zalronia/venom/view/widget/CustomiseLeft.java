/*
 * A compound input widget built from an inflated layout: plus and minus buttons, a level field and
 * a second value field, each shown with a unit, plus a speaker icon over a wave image. XML
 * attributes supply the starting texts, the units that choose the number formats, a single-field
 * mode and a mute mode. The getters parse the field texts back into floats by stripping the unit,
 * and the setters format values and append the unit. setStatusUI switches between yellow styling
 * with a looping wave animation and red styling with the wave stopped. In mute mode, tapping the
 * speaker toggles mute, tells a listener which channel (the view's tag) changed, and asks for a UI
 * refresh 500 ms later.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.UpdateUIListener;

public class CustomiseLeft extends BaseLayout {
    /**
     * Tag written into the log line from the angle toggle's click handler.
     */
    private String TAG = CustomiseLeft.class.getSimpleName();

    private ImageView mPlusBtn;
    private ImageView mMinusBtn;
    private ImageView mFoldLine;
    private ClearEditText mDbText;
    private ClearEditText mAngleText;
    private ImageView mNormal;
    private ImageView mWave;
    private Context mContext;
    private AnimationSet mAnimationSet;
    /**
     * Message code used by showWaveAnimation to start the wave set a second time, 1200 ms after
     * the first start.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int OFFSET = 600;
    private boolean mIsOnly = false;

    /**
     * Set from the volMute attribute; when false, the mute setter, the mute listener, the speaker
     * click handler and setDbInputType all do nothing.
     */
    private boolean mEnableMute = false;
    private boolean mIsMute = false;
    /**
     * True between showWaveAnimation and clearWaveAnimation; updateMuteUI shows the muted
     * background only while this is true.
     */
    private boolean mIsFocus = false;
    /**
     * Raw attribute strings; they become the starting field texts when digits only, and stand in
     * for a blank field when the getters parse.
     */
    private String mTopValue ;
    private String mBottomValue ;

    /**
     * Suffixes appended by the setters and stripped by the getters; the constructor turns null
     * into "dB" and "°".
     */
    private String dbTextUnit = null;
    private String angleTextUnit = null;

    private UpdateUIListener mUpdateUIListener = null;
    private OnChannelMuteStatusChangedListener muteStatusChangedListener = null;

    /**
     * Acts only on ACTION_DOWN and returns false, so the field still receives the touch and can
     * take focus. The tag is cast to DSPConstants.CHANNEL_NAME, so it must be of that type or
     * null.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isRunAnimation && mUpdateUIListener != null) {
                    mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                }
            }
            return false;
        }
    };

    /**
     * The Handler is built without a Looper, so it runs on the looper of the thread that creates
     * the view; it delivers the second wave start and the delayed runnables posted below.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WAVE2_ANIMATION:
                    mWave.startAnimation(mAnimationSet);
                    break;
            }
        }
    };

    public CustomiseLeft(Context context) {
        this(context, null);
    }

    public CustomiseLeft(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read and the units and formats settled before initView runs, because initView
     * calls setDbText and setAngleText, which rely on them.
     */
    public CustomiseLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.volume_left, defStyleAttr, 0);
            mTopValue = typedArray.getString(R.styleable.volume_left_topText);
            mBottomValue = typedArray.getString(R.styleable.volume_left_bottomText);
            mIsOnly = typedArray.getBoolean(R.styleable.volume_left_volOnly, false);
            mEnableMute = typedArray.getBoolean(R.styleable.volume_left_volMute, false);

            dbTextUnit = typedArray.getString(R.styleable.volume_left_topUnit);
            angleTextUnit = typedArray.getString(R.styleable.volume_left_bottomUnit);
            typedArray.recycle();
        }

        if (dbTextUnit == null) {
            dbTextUnit = "dB";
        }

        if (angleTextUnit == null) {
            angleTextUnit = "°";
        }

        // "dB" matches in any case, while "cm" and "MS" must match exactly; any other unit leaves
        // dbFormat at its inherited value.
        if ("dB".equalsIgnoreCase(dbTextUnit)) {
            dbFormat = SCALE_1_FORMAT;
        } else if ("cm".equals(dbTextUnit)) {
            dbFormat = SCALE_0_FORMAT;
        } else if ("MS".equals(dbTextUnit)){
            dbFormat = SCALE_3_FORMAT;
        }

        // "°" picks SCALE_0_FORMAT, and only the exact uppercase "CM" picks SCALE_3_FORMAT; any
        // other unit keeps the inherited angleFormat.
        if ("°".equalsIgnoreCase(angleTextUnit)) {
            angleFormat = SCALE_0_FORMAT;
        } else if ("CM".equals(angleTextUnit)) {
            angleFormat = SCALE_3_FORMAT;
        }

        initView(context);
    }

    /**
     * true gives yellow styling and starts the wave, false gives red styling and stops it.
     * updateMuteUI runs last because showWaveAnimation and clearWaveAnimation have just changed
     * mIsFocus.
     */
    @Override
    public void setStatusUI(boolean status) {
        if (status) {
            showWaveAnimation();
            mPlusBtn.setBackgroundResource(R.drawable.circle_yellow);
            mMinusBtn.setBackgroundResource(R.drawable.circle_yellow);
            mDbText.setBackgroundResource(R.drawable.input_rectangle_yellow);
            mAngleText.setBackgroundResource(R.drawable.input_rectangle_yellow);
            mFoldLine.setColorFilter(getResources().getColor(R.color.new_color_yellow));
        } else {
            clearWaveAnimation();
            mPlusBtn.setBackgroundResource(R.drawable.circle_red);
            mMinusBtn.setBackgroundResource(R.drawable.circle_red);
            mDbText.setBackgroundResource(R.drawable.input_rectangle_red);
            mAngleText.setBackgroundResource(R.drawable.input_rectangle_red);
            mFoldLine.setColorFilter(getResources().getColor(R.color.new_icon));
        }
        updateMuteUI();
    }

    @Override
    public void setDbTextChangeListener(TextWatcher listener) {
        mDbText.addTextChangedListener(listener);
    }

    @Override
    public void setAngleTextChangeListener(TextWatcher listener) {
        mAngleText.addTextChangedListener(listener);
    }

    @Override
    public void setPlusBtnClick(OnClickListener listener) {
        // The button's tag is set to this widget so that one click listener shared by several
        // widgets can find the owner through getTag().
        mPlusBtn.setTag(this);
        mPlusBtn.setOnClickListener(listener);
    }

    @Override
    public void setMinusBtnClick(OnClickListener listener) {
        mMinusBtn.setTag(this);
        mMinusBtn.setOnClickListener(listener);
    }

    /**
     * A blank field falls back to mTopValue. For example, "-3.5dB" with unit "dB" has its last two
     * characters cut off, leaving "-3.5", which gives -3.5f. If the fallback is null, contains
     * throws and the catch returns 0.
     */
    @Override
    public float getDbText() {
        String text = mDbText.getText().toString();
        if (text.trim().length() == 0) {
            text = mTopValue;
        }

        try {
            // contains is tested, but the unit is cut from the end, so it only parses when the
            // unit is a suffix: "dB5" leaves "d", which fails and yields 0.
            if (!TextUtils.isEmpty(dbTextUnit) && text.contains(dbTextUnit)) {
                return Float.valueOf(text.substring(0, text.length() - dbTextUnit.length()));
            } else if (text.equals("-")) {
                return 0;
            }
            // Other text that is no number, such as a lone ".", reads as 0 as well.
            return Float.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setDbText(float db) {
        // The result ends with dbTextUnit, which getDbText strips again when reading.
        String dbText = dbFormat.format(db) + dbTextUnit;
        mDbText.setText(dbText);
    }

    /**
     * Same parsing as getDbText without the minus-sign case; a lone "-" fails Float.valueOf and
     * the catch returns 0.
     */
    @Override
    public float getAngleText() {
        String text = mAngleText.getText().toString();
        if (text.trim().length() == 0) {
            text = mBottomValue;
        }

        try {
            if (!TextUtils.isEmpty(angleTextUnit) && text.contains(angleTextUnit)) {
                return Float.valueOf(text.substring(0, text.length() - angleTextUnit.length()));
            } else {
                return Float.valueOf(text);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setAngleText(float angle) {
        String angleText = angleFormat.format(angle) + angleTextUnit;
        mAngleText.setText(angleText);
    }

    @Override
    public void setUpdateUIListener(UpdateUIListener listener) {
        mUpdateUIListener = listener;
    }

    /**
     * Turns the angle field into a toggle that cannot take focus. A field reading 180 becomes
     * "0°", and any other value, 90 for example, becomes "180°". The listener then receives this
     * widget, not the field.
     */
    @Override
    public void setAngleToButton(final OnClickListener listener) {
        mAngleText.setEditFlag(false);
        mAngleText.setFocusable(false);
        mAngleText.setFocusableInTouchMode(false);
        mAngleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.d(TAG, "text=" + mAngleText.getText().toString());
                if (getAngleText() == 180) {
                    mAngleText.setText("0°");
                } else {
                    mAngleText.setText("180°");
                }
                listener.onClick(CustomiseLeft.this);
            }
        });
    }

    @Override
    public void setMuteEnable(boolean mute) {
        if (mEnableMute) {
            this.mIsMute = mute;
            updateMuteUI();
        }
    }

    /**
     * With mute mode off, the answer comes from BaseLayout instead of mIsMute.
     */
    @Override
    public boolean isMuteEnable() {
        if (mEnableMute) {
            return mIsMute;
        } else {
            return super.isMuteEnable();
        }
    }

    @Override
    public void setDbInputType(int inputType) {
        if (mEnableMute) {
            mDbText.setInputType(inputType);
        }
    }

    /**
     * The speaker image always follows mIsMute, but the muted background appears only while
     * focused; unfocused, both views get the unmuted background.
     */
    private void updateMuteUI() {
        mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_left : R.mipmap.ic_fragment_delay_volume_left));
        if (mIsFocus) {
            mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_left : R.mipmap.ic_fragment_delay_volume_left));
            mNormal.setBackgroundResource(mIsMute ? R.drawable.wave_mute : R.drawable.wave_unmute);
            mWave.setBackgroundResource(mIsMute ? R.drawable.wave_mute : R.drawable.wave_unmute);
        } else {
            mNormal.setBackgroundResource(R.drawable.wave_unmute);
            mWave.setBackgroundResource(R.drawable.wave_unmute);
        }
    }

    /**
     * Clearing the fields as well fires their focus listeners, which reformat the text with its
     * unit and hide the keyboard.
     */
    @Override
    public void clearFocus() {
        super.clearFocus();
        mDbText.clearFocus();
        mAngleText.clearFocus();
    }

    private void initView(Context context) {
        mContext = context;
        // Inflating with attachToRoot true adds the layout's views as children of this widget, so
        // findViewById below searches them.
        LayoutInflater.from(context).inflate(R.layout.customise_left, this, true);

        mFoldLine = (ImageView) this.findViewById(R.id.fold_line);
        mFoldLine.setColorFilter(getResources().getColor(R.color.new_icon));
        mPlusBtn = (ImageView) this.findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) this.findViewById(R.id.button_minus);
        mNormal = (ImageView) this.findViewById(R.id.speaker_icon);
        mWave = (ImageView) this.findViewById(R.id.wave);

        mDbText = (ClearEditText) this.findViewById(R.id.text_db);
        // isDigitsOnly rejects values such as "-3" or "1.5", which then are not shown at start but
        // still serve as the getters' fallback; "12" gives setDbText(12f).
        if (!TextUtils.isEmpty(mTopValue) && TextUtils.isDigitsOnly(mTopValue)) {
            setDbText(Float.valueOf(mTopValue));
        }

        mAngleText = (ClearEditText) this.findViewById(R.id.text_angle);
        if (!TextUtils.isEmpty(mBottomValue) && TextUtils.isDigitsOnly(mBottomValue)) {
            setAngleText(Float.valueOf(mBottomValue));
        }

        if (mIsOnly) {
            mPlusBtn.setVisibility(View.GONE);
            mAngleText.setVisibility(View.GONE);
            mMinusBtn.setVisibility(View.GONE);
            // The fold line's layout params are changed in place, and the cast requires its parent
            // to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFoldLine.getLayoutParams();
            params.addRule(RelativeLayout.RIGHT_OF, R.id.text_db);
            params.width = ScreenUtil.dip2px(mContext, 120);
        }

        mNormal = (ImageView) this.findViewById(R.id.speaker_icon);
        mWave = (ImageView) this.findViewById(R.id.wave);
        // One AnimationSet is built here and reused by every wave start.
        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        mDbText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus the unit is dropped for editing and the caret goes to the end: "-3.5dB"
                // becomes "-3.5", and 12 shows as "12.0", as String.valueOf writes floats.
                if (hasFocus) {
                    mDbText.setText(String.valueOf(getDbText()));
                    mDbText.setSelection(String.valueOf(getDbText()).length());
                } else {
                    // Losing focus reparses the text and rewrites it with format and unit, then
                    // hides the soft keyboard through imm.
                    setDbText(getDbText());
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mAngleText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mAngleText.setText(String.valueOf(getAngleText()));
                    mAngleText.setSelection(String.valueOf(getAngleText()).length());
                } else {
                    setAngleText(getAngleText());
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // The click handler sets the mute visuals directly, whatever mIsFocus is, then reports the
        // new state with the view's tag and calls updateUI 500 ms later.
        if (mEnableMute) {
            mNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!mIsMute) {
                        mIsMute = true;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.speaker_off_left));
                        mNormal.setBackgroundResource(R.drawable.wave_mute);
                        mWave.setBackgroundResource(R.drawable.wave_mute);
                    } else {
                        mIsMute = false;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fragment_delay_volume_left));
                        mNormal.setBackgroundResource(R.drawable.wave_unmute);
                        mWave.setBackgroundResource(R.drawable.wave_unmute);
                    }
                    if (muteStatusChangedListener != null) {
                        muteStatusChangedListener.onChannelMuteStatusChanged((DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpdateUIListener != null) {
                                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                            }
                        }
                    }, 500);
                }
            });
        }

        mDbText.setOnTouchListener(mOnTouchListener);
        mAngleText.setOnTouchListener(mOnTouchListener);
    }

    @Override
    public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener listener) {
        if (mEnableMute) {
            // With mute mode off, the listener is dropped, so mute changes are never reported.
            muteStatusChangedListener = listener;
        }
    }

    private AnimationSet initAnimationSet() {
        // Passing true makes the scale and fade share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        // The wave grows from 1x to 2.5x about its own centre while fading from 0.8 to 0.1,
        // repeating every 1800 ms.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 2.5f, 1, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1800);
        scaleAnimation.setRepeatCount(Animation.INFINITE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.1f);
        alphaAnimation.setDuration(1800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * mIsFocus is set before the guard, so repeated calls keep it true without restarting a wave
     * that is already running.
     */
    private void showWaveAnimation() {
        mIsFocus = true;
        if (!isRunAnimation) {
            isRunAnimation = true;
            mWave.startAnimation(mAnimationSet);
            // After 1200 ms the handler starts the same set again, which restarts the cycle from
            // the beginning.
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        }
    }

    private void clearWaveAnimation() {
        mIsFocus = false;
        isRunAnimation = false;
        // Removing the pending message keeps a queued second start from restarting the wave after
        // it was stopped; a runnable clears the animation again 500 ms later.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mWave.clearAnimation();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    mWave.clearAnimation();
                }
            }
        }, 500);
    }

    /**
     * True from showWaveAnimation until clearWaveAnimation; while true, touching a field does not
     * call updateUI.
     */
    boolean isRunAnimation = false;

}
