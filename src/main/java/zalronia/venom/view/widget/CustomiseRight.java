/*
 * Builds a channel control panel from the customise_right layout: a number field with a unit, an
 * angle field, plus and minus buttons, a speaker icon and a wave image. XML attributes set the
 * starting texts, the units, whether only the number field shows and whether muting is allowed.
 * The constructor reads them before inflating, since initView depends on them. Callers attach text
 * watchers and click listeners, read and write both values as floats, and switch the focused look
 * with setStatusUI, which starts or stops a repeating wave animation and repaints the mute state.
 * Touches and mute clicks report the channel, taken from the view's tag, to an UpdateUIListener.
 */
package zalronia.venom.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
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
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.UpdateUIListener;

/**
 * Extends BaseLayout, which supplies the dbFormat and angleFormat number formats and the imm
 * keyboard manager used below.
 */
public class CustomiseRight extends BaseLayout {
    private String TAG = CustomiseRight.class.getSimpleName();
    private Context mContext;
    private ImageView mFoldLine, mMinusBtn, mPlusBtn, mNormal, mWave;
    /**
     * These hold the raw topText and bottomText attributes. Besides seeding the fields, they are
     * the fallback text that getDbText and getAngleText parse when a field is blank.
     */
    private String mTopValue, mBottomValue;
    private ClearEditText mDbText, mAngleText;
    private AnimationSet mAnimationSet;

    /**
     * Set by volOnly; when true, the angle field and both buttons are hidden.
     */
    private boolean mIsOnly = false;
    /**
     * Set by volMute. When false, setMuteEnable, setDbInputType and
     * setChannelMuteStatusChangedListener do nothing, and the speaker icon gets no click handler.
     */
    private boolean mEnableMute = false;
    private boolean mIsMute = false;
    /**
     * True between showWaveAnimation and clearWaveAnimation; updateMuteUI shows the mute
     * backgrounds only while it is true.
     */
    private boolean mIsFocus = false;

    /**
     * Units appended to the shown values. They are null until the constructor reads the
     * attributes, and then default to dB and the degree sign.
     */
    private String dbTextUnit = null;
    private String angleTextUnit = null;

    private UpdateUIListener mUpdateUIListener = null;
    private static final int OFFSET = 600;

    private OnChannelMuteStatusChangedListener muteStatusChangedListener = null;

    public CustomiseRight(Context context) {
        this(context, null);
    }

