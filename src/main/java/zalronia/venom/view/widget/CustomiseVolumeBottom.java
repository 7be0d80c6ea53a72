/*
 * A channel control widget showing a title, a speaker icon with a pulsing wave behind it, a top
 * value field (dB by default) and a bottom value field (degrees by default), with plus and minus
 * buttons. The constructor reads XML attributes, picks number formats from the units, then
 * inflates the layout and wires listeners. setStatusUI starts or stops the wave, and the
 * isRunAnimation flag it drives also gates updateUI requests, so only a channel that is not
 * already selected asks to be selected. Mute is handled only when the volMute attribute is set.
 * Getters parse the field text back to floats, stripping the unit suffix and falling back to the
 * XML defaults.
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
import android.widget.TextView;

import zalronia.venom.R;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.view.listener.UpdateUIListener;

public class CustomiseVolumeBottom extends BaseLayout {
    private ImageView mNormal, mPlusBtn, mMinusBtn, mWave;
    private ClearEditText mDbText, mAngleText;
    private TextView mName;
    /**
     * mIsOnly hides the buttons and bottom field, mEnableMute gates every mute-related method, and
     * mIsMute holds the current state, which is only changed while mute is enabled.
     */
    private boolean mIsOnly = false, mEnableMute = false, mIsMute = false;
    /**
     * The top and bottom values from XML are the fallback whenever a field is blank; the units are
     * appended on display and stripped on read.
     */
    private String mTitle, mTopValue, mBottomValue, dbTextUnit = null, angleTextUnit = null;
    private UpdateUIListener mUpdateUIListener = null;
    private OnChannelMuteStatusChangedListener muteStatusChangedListener = null;

    private static final int OFFSET = 600;

    private static final int MSG_WAVE2_ANIMATION = 2;
    /**
     * Built with no looper argument, so it runs on the thread that creates the view; its single
     * message restarts the wave animation set.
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

    private AnimationSet mAnimationSet;
    private Context mContext;

    /**
     * Returns false so the edit field still gets the event for focus and cursor handling. The tag
     * is cast to a channel name, so it must hold that type or null.
     */
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isRunAnimation && mUpdateUIListener != null) {
                    mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                }
            }
            return false;
        }
    };

    @Override
    public void setUpdateUIListener(UpdateUIListener listener) {
        this.mUpdateUIListener = listener;
    }

    public CustomiseVolumeBottom(Context context) {
        this(context, null);
    }

    public CustomiseVolumeBottom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Missing units default to dB and degrees. The top format matches "dB" in any case, but "cm"
     * and "MS" only exactly, so "ms" matches nothing and leaves dbFormat as it was.
     */
    public CustomiseVolumeBottom(Context context, AttributeSet attrs, int defStyle) {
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
        if (dbTextUnit == null)
            dbTextUnit = "dB";
        if (angleTextUnit == null)
            angleTextUnit = "\u00b0";

        if ("dB".equalsIgnoreCase(dbTextUnit)) {
            dbFormat = SCALE_1_FORMAT;
        } else if ("cm".equals(dbTextUnit)) {
            dbFormat = SCALE_0_FORMAT;
        } else if ("MS".equals(dbTextUnit)) {
            dbFormat = SCALE_3_FORMAT;
        }
        if ("\u00b0".equalsIgnoreCase(angleTextUnit)) {
            angleFormat = SCALE_0_FORMAT;
        } else if ("CM".equals(angleTextUnit)) {
            angleFormat = SCALE_3_FORMAT;
        }

        // Must come after the formats are chosen, because initView calls setDbText and
        // setAngleText, which format with them.
        initView(context);
    }

    @Override
    public void setStatusUI(boolean isSelect) {
        if (isSelect) {
            showWaveAnimation();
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
        LayoutInflater.from(context).inflate(R.layout.customise_fragment_delay_volume_bottom, this, true);
        mPlusBtn = (ImageView) findViewById(R.id.button_plus);
        mMinusBtn = (ImageView) findViewById(R.id.button_minus);
        mName = (TextView) findViewById(R.id.name);
        if (mTitle != null) {
            mName.setText(mTitle);
        }
        mDbText = (ClearEditText) findViewById(R.id.text_db);
        // isDigitsOnly rejects "-3" or "1.5", so such defaults are not displayed at start but
        // still act as the fallback when reading a blank field.
        if (!TextUtils.isEmpty(mTopValue) && TextUtils.isDigitsOnly(mTopValue)) {
            setDbText(Float.valueOf(mTopValue));
        }
        mAngleText = (ClearEditText) findViewById(R.id.text_angle);
        if (!TextUtils.isEmpty(mBottomValue) && TextUtils.isDigitsOnly(mBottomValue)) {
            setAngleText(Float.valueOf(mBottomValue));
        }
        if (mIsOnly) {
            // INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
            mPlusBtn.setVisibility(View.INVISIBLE);
            mAngleText.setVisibility(View.INVISIBLE);
            mMinusBtn.setVisibility(View.INVISIBLE);
        }
        if (mEnableMute) {
            mAngleText.setTextColor(mContext.getResources().getColor(R.color.white));
        }

        // These must be found before initEvent, which registers the mute click on mNormal.
        mNormal = (ImageView) findViewById(R.id.speaker_icon);
        mWave = (ImageView) findViewById(R.id.wave);

        mAnimationSet = initAnimationSet();
        initEvent();
    }

    private void initEvent() {
        // On focus the field shows the bare number with the cursor at the end, for example "3.0dB"
        // becomes "3.0". On losing focus it is re-read, reformatted with the unit and the keyboard
        // is hidden.
        mDbText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mDbText.setDefaultValue(mTopValue);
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
                    mAngleText.setSelection(String.valueOf(getAngleText()).length());
                } else {
                    setAngleText(getAngleText());
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Tapping the speaker toggles mute, updates the icon and wave backgrounds, and notifies
        // the listener with this channel's tag.
        if (mEnableMute) {
            mNormal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsMute) {
                        mIsMute = true;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.speaker_off_down));
                        mNormal.setBackgroundResource(R.mipmap.spk_off_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_off_bg);
                    } else {
                        mIsMute = false;
                        mNormal.setImageDrawable(getResources().getDrawable(R.mipmap.ic_fragment_delay_volume_down));
                        // A selected channel, whose wave runs, gets its selected background back.
                        mNormal.setBackgroundResource(isRunAnimation ? R.mipmap.spk_on_bg : R.mipmap.spk_bg);
                        mWave.setBackgroundResource(R.mipmap.spk_on_bg);
                    }
                    if (muteStatusChangedListener != null) {
                        muteStatusChangedListener.onChannelMuteStatusChanged(
                                (DSPConstants.CHANNEL_NAME) getTag(), mIsMute);
                    }
                    // The one-second delay means updateUI fires only if the channel is still
                    // unselected when the runnable runs.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mUpdateUIListener && !isRunAnimation) {
                                mUpdateUIListener.updateUI((DSPConstants.CHANNEL_NAME) getTag());
                            }
                        }
                    }, 1000);
                }
            });
        }
        mDbText.setOnTouchListener(mOnTouchListener);
        mAngleText.setOnTouchListener(mOnTouchListener);
    }

    /**
     *  动画效果
     */
    private AnimationSet initAnimationSet() {
        // true makes both animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        // The scale grows from 1 to 2.5 around the centre while alpha fades from 0.8 to 0.1, both
        // over 1800 ms, repeating without end.
        ScaleAnimation animation = new ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1800);
        animation.setRepeatCount(Animation.INFINITE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.1f);
        alphaAnimation.setDuration(1800);
        alphaAnimation.setRepeatCount(Animation.INFINITE);

        animationSet.addAnimation(animation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /*
        显示动画
     */
    boolean isRunAnimation = false;

    /**
     * The guard stops repeated selection from restarting the wave. 1200 ms later the same set is
     * started again on mWave through the handler message.
     */
    private void showWaveAnimation() {
        if (!isRunAnimation) {
            isRunAnimation = true;
            mWave.startAnimation(mAnimationSet);
            mHandler.sendEmptyMessageDelayed(MSG_WAVE2_ANIMATION, 1200);
        }
    }

    /**
     * 清除动画
     */
    private void clearWaveAnimation() {
        // The flag is reset and the pending restart message removed first, so a queued restart
        // cannot start the wave again after it is cleared. A further clear runs 500 ms later.
        isRunAnimation = false;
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

    @Override
    public void setChannelMuteStatusChangedListener(OnChannelMuteStatusChangedListener listener) {
        // The listener is dropped when mute is disabled, so no mute callbacks can occur.
        if (mEnableMute) {
            muteStatusChangedListener = listener;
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
        // The tag holds this widget, so a listener shared by several widgets can find its owner
        // through v.getTag().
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
        // The unit is stripped by length from the end once the text contains it, for example
        // "-2.5dB" gives "-2.5" and so -2.5.
        String str = mDbText.getText().toString();
        // A blank field falls back to mTopValue; without that value it reads as 0.
        if (str.trim().length() == 0) {
            str = mTopValue;
        }
        try {
            if (!TextUtils.isEmpty(dbTextUnit) && str.contains(dbTextUnit))
                return Float.valueOf(str.substring(0, str.length() - dbTextUnit.length()));

            // A lone "-" typed mid-edit reads as 0, and so does any other non-numeric text.
            if (str.equals("-")) {
                return 0.0f;
            }
            return Float.valueOf(str);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    @Override
    public void setDbText(float db) {
        // For example, 3 with unit "dB" shows as the dbFormat output followed by "dB". Setting
        // text fires any registered TextWatcher.
        String str = dbFormat.format(db) + dbTextUnit;
        mDbText.setText(str);
    }

    @Override
    public float getAngleText() {
        // Unlike getDbText, a lone "-" has no special case, though it still fails to parse and
        // gives 0 through the catch.
        String str = mAngleText.getText().toString();
        if (str.trim().length() == 0) {
            str = mBottomValue;
        }
        // For example, "180°" with the default unit gives 180; non-numeric text gives 0.
        try {
            if (!TextUtils.isEmpty(angleTextUnit) && str.contains(angleTextUnit))
                return Float.valueOf(str.substring(0, str.length() - angleTextUnit.length()));
            return Float.valueOf(str);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    @Override
    public void setAngleText(float angle) {
        String str = angleFormat.format(angle) + angleTextUnit;
        mAngleText.setText(str);
    }

    /**
     *  设置角度按钮：点击在0°和180°之间切换
     */
    @Override
    public void setAngleToButton(final View.OnClickListener listener) {
        // The field is made unfocusable so a tap reaches the click listener instead of starting an
        // edit.
        mAngleText.setEditFlag(false);
        mAngleText.setFocusable(false);
        mAngleText.setFocusableInTouchMode(false);
        mAngleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact text "180°" switches to "0°", and anything else, such as "90°",
                // switches to "180°". The listener receives the whole widget, not the field.
                if (mAngleText.getText().toString().equals("180\u00b0")) {
                    mAngleText.setText("0\u00b0");
                } else {
                    mAngleText.setText("180\u00b0");
                }
                listener.onClick(CustomiseVolumeBottom.this);
            }
        });
    }

    @Override
    public boolean isMuteEnable() {
        // With mute enabled this reports the actual mute state; otherwise it defers to the base
        // class.
        return mEnableMute ? mIsMute : super.isMuteEnable();
    }

    @Override
    public void setMuteEnable(boolean mute) {
        // When mute is disabled the call does nothing. It does not notify the mute listener.
        if (mEnableMute) {
            mIsMute = mute;
            updateMuteUI();
        }
    }

    @Override
    public void setDbInputType(int inputType) {
        // The input type changes only when mute is enabled.
        if (mEnableMute) {
            mDbText.setInputType(inputType);
        }
    }

    /**
     * Unlike the click path, unmuting here always sets the plain speaker background, even while
     * the wave runs.
     */
    private void updateMuteUI() {
        mNormal.setImageDrawable(getResources().getDrawable(mIsMute ? R.mipmap.speaker_off_down : R.mipmap
                .ic_fragment_delay_volume_down));
        mNormal.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.mipmap.spk_bg);
        mWave.setBackgroundResource(mIsMute ? R.mipmap.spk_off_bg : R.mipmap.spk_on_bg);
    }

    @Override
    public void clearFocus() {
        // Clearing both fields runs their focus-loss handlers, which reformat the values with
        // their units.
        super.clearFocus();
        mDbText.clearFocus();
        mAngleText.clearFocus();
    }
}
