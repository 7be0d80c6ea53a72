/*
 * Builds a compound channel widget from XML attributes: a title, a speaker icon with a pulsing
 * wave, plus and minus buttons, and two numeric fields shown with a unit suffix. The constructor
 * reads attributes and picks number formatters, then initView inflates the layout and initEvent
 * wires focus, touch and optional mute-click behaviour, so the view fields stay null until
 * construction ends. Callers attach their own click and text listeners through the setters and
 * read values back through getDbText and getAngleText, which parse the field text without its
 * unit. setStatusUI starts or stops the wave animation through a Handler message and the
 * isRunAnimation flag, while mIsMute keeps the mute look across selection changes.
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
import android.widget.TextView;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.view.listener.UpdateUIListener;

public class CustomiseVolumeRight extends BaseLayout {

    private static final int OFFSET = 600;
    /**
     * Message code that restarts the wave animation 1200 ms after showWaveAnimation first starts
     * it; clearWaveAnimation removes it so a pending restart cannot fire after the wave is
     * cleared.
     */
    private static final int MSG_WAVE2_ANIMATION = 2;

    private String dbTextUnit;
    private String angleTextUnit;
    private boolean mIsOnly;
    private boolean mEnableMute;
    private boolean mIsMute;

    private String mTitle;
    private String mTopValue;
    private String mBottomValue;

    private AnimationSet mAnimationSet;

    private ImageView mPlusBtn;
    private ImageView mMinusBtn;
    private ClearEditText mDbText;
    private ClearEditText mAngleText;

    private TextView mName;

    private ImageView mNormal;
    private ImageView mWave;
    private Context mContext;
    private UpdateUIListener mUpdateUIListener = null;
    private OnChannelMuteStatusChangedListener muteStatusChangedListener;
    /**
     * Runs on the thread that built the view and only reacts to MSG_WAVE2_ANIMATION, starting the
     * same shared AnimationSet on mWave again.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WAVE2_ANIMATION) {
                mWave.startAnimation(mAnimationSet);
            }

        }
    };

    /**
     * On touch-down in either text field, asks the UI listener to refresh for this widget's
     * channel, but only while no wave runs, that is while the widget is not shown as selected;
     * returning false lets the field still take focus and handle the touch.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !isRunAnimation && mUpdateUIListener != null) {
                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME)getTag());
            }
            return false;
        }
    };

    @Override
    public void setUpdateUIListener(UpdateUIListener listener) {
        this.mUpdateUIListener = listener;
    }

    {
        // An instance initializer runs after the superclass constructor but before the constructor
        // body, so the attribute values read below override these defaults.
        mIsOnly = false;
        mEnableMute = false;
        mIsMute = false;
    }

    public CustomiseVolumeRight(Context context) {
        this(context, null);
    }

    public CustomiseVolumeRight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomiseVolumeRight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.volume_left, defStyle, 0);
            mTitle = ta.getString(R.styleable.volume_left_volTitle);
            mTopValue = ta.getString(R.styleable.volume_left_topText);
            mBottomValue = ta.getString(R.styleable.volume_left_bottomText);
            mIsOnly = ta.getBoolean(R.styleable.volume_left_volOnly, false);
            mEnableMute = ta.getBoolean(R.styleable.volume_left_volMute, false);
            dbTextUnit = ta.getString(R.styleable.volume_left_topUnit);
            angleTextUnit = ta.getString(R.styleable.volume_left_bottomUnit);
            ta.recycle();
        }
        // Units missing from the attributes, or with no attributes at all, fall back to dB and
        // degrees.
        if (dbTextUnit == null) {
            dbTextUnit = "dB";
        }
        if (angleTextUnit == null) {
            angleTextUnit = "°";
        }
        // dB is matched in any case, cm and MS only exactly; any other unit leaves dbFormat as it
        // already was.
        if ("dB".equalsIgnoreCase(dbTextUnit)) dbFormat = SCALE_1_FORMAT;
        else if ("cm".equals(dbTextUnit)) dbFormat = SCALE_0_FORMAT;
        else if ("MS".equals(dbTextUnit)) dbFormat = SCALE_3_FORMAT;

        // The angle formatter follows the same rule: the degree sign, or CM in exact case.
        if ("°".equalsIgnoreCase(angleTextUnit)) angleFormat = SCALE_0_FORMAT;
        else if ("CM".equals(angleTextUnit)) angleFormat = SCALE_3_FORMAT;

        // Must come after the formatter choice, because initView may call setDbText or
        // setAngleText for the initial values.
        initView(context);
    }

    @Override
    public void setStatusUI(boolean isSelected) {
        if (isSelected) {
            showWaveAnimation();
            mPlusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_select);
            mMinusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_select);
            mDbText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_selected);
            mAngleText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_selected);
            mDbText.setTextColor(mContext.getResources().getColor(R.color.white));
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.white));
            // While muted, the speaker keeps its off background whatever the selection, so
            // selecting a muted channel does not hide its mute state.
            if (!mIsMute)
                mNormal.setBackgroundResource(R.mipmap.spk_on_bg);
        } else {
            clearWaveAnimation();
            mPlusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_normal);
            mMinusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_normal);
            mDbText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_normal);
            mAngleText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_normal);
            mDbText.setTextColor(mContext.getResources().getColor(R.color.font_color_91));
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.font_color_91));
            if (!mIsMute)
                mNormal.setBackgroundResource(R.mipmap.spk_bg);
        }
    }

    private void initView(Context context) {
        this.mContext = context;
        LayoutInflater.from(context).inflate(R.layout.customise_fragment_delay_volume_right, this, true);
        mPlusBtn = (ImageView) findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) findViewById(R.id.button_minus);
        mName = (TextView) findViewById(R.id.name);
        if (mTitle != null) mName.setText(mTitle);
        mDbText = (ClearEditText) findViewById(R.id.text_db);
        // isDigitsOnly rejects text such as -3 or 2.5, so those initial values are not shown here,
        // though getDbText still falls back to them when the field is blank.
        if (!TextUtils.isEmpty(mTopValue) && TextUtils.isDigitsOnly(mTopValue))
            setDbText(Float.valueOf(mTopValue));
        mAngleText = (ClearEditText) findViewById(R.id.text_angle);
        if (!TextUtils.isEmpty(mBottomValue) && TextUtils.isDigitsOnly(mBottomValue))
            setAngleText(Float.valueOf(mBottomValue));
        // Single-value mode hides the buttons and the angle field and centres the dB field
        // vertically in the RelativeLayout.
        if (mIsOnly) {
            mPlusBtn.setVisibility(INVISIBLE);
            mAngleText.setVisibility(INVISIBLE);
            mMinusBtn.setVisibility(INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDbText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            mDbText.setLayoutParams(params);
        }
        if (mEnableMute) {
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        // These lookups must come before initEvent, whose mute click listener is attached to
        // mNormal.
        mNormal = (ImageView) findViewById(R.id.speaker_icon);
        mWave = (ImageView) findViewById(R.id.wave);
        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        // On focus the field shows the bare number with the cursor at the end, for example 3.5dB
        // becomes 3.5; on losing focus it is reparsed, reformatted with the unit and the soft
        // keyboard is hidden.
        mDbText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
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
                    Log.d("quinn_text", String.valueOf(getAngleText()));
                    mAngleText.setSelection(String.valueOf(getAngleText()).length());
                } else {
                    setAngleText(getAngleText());
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        if (mEnableMute) {
            // Toggles mIsMute and swaps the icon and the speaker and wave backgrounds, using the
            // same resources as updateMuteUI, then tells the mute listener.
            mNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsMute) {
                        mIsMute = true;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.speaker_off_right));
                        mNormal.setBackgroundResource(R.mipmap.spk_off_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_off_bg);
                    } else {
                        mIsMute = false;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fragment_delay_volume_right));
                        mNormal.setBackgroundResource(R.mipmap.spk_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_on_bg);
                    }
                    // The view tag must be a CHANNEL_NAME or null, or the cast throws; the same
                    // holds for every getTag cast here.
                    if (muteStatusChangedListener != null) {
                        muteStatusChangedListener.onChannelMuteStatusChanged((DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }
                    // The UI refresh for the channel is posted one second after the toggle instead
                    // of running at once.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mUpdateUIListener != null) {
                                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME)getTag());
                            }
                        }
                    }, 1000L);
                }
            });
        }

        mDbText.setOnTouchListener(mOnTouchListener);
        mAngleText.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Each cycle scales the wave from 1 to 2.5 times around its centre while fading alpha from 0.8
     * to 0.1 over 1800 ms, repeating without end; true makes both animations share one
     * interpolator.
     */
    private AnimationSet initAnimationSet() {
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1.0f, 2.5f, 1.0f, 2.5f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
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
     * Guards against starting the wave twice and also blocks the touch listener's refresh while
     * the widget is selected.
     */
    boolean isRunAnimation = false;
    private void showWaveAnimation() {
        if (!isRunAnimation) {
            isRunAnimation = true;
            mWave.startAnimation(mAnimationSet);
            // The same AnimationSet is restarted on mWave after 1200 ms by the handler.
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        }
    }

    private void clearWaveAnimation() {
        isRunAnimation = false;
        // Drops a pending restart first, otherwise the handler could start the wave again after it
        // was cleared.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mWave.clearAnimation();
        // A second clear is posted 500 ms later in case the animation is still attached to mWave
        // by then.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i=0; i<3; i++) {
                    mWave.clearAnimation();
                }
            }
        }, 500);
    }

    @Override
    public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener listener) {
        // The listener is kept only when muting is enabled; otherwise it is ignored and never
        // called.
        if (mEnableMute) {
            this.muteStatusChangedListener = listener;
        }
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
    public void setPlusBtnClick(View.OnClickListener listener) {
        // Tagging the button with this widget lets one shared click listener find which widget was
        // clicked through the view's tag.
        mPlusBtn.setTag(this);
        mPlusBtn.setOnClickListener(listener);
    }

    @Override
    public void setMinusBtnClick(View.OnClickListener listener) {
        mMinusBtn.setTag(this);
        mMinusBtn.setOnClickListener(listener);
    }

    @Override
    public float getDbText() {
        String result = mDbText.getText().toString();
        // If the field is blank and mTopValue is null, the contains call throws, and the catch
        // below returns 0.
        if (result.trim().length() == 0) result = mTopValue;
        // This strips the unit by length from the end. For example, "3.5dB" with unit "dB" becomes
        // "3.5". A lone "-" or other non-numeric text reads as 0, and a blank field falls back to
        // mTopValue.
        try {
            if (!TextUtils.isEmpty(dbTextUnit) && result.contains(dbTextUnit)) {
                return Float.valueOf(result.substring(0, result.length() - dbTextUnit.length()));
            } else if (result.equals("-")) return 0;
            return Float.valueOf(result);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setDbText(float db) {
        // The formatter chosen in the constructor sets the decimal places, then the unit is
        // appended, the form getDbText strips again.
        String result = dbFormat.format(db) + dbTextUnit;
        mDbText.setText(result);
    }

    @Override
    public float getAngleText() {
        String result = mAngleText.getText().toString();
        // There is no lone-minus branch here, but a lone minus fails to parse and still returns 0
        // through the catch, as does a blank field with a null mBottomValue.
        if (result.trim().length() == 0) result = mBottomValue;
        try {
            if (!TextUtils.isEmpty(angleTextUnit) && result.contains(angleTextUnit))
                return Float.valueOf(result.substring(0, result.length() - angleTextUnit.length()));
            return Float.valueOf(result);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setAngleText(float angle) {
        String result = angleFormat.format(angle) + angleTextUnit;
        mAngleText.setText(result);
    }

    @Override
    public void setAngleToButton(final View.OnClickListener listener) {
        // Turns the angle field into a toggle button that cannot be edited or focused.
        mAngleText.setEditFlag(false);
        mAngleText.setFocusable(false);
        mAngleText.setFocusableInTouchMode(false);
        mAngleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text other than exactly 180° switches to 180°, so from 0° or a formatted
                // value it goes to 180°, and from 180° back to 0°.
                if (mAngleText.getText().toString().equals("180°")) {
                    mAngleText.setText("0°");
                } else {
                    mAngleText.setText("180°");
                }
                // The caller's listener receives this whole widget rather than the text field that
                // was clicked.
                listener.onClick(CustomiseVolumeRight.this);
            }
        });
    }

    @Override
    public boolean isMuteEnable() {
        // With muting enabled this reports the current mute state; otherwise the superclass answer
        // is used.
        return mEnableMute ? mIsMute : super.isMuteEnable();
    }

    @Override
    public void setMuteEnable(boolean mute) {
        // Unlike the icon click, this sets the state and redraws it without notifying the mute
        // listener or refreshing the UI.
        if (mEnableMute) {
            mIsMute = mute;
            updateMuteUI();
        }
    }

    @Override
    public void setDbInputType(int type) {
        // The input type changes only on widgets with muting enabled; on others the call has no
        // effect.
        if (mEnableMute) {
            mDbText.setInputType(type);
        }
    }

    /**
     * Draws the same images as the mute toggle for whatever state mIsMute now holds.
     */
    private void updateMuteUI() {
        mNormal.setImageDrawable(getResources().getDrawable(
                mIsMute ? R.mipmap.speaker_off_right
                        : R.mipmap.ic_fragment_delay_volume_right));
        mNormal.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.mipmap.spk_bg);
        mWave.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.mipmap.spk_on_bg);
    }

    @Override
    public void clearFocus() {
        // Clearing both fields runs their focus listeners, which reformat the value with its unit
        // and hide the soft keyboard.
        super.clearFocus();
        mDbText.clearFocus();
        mAngleText.clearFocus();
    }
}