    public CustomiseRight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomiseRight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.volume_left, defStyleAttr, 0);
            mTopValue = a.getString(R.styleable.volume_left_topText);
            mBottomValue = a.getString(R.styleable.volume_left_bottomText);
            mIsOnly = a.getBoolean(R.styleable.volume_left_volOnly, false);
            mEnableMute = a.getBoolean(R.styleable.volume_left_volMute, false);
            dbTextUnit = a.getString(R.styleable.volume_left_topUnit);
            angleTextUnit = a.getString(R.styleable.volume_left_bottomUnit);
            a.recycle();
        }
        if (dbTextUnit == null) {
            dbTextUnit = "dB";
        }
        if (angleTextUnit == null) {
            angleTextUnit = "°";
        }

        // Only dB (in any case), cm and MS pick a format; any other unit leaves dbFormat as
        // BaseLayout set it. For the angle, only the degree sign and CM pick one.
        if ("dB".equalsIgnoreCase(dbTextUnit)) {
            dbFormat = BaseLayout.SCALE_1_FORMAT;
        } else if ("cm".equals(dbTextUnit)) {
            dbFormat = BaseLayout.SCALE_0_FORMAT;
        } else if ("MS".equals(dbTextUnit)) {
            dbFormat = BaseLayout.SCALE_3_FORMAT;
        }
        if ("°".equalsIgnoreCase(angleTextUnit)) {
            angleFormat = BaseLayout.SCALE_0_FORMAT;
        } else if ("CM".equals(angleTextUnit)) {
            angleFormat = BaseLayout.SCALE_3_FORMAT;
        }

        // This must run after the attributes and formats are set, because initView seeds the
        // fields and hides views based on them.
        initView(context);
    }

    @Override
    public void setStatusUI(boolean focus) {
        if (focus) {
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
        // Runs after showWaveAnimation or clearWaveAnimation so that it sees the new mIsFocus
        // value.
        updateMuteUI();
    }

    @Override
    public void setDbTextChangeListener(TextWatcher textWatcher) {
        mDbText.addTextChangedListener(textWatcher);
    }

    @Override
    public void setAngleTextChangeListener(TextWatcher textWatcher) {
        mAngleText.addTextChangedListener(textWatcher);
    }

    @Override
    public void setPlusBtnClick(OnClickListener clickListener) {
        // The button's tag holds this widget, so one shared listener can tell which panel was
        // clicked from the view it receives.
        mPlusBtn.setTag(this);
        mPlusBtn.setOnClickListener(clickListener);
    }

    @Override
    public void setMinusBtnClick(OnClickListener clickListener) {
        mMinusBtn.setTag(this);
        mMinusBtn.setOnClickListener(clickListener);
    }

    /**
     * 获取距离参数
     */
    @Override
    public float getDbText() {
        String text = mDbText.getText().toString();
        if (text.trim().length() == 0) {
            // Blank input falls back to mTopValue. If that attribute was never set, the null text
            // fails inside the try and reads as 0.
            text = mTopValue;
        }
        // The unit is assumed to be a suffix. For example, "3.5dB" loses its last 2 characters and
        // parses as 3.5. Other text that is no number, or no text at all, reads as 0.
        try {
            if (!TextUtils.isEmpty(dbTextUnit) && text.contains(dbTextUnit)) {
                return Float.valueOf(text.substring(0, text.length() - dbTextUnit.length()));
            } else {
                if (text.equals("-")) {
                    return 0;
                }
                return Float.valueOf(text);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 设置距离的值
     */
    @Override
    public void setDbText(float value) {
        // Writes the formatted number with the unit appended, which is the form getDbText strips
        // back off.
        String format = dbFormat.format(value);
        String dbText = format + dbTextUnit;
        mDbText.setText(dbText);
    }

    /**
     * 获取角度参数
     */
    @Override
    public float getAngleText() {
        String text = mAngleText.getText().toString();
        // Blank input falls back to the bottom_value attribute. As in getDbText, text that is no
        // number, such as a lone "-", reads as 0.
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

    /**
     * 设置角度的值
     */
    @Override
    public void setAngleText(float value) {
        // Works like setDbText, but uses angleFormat and angleTextUnit.
        String format = angleFormat.format(value);
        String angleText = format + angleTextUnit;
        mAngleText.setText(angleText);
    }

    @Override
    public void setUpdateUIListener(UpdateUIListener updateUIListener) {
        mUpdateUIListener = updateUIListener;
    }

    @Override
    public void setAngleToButton(final OnClickListener listener) {
        // Turns the angle field into a toggle: editing and focus are switched off, so a tap only
        // fires the click.
        mAngleText.setEditFlag(false);
        mAngleText.setFocusable(false);
        mAngleText.setFocusableInTouchMode(false);
        mAngleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact text 180° flips to 0°; any other text, whatever the unit, becomes
                // 180°. The listener then receives this widget rather than the text field.
                if (mAngleText.getText().toString().equals("180°")) {
                    mAngleText.setText("0°");
                } else {
                    mAngleText.setText("180°");
                }
                listener.onClick(CustomiseRight.this);
            }
        });
    }

    @Override
    public void setMuteEnable(boolean isMute) {
        // Ignored when volMute was not set, so mIsMute stays false.
        if (mEnableMute) {
            mIsMute = isMute;
            updateMuteUI();
        }
    }

    private void updateMuteUI() {
        // The icon always follows mIsMute. The mute backgrounds appear only while the panel is
        // focused; otherwise both views use the unmute background.
        mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_right : R.mipmap.ic_fragment_delay_volume_right));
        if (mIsFocus) {
            mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_right : R.mipmap.ic_fragment_delay_volume_right));
            mNormal.setBackgroundResource(mIsMute ? R.drawable.wave_mute : R.drawable.wave_unmute);
            mWave.setBackgroundResource(mIsMute ? R.drawable.wave_mute : R.drawable.wave_unmute);
        } else {
            mNormal.setBackgroundResource(R.drawable.wave_unmute);
            mWave.setBackgroundResource(R.drawable.wave_unmute);
        }
    }

    @Override
    public boolean isMuteEnable() {
        // Without volMute, the answer comes from BaseLayout.
        return mEnableMute ? mIsMute : super.isMuteEnable();
    }

    /**
     * 设置dbInputType
     */
    @Override
    public void setDbInputType(int inputType) {
        // The input type is applied only when volMute is set.
        if (mEnableMute) {
            mDbText.setInputType(inputType);
        }
    }

    /**
     * 初始化View
     *
     * @param context ：上下文
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.customise_right, this, true);
        mFoldLine = (ImageView) findViewById(R.id.fold_line);
        mFoldLine.setColorFilter(getResources().getColor(R.color.new_icon));
        mPlusBtn = (ImageView) findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) findViewById(R.id.button_minus);
        mDbText = (ClearEditText) findViewById(R.id.text_db);
        // isDigitsOnly accepts plain digits only, so a value such as 3.5 or -6 is not shown at
        // start. getDbText still parses it as fallback text.
        if (!TextUtils.isEmpty(mTopValue) && TextUtils.isDigitsOnly(mTopValue))
            setDbText(Float.valueOf(mTopValue));
        mAngleText = (ClearEditText) findViewById(R.id.text_angle);
        if (!TextUtils.isEmpty(mBottomValue) && TextUtils.isDigitsOnly(mBottomValue))
            setAngleText(Float.valueOf(mBottomValue));
        // With volOnly, the angle field and both buttons are hidden and the fold line is set to
        // 120 dp wide.
        if (mIsOnly) {
            mPlusBtn.setVisibility(GONE);
            mAngleText.setVisibility(GONE);
            mMinusBtn.setVisibility(GONE);
            ((RelativeLayout.LayoutParams) mFoldLine.getLayoutParams()).width = ScreenUtil.dip2px(mContext, 120);

        }
        //静音
        mNormal = (ImageView) findViewById(R.id.speaker_icon);
        // The speaker and wave views are looked up here, before the animation set and initEvent,
        // which both use them.
        mWave = (ImageView) findViewById(R.id.wave);
        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        mDbText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the unit is dropped for editing: 3.5dB becomes the bare float
                // text 3.5 with the cursor at its end. On losing focus the value is formatted
                // again with its unit, and the keyboard is hidden.
                if (hasFocus) {
                    mDbText.setText(String.valueOf(getDbText()));
                    mDbText.setSelection(String.valueOf(getDbText()).length());
                } else {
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
                    Log.d("demo_text", String.valueOf(getAngleText()));
                    mAngleText.setSelection(String.valueOf(getAngleText()).length());
                } else {
                    setAngleText(getAngleText());
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // The speaker icon is clickable only when volMute is set.
        if (mEnableMute) {
            //添加静音功能
            mNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles mIsMute and repaints directly. Unlike updateMuteUI, this sets the
                    // mute backgrounds whether or not the panel is focused.
                    if (!mIsMute) {
                        mIsMute = true;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.speaker_off_right));
                        mNormal.setBackgroundResource(R.drawable.wave_mute);
                        mWave.setBackgroundResource(R.drawable.wave_mute);
                    } else {
                        mIsMute = false;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fragment_delay_volume_right));
                        mNormal.setBackgroundResource(R.drawable.wave_unmute);
                        mWave.setBackgroundResource(R.drawable.wave_unmute);
                    }

                    if (muteStatusChangedListener != null) {
                        // The widget's own tag is cast to DSPConstants.CHANNEL_NAME, so it must
                        // hold one, or be null, before mute clicks or touches arrive.
                        muteStatusChangedListener.onChannelMuteStatusChanged((DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }

                    // updateUI runs through mHandler 500 ms after the click, once the mute
                    // listener has already been told.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpdateUIListener != null)
                                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                        }
                    }, 500L);
                }
            });
        }
        mDbText.setOnTouchListener(mOnTouchListener);
        mAngleText.setOnTouchListener(mOnTouchListener);
    }

    @Override
    public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener listener) {
        if (mEnableMute) this.muteStatusChangedListener = listener;
    }

    private static final int MSG_WAVE2_ANIMATION = 2;

    private AnimationSet initAnimationSet() {
        // Scale grows from 1 to 2.5 around the centre while alpha fades from 0.8 to 0.1. Each
        // cycle lasts 1800 ms and repeats without end.
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.1f);
        scaleAnimation.setDuration(1800);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setDuration(1800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * Handles the delayed message from showWaveAnimation by starting the same animation set on the
     * wave view again.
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

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch-down on either field while the panel is not focused asks the listener to
            // update the UI for this channel. Returning false lets the field still handle the
            // touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isRunAnimation && mUpdateUIListener != null)
                    mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
            }
            return false;
        }
    };

    /**
     * Keeps showWaveAnimation from restarting a running animation; clearWaveAnimation resets it.
     */
    boolean isRunAnimation = false;

    private void showWaveAnimation() {
        mIsFocus = true;
        if (!isRunAnimation) {
            isRunAnimation = true;
            // Starts the wave now and queues a restart 1200 ms later through MSG_WAVE2_ANIMATION.
            mWave.startAnimation(mAnimationSet);
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        }
    }

    private void clearWaveAnimation() {
        mIsFocus = false;
        isRunAnimation = false;
        // The pending restart is removed first so it cannot start the wave again after clearing.
        // The animation is then cleared at once and cleared again 500 ms later.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mWave.clearAnimation();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    mWave.clearAnimation();
                }
            }
        }, 500L);
    }
}
