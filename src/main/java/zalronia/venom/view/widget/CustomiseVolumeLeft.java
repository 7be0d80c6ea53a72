/*
 * Builds a compound channel widget with a speaker icon, a pulsing wave ring, plus and minus
 * buttons and two editable value fields, a top one (dB by default) and a bottom one (degrees by
 * default), configured from XML attributes. The constructor reads the attributes, picks number
 * formats by unit and then inflates and wires the views, so every view field is set only after
 * initView runs. setStatusUI switches between the selected look, with a repeating wave animation
 * driven by mHandler, and the normal look. When the mute attribute is on, tapping the speaker
 * toggles mIsMute, notifies the mute listener and asks mUpdateUIListener to refresh one second
 * later; the getters parse the fields back to floats, stripping the unit.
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
import android.widget.TextView;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.view.listener.UpdateUIListener;

public class CustomiseVolumeLeft extends BaseLayout {

    private String TAG = CustomiseVolumeLeft.class.getSimpleName();

    private TextView mName;
    private ClearEditText mDbText;
    private ClearEditText mAngleText;
    private ImageView mPlusBtn;
    private ImageView mMinusBtn;
    private ImageView mWave;
    private ImageView mNormal;
    /**
     * Single-value mode: initView hides the plus and minus buttons and the bottom field and
     * centres the top field vertically.
     */
    private boolean mIsOnly = false;
    /**
     * Enables the speaker tap toggle and gates setChannelMuteStatusChangedListener, setMuteEnable,
     * setDbInputType and the isMuteEnable answer.
     */
    private boolean mEnableMute = false;
    private boolean mIsMute = false;

    private String dbTextUnit = null;
    private String angleTextUnit = null;

    private static final int MSG_WAVE2_ANIMATION = 2;
    private static final int OFFSET = 600;
    private AnimationSet mAnimationSet;
    /**
     * Raw attribute strings; the two values also serve as fallbacks when a field is blank in
     * getDbText and getAngleText.
     */
    private String mTitle, mTopValue, mBottomValue;

    private UpdateUIListener mUpdateUIListener = null;

    @Override
    public void setUpdateUIListener(UpdateUIListener listener) {
        this.mUpdateUIListener = listener;
    }

    private OnChannelMuteStatusChangedListener muteStatusChangedListener = null;

    private Context mContext;

    public CustomiseVolumeLeft(Context context) {
        this(context, null);
    }

    public CustomiseVolumeLeft(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomiseVolumeLeft(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.volume_left, defStyleAttr, 0);
            mTitle = a.getString(R.styleable.volume_left_volTitle);
            mTopValue = a.getString(R.styleable.volume_left_topText);
            mBottomValue = a.getString(R.styleable.volume_left_bottomText);
            mIsOnly = a.getBoolean(R.styleable.volume_left_volOnly, false);
            mEnableMute = a.getBoolean(R.styleable.volume_left_volMute, false);
            dbTextUnit = a.getString(R.styleable.volume_left_topUnit);
            angleTextUnit = a.getString(R.styleable.volume_left_bottomUnit);
            a.recycle();
        }
        // Units fall back to dB and degrees both when no attributes were given and when the
        // attribute was absent.
        if(dbTextUnit == null) dbTextUnit = "dB";
        if(angleTextUnit == null) angleTextUnit = "°";

        // Only dB is matched ignoring case; cm and MS must match exactly, and any other unit
        // leaves dbFormat as it already was.
        if ("dB".equalsIgnoreCase(dbTextUnit)) {
            dbFormat = SCALE_1_FORMAT;
        } else if("cm".equals(dbTextUnit)) {
            dbFormat = SCALE_0_FORMAT;
        } else if("MS".equals(dbTextUnit)) {
            dbFormat = SCALE_3_FORMAT;
        }

        if( "°".equalsIgnoreCase(angleTextUnit)) {
            angleFormat = SCALE_0_FORMAT;
        } else if( "CM".equals(angleTextUnit)) {
            angleFormat = SCALE_3_FORMAT;
        }

        initView(context);
    }

    @Override
    public void setStatusUI(boolean check) {
        if (check) {
            showWaveAnimation();
            // Selected look: the background of the speaker icon is changed only when unmuted, so a
            // muted channel keeps its off background in both states.
            mPlusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_select);
            mMinusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_select);
            mDbText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_selected);
            mAngleText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_selected);
            mDbText.setTextColor(mContext.getResources().getColor(R.color.white));
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.white));
            if (!mIsMute) {
                mNormal.setBackgroundResource(R.mipmap.spk_on_bg);
            }
        } else {
            clearWaveAnimation();
            mPlusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_normal);
            mMinusBtn.setBackgroundResource(R.mipmap.ic_fragment_delay_plus_minus_background_normal);
            mDbText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_normal);
            mAngleText.setBackgroundResource(R.mipmap.ic_fragment_delay_text_rect_normal);
            mDbText.setTextColor(mContext.getResources().getColor(R.color.font_color_91));
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.font_color_91));
            if (!mIsMute) {
                mNormal.setBackgroundResource(R.mipmap.spk_bg);
            }
        }
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.customise_fragment_delay_volume_left, this, true);
        mPlusBtn = (ImageView) findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) findViewById(R.id.button_minus);
        mName = (TextView) findViewById(R.id.name);
        if (mTitle != null) {
            mName.setText(mTitle);
        }
        mDbText = (ClearEditText) findViewById(R.id.text_db);
        // Only an all-digit attribute such as 12 is applied here; TextUtils.isDigitsOnly rejects
        // values like -3 or 1.5, which leave the field as inflated.
        if(!TextUtils.isEmpty(mTopValue) && TextUtils.isDigitsOnly(mTopValue)) {
            setDbText(Float.valueOf(mTopValue));
        }
        mAngleText = (ClearEditText) findViewById(R.id.text_angle);
        if(!TextUtils.isEmpty(mBottomValue) && TextUtils.isDigitsOnly(mBottomValue)) {
            setAngleText(Float.valueOf(mBottomValue));
        }
        if (mIsOnly) {
            mPlusBtn.setVisibility(View.INVISIBLE);
            mAngleText.setVisibility(View.INVISIBLE);
            mMinusBtn.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mDbText.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            mDbText.setLayoutParams(layoutParams);
        }
        if (mEnableMute) {
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        mNormal = (ImageView) findViewById(R.id.speaker_icon);
        mWave = (ImageView) findViewById(R.id.wave);
        // The animation set is built once and reused by every start and restart of the wave.
        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        mDbText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the formatted text is swapped for the bare number, e.g. -3.5dB becomes
                // -3.5, with the cursor at its end; on losing focus it is reformatted with the
                // unit and the keyboard is hidden.
                if (hasFocus) {
                    mDbText.setText(String.valueOf(getDbText()));
                    mDbText.setSelection(String.valueOf(getDbText()).length());
                } else {
                    setDbText(getDbText());
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        mAngleText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    mAngleText.setText(String.valueOf(getAngleText()));
                    mAngleText.setSelection(String.valueOf(getAngleText()).length());
                } else {
                    setAngleText(getAngleText());
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
        if (mEnableMute) {
            mNormal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles mute and swaps the icon and both backgrounds to match, the same
                    // drawables updateMuteUI uses.
                    if (!mIsMute) {
                        mIsMute = true;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.speaker_off_left));
                        mNormal.setBackgroundResource(R.mipmap.spk_off_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_off_bg);
                    } else {
                        mIsMute = false;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fragment_delay_volume_left));
                        mNormal.setBackgroundResource(R.mipmap.spk_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_on_bg);
                    }
                    if(muteStatusChangedListener != null) {
                        // The view tag is cast to a channel name, so the tag must be a
                        // DSPConstants.CHANNEL_NAME or null.
                        muteStatusChangedListener.onChannelMuteStatusChanged((DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }
                    // The UI refresh is delayed by 1000 ms after the mute notification, not done
                    // at once.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mUpdateUIListener!=null)
                                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                        }
                    }, 1000);
                }
            });
        }
        mDbText.setOnTouchListener(mOnTouchListener);
        mAngleText.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Created with the no-argument constructor, so the handler runs on the looper of the thread
     * that builds the view; its only message restarts the wave animation.
     */
    final private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == MSG_WAVE2_ANIMATION) {
                mWave.startAnimation(mAnimationSet);
            }
        }
    };

    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch on either field asks for a UI update only while this widget is not already
            // selected (no wave running); returning false lets the field still handle the touch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(!isRunAnimation && mUpdateUIListener != null){
                    mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                }
            }
            return false;
        }
    };

    /**
     * True while the wave animation runs; set by showWaveAnimation and cleared by
     * clearWaveAnimation.
     */
    boolean isRunAnimation = false;

    private AnimationSet initAnimationSet() {
        // The shared-interpolator set scales the ring from 1x to 2.5x about its centre while
        // fading it from 0.8 to 0.1 alpha, each over 1800 ms and repeating forever.
        AnimationSet as = new AnimationSet(true);
        ScaleAnimation sa = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(1800);
        sa.setRepeatCount(Animation.INFINITE);
        AlphaAnimation aa = new AlphaAnimation(0.8f, 0.1f);
        aa.setDuration(1800);
        aa.setRepeatCount(Animation.INFINITE);
        as.addAnimation(sa);
        as.addAnimation(aa);
        return as;
    }

    private void showWaveAnimation() {
        // The flag stops a second start while already running; the same set is started again after
        // OFFSET * 2 = 1200 ms through MSG_WAVE2_ANIMATION.
        if (!isRunAnimation) {
            isRunAnimation = true;
            mWave.startAnimation(mAnimationSet);
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, OFFSET * 2);
        }
    }

    private void clearWaveAnimation() {
        isRunAnimation = false;
        // Removing the pending restart first keeps it from starting the wave after the clear.
        mHandler.removeMessages(MSG_WAVE2_ANIMATION);
        mWave.clearAnimation();
        // A second clear 500 ms later stops any animation started on the wave in between.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 3; i++) {
                    mWave.clearAnimation();
                }
            }
        }, 500);
    }

    @Override
    public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener onChannelMuteStatusChangedListener) {
        // Without the mute attribute the listener is dropped, so no mute events are ever
        // delivered.
        if(mEnableMute) {
            this.muteStatusChangedListener = onChannelMuteStatusChangedListener;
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
    public void setPlusBtnClick(View.OnClickListener onClickListener) {
        // The button is tagged with this widget, so one shared click listener can find the owning
        // widget through the view's tag.
        this.mPlusBtn.setTag(this);
        this.mPlusBtn.setOnClickListener(onClickListener);
    }

    @Override
    public void setMinusBtnClick(View.OnClickListener onClickListener) {
        this.mMinusBtn.setTag(this);
        this.mMinusBtn.setOnClickListener(onClickListener);
    }

    @Override
    public float getDbText() {
        // Blank text falls back to the top attribute value; if that is null, text.contains throws
        // and the catch returns 0.
        String text = mDbText.getText().toString();
        if(text.trim().length() == 0) {
            text = mTopValue;
        }
        try{
            // With the unit present the unit's length is cut from the end, e.g. 3.5dB gives 3.5.
            if(!TextUtils.isEmpty(dbTextUnit) && text.contains(dbTextUnit)) {
                return Float.valueOf(text.substring(0, text.length() - dbTextUnit.length()));
            }
            // a lone minus sign is still being typed
            if(text.equals("-")) {
                return 0;
            }
            // Other text that is no number, such as a lone ".", reads as 0 as well.
            return Float.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setDbText(float dbValue) {
        // Formats with the number format picked for the unit, then appends the unit, e.g. -3.5
        // with dB.
        String s = dbFormat.format(dbValue) + dbTextUnit;
        mDbText.setText(s);
    }

    @Override
    public float getAngleText() {
        String text = mAngleText.getText().toString();
        if(text.trim().length() == 0) {
            text = mBottomValue;
        }
        // As in getDbText, blank text with a null default, a lone "-" or non-numeric text all
        // read as 0.
        try {
            // Same unit stripping as getDbText, e.g. 180° gives 180.
            if(!TextUtils.isEmpty(angleTextUnit) && text.contains(angleTextUnit)) {
                return Float.valueOf(text.substring(0, text.length() - angleTextUnit.length()));
            } else {
                return Float.valueOf(text);
            }
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setAngleText(float angleValue) {
        String s = angleFormat.format(angleValue) + angleTextUnit;
        mAngleText.setText(s);
    }

    @Override
    public void setAngleToButton(final View.OnClickListener onClickListener) {
        // The field is made non-focusable so tapping it acts as a button, not a text input.
        mAngleText.setEditFlag(false);
        mAngleText.setFocusable(false);
        mAngleText.setFocusableInTouchMode(false);
        mAngleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "text=" + mAngleText.getText().toString());
                // Toggles between 180° and 0°: a current value of 180 becomes 0°, anything else
                // becomes 180°, and only then is the caller's listener run with this widget.
                if (getAngleText() == 180) {
                    mAngleText.setText("0°");
                } else {
                    mAngleText.setText("180°");
                }
                onClickListener.onClick(CustomiseVolumeLeft.this);
            }
        });
    }

    @Override
    public boolean isMuteEnable() {
        // With mute enabled the answer is this widget's own toggle state; otherwise the base class
        // decides.
        return mEnableMute ? mIsMute : super.isMuteEnable();
    }

    @Override
    public void setMuteEnable(boolean mute) {
        // Ignored unless the mute attribute is on; otherwise stores the state and redraws the icon
        // and backgrounds.
        if(mEnableMute) {
            this.mIsMute = mute;
            updateMuteUI();
        }
    }

    @Override
    public void setDbInputType(int inputType) {
        if(mEnableMute) {
            // The input type is applied only when the mute attribute is on.
            mDbText.setInputType(inputType);
        }
    }

    private void updateMuteUI() {
        // Picks the off drawables when muted and the normal ones otherwise, matching the speaker
        // tap toggle.
        mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_left : R.mipmap.ic_fragment_delay_volume_left));
        mNormal.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg :R.mipmap.spk_bg);
        mWave.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg: R.mipmap.spk_on_bg);
    }

    @Override
    public void clearFocus() {
        super.clearFocus();
        // Clearing both fields fires their focus handlers, which reformat the text with its unit
        // and hide the keyboard.
        mDbText.clearFocus();
        mAngleText.clearFocus();
    }
}
