/*
 * Edits the signal delay of six output channels, FL, FR, RL, RR, SUBL and SUBR, with one
 * BaseLayout row each. Each row shows the delay in milliseconds through its Db text and the
 * matching distance in centimetres through its Angle text, with distance equal to delay times
 * MS2CM rounded to three decimals. Plus/minus buttons, typed text and the auto-calculate screen
 * change a row's values, and the text watchers keep the two fields in step. When a delay differs
 * from the current profile, the profile's channel is updated and a DSP command is sent without a
 * reply; mute toggles go through the gain command and save the profile. Rows are reloaded from the
 * current profile on creation, on tab selection and on each profile-update broadcast.
 */
package zalronia.venom.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import zalronia.venom.AutoCalculateActivity;
import zalronia.venom.R;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.view.listener.UpdateUIListener;
import zalronia.venom.view.widget.BaseLayout;

public class DelayFragment extends BaseFragment implements View.OnClickListener, UpdateUIListener {

    private static final String TAG = DelayFragment.class.getSimpleName();
    /**
     * Kept as BigDecimal so stepping and ms/cm conversion round to exactly three decimals, half
     * up, instead of gathering float error.
     */
    private static final BigDecimal DELAY_STEP_DECIMAL = new BigDecimal(DSPConstants.DELAY_VALUE_STEP);
    private static final BigDecimal DELAY_MS_2_CM_DECIMAL = new BigDecimal(DSPConstants.MS2CM);

    private TextView mDelayGroupButton;
    private TextView mDelayAutoButton;
    /**
     * Rows are added in FL, FR, RL, RR, SUBL, SUBR order, so position i is profile channel i; the
     * text handlers also index this list by the channel enum's ordinal, which relies on that same
     * order.
     */
    private ArrayList<BaseLayout> mCustomiseVolumes = new ArrayList<BaseLayout>();

    private boolean mIsGroup = false;
    private boolean isModifiedBySystem = false;
    private boolean isModifiedByPlusOrMinusButton = false;

    private BaseLayout mFLVolumeLeft;
    private BaseLayout mFRVolumeRight;
    private BaseLayout mRLVolumeLeft;
    private BaseLayout mRRVolumeRight;
    private BaseLayout mSubVolumeBottomL;
    private BaseLayout mSubVolumeBottomR;

    private ArrayList<DSPConstants.CHANNEL_NAME> groupChannels = null;

    private RelativeLayout mContainer;
    private Action1<Throwable> channelErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    /**
     * Forwards a row's mute toggle so the profile and the DSP are updated for that channel.
     */
    private BaseLayout.OnChannelMuteStatusChangedListener onChannelMuteStatusChangedListener = new BaseLayout.OnChannelMuteStatusChangedListener() {
        @Override
        public void onChannelMuteStatusChanged(DSPConstants.CHANNEL_NAME channel, boolean isMuted) {
            subscribeChannelMuteChangedObserver(channel, isMuted);
        }
    };

    /**
     * Raises a row's delay by one DELAY_VALUE_STEP and recomputes the distance from the new delay.
     */
    private View.OnClickListener mPluseBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button's tag holds its owning row, whose own tag holds the channel name used at
            // the end.
            BaseLayout view = (BaseLayout) v.getTag();
            float delayMs = view.getDbText();
            float distanceCm = view.getAngleText();

            BigDecimal delayDecimal = new BigDecimal(delayMs);
            delayDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);

            // The step is applied only if the result stays at or below MAX_MS; otherwise the
            // current values are written back unchanged.
            if (delayDecimal.add(DELAY_STEP_DECIMAL).floatValue() <= DSPConstants.MAX_MS) {
                BigDecimal newDelay = delayDecimal.add(DELAY_STEP_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP);
                delayMs = newDelay.floatValue();
                distanceCm = newDelay.multiply(DELAY_MS_2_CM_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }

            view.setDbText(delayMs);
            view.setAngleText(distanceCm);

            // Moves focus off the row's text fields onto the container.
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();

            updateUI((DSPConstants.CHANNEL_NAME) view.getTag());
        }
    };

    /**
     * Mirror of the plus listener: lowers the delay by one step, but never below MIN_MS.
     */
    private View.OnClickListener mMinusBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            BaseLayout view = (BaseLayout) v.getTag();
            float delayMs = view.getDbText();
            float distanceCm = view.getAngleText();

            BigDecimal delayDecimal = new BigDecimal(delayMs);
            delayDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);

            // If one step down would pass MIN_MS, the delay and distance stay as they are.
            if (delayDecimal.subtract(DELAY_STEP_DECIMAL).floatValue() >= DSPConstants.MIN_MS) {
                BigDecimal newDelay = delayDecimal.subtract(DELAY_STEP_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP);
                delayMs = newDelay.floatValue();
                distanceCm = newDelay.multiply(DELAY_MS_2_CM_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }

            view.setDbText(delayMs);
            view.setAngleText(distanceCm);

            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();

            updateUI((DSPConstants.CHANNEL_NAME) view.getTag());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_delay, container, false);

        mDelayGroupButton = (TextView) rootView.findViewById(R.id.delay_group);
        mDelayGroupButton.setOnClickListener(this);
        mDelayAutoButton = (TextView) rootView.findViewById(R.id.delay_auto);
        mDelayAutoButton.setOnClickListener(this);

        // Each row gets its channel tag, the shared plus/minus listeners, its own ms and cm text
        // watchers bound to that channel, and the shared mute listener.
        mFLVolumeLeft = (BaseLayout) rootView.findViewById(R.id.left_view_1);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.FL);
        mFLVolumeLeft.setUpdateUIListener(this);
        mFLVolumeLeft.setPlusBtnClick(mPluseBtnClickListener);
        mFLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mFLVolumeLeft.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.FL));
        mFLVolumeLeft.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.FL));
        mFLVolumeLeft.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);

        mFRVolumeRight = (BaseLayout) rootView.findViewById(R.id.right_view_1);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.FR);
        mFRVolumeRight.setUpdateUIListener(this);
        mFRVolumeRight.setPlusBtnClick(mPluseBtnClickListener);
        mFRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mFRVolumeRight.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.FR));
        mFRVolumeRight.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.FR));
        mFRVolumeRight.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);

        mRLVolumeLeft = (BaseLayout) rootView.findViewById(R.id.left_view_2);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(DSPConstants.CHANNEL_NAME.RL);
        mRLVolumeLeft.setUpdateUIListener(this);
        mRLVolumeLeft.setPlusBtnClick(mPluseBtnClickListener);
        mRLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mRLVolumeLeft.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.RL));
        mRLVolumeLeft.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.RL));
        mRLVolumeLeft.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);

        mRRVolumeRight = (BaseLayout) rootView.findViewById(R.id.right_view_2);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(DSPConstants.CHANNEL_NAME.RR);
        mRRVolumeRight.setUpdateUIListener(this);
        mRRVolumeRight.setPlusBtnClick(mPluseBtnClickListener);
        mRRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mRRVolumeRight.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.RR));
        mRRVolumeRight.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.RR));
        mRRVolumeRight.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);

        mSubVolumeBottomL = (BaseLayout) rootView.findViewById(R.id.left_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomL);
        mSubVolumeBottomL.setTag(DSPConstants.CHANNEL_NAME.SUBL);
        mSubVolumeBottomL.setUpdateUIListener(this);
        mSubVolumeBottomL.setPlusBtnClick(mPluseBtnClickListener);
        mSubVolumeBottomL.setMinusBtnClick(mMinusBtnClickListener);
        mSubVolumeBottomL.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.SUBL));
        mSubVolumeBottomL.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.SUBL));
        mSubVolumeBottomL.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);


        mSubVolumeBottomR = (BaseLayout) rootView.findViewById(R.id.right_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomR);
        mSubVolumeBottomR.setTag(DSPConstants.CHANNEL_NAME.SUBR);
        mSubVolumeBottomR.setUpdateUIListener(this);
        mSubVolumeBottomR.setPlusBtnClick(mPluseBtnClickListener);
        mSubVolumeBottomR.setMinusBtnClick(mMinusBtnClickListener);
        mSubVolumeBottomR.setDbTextChangeListener(new DelayMsTextWatcher(DSPConstants.CHANNEL_NAME.SUBR));
        mSubVolumeBottomR.setAngleTextChangeListener(new DistanceTextWatcher(DSPConstants.CHANNEL_NAME.SUBR));
        mSubVolumeBottomR.setChannelMuteStatusChangedListener(onChannelMuteStatusChangedListener);

        // Taken before delayInit and before any click, since the focus calls in the listeners use
        // it.
        mContainer = (RelativeLayout) rootView.findViewById(R.id.container);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalronia.venom.action.PROFILE_UPDATE");
        // Registered here and unregistered in onDestroyView. A profile update reloads every
        // channel's delay and mute state.
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);

        // Fills every row from the current profile once all six rows are in the list.
        delayInit();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    /**
     * Maps a channel name to its profile channel index, in the same order as the rows; the array
     * form lets callers loop even though each name gives one index.
     */
    private Integer[] getChannelIdByChannelName(DSPConstants.CHANNEL_NAME channelName) {

        switch (channelName) {
            case FL:
                return new Integer[]{0};
            case FR:
                return new Integer[]{1};
            case RL:
                return new Integer[]{2};
            case RR:
                return new Integer[]{3};
            case SUBL:
                return new Integer[]{4};
            case SUBR:
                return new Integer[]{5};
        }
        // Reached only for enum values not listed above.
        return null;
    }

    /**
     * Called after the ms text is checked: recomputes the distance from the delay and, if it
     * differs from the shown distance, writes it and pushes the delay to the profile and DSP.
     */
    private void onChannelDelayMsEditableChanged(DSPConstants.CHANNEL_NAME channel, Editable s) {
        BaseLayout baseLayout = mCustomiseVolumes.get(channel.ordinal());

        float delayMs = baseLayout.getDbText();
        float distance = baseLayout.getAngleText();

        BigDecimal delayDecimal = new BigDecimal(delayMs);

        float newDistance = delayDecimal.multiply(DELAY_MS_2_CM_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        // Returning early when the distance already agrees stops the exchange if writing one field
        // fires the other field's watcher.
        if (newDistance == distance) {
            return;
        }
        baseLayout.setAngleText(newDistance);
        subscribeDelayUpdateObserver(channel);
    }

    /**
     * Reverse of the ms handler: delay = distance / MS2CM, rounded to three decimals, then written
     * and pushed only if it differs.
     */
    private void onChannelDelayDistanceEditableChanged(DSPConstants.CHANNEL_NAME channel, Editable s) {
        BaseLayout baseLayout = mCustomiseVolumes.get(channel.ordinal());

        float distance = baseLayout.getAngleText();
        float delayMs = baseLayout.getDbText();

        BigDecimal distanceDecimal = new BigDecimal(distance);
        float newDelayMs = distanceDecimal.divide(DELAY_MS_2_CM_DECIMAL, 3, BigDecimal.ROUND_HALF_UP).floatValue();
        if (newDelayMs == delayMs) {
            return;
        }
        baseLayout.setDbText(newDelayMs);

        subscribeDelayUpdateObserver(channel);
    }


    /**
     * Checks the ms field after every edit, rewriting bad text before the value is converted; any
     * rewrite of s makes Android call afterTextChanged again with the new text.
     */
    private class DelayMsTextWatcher implements TextWatcher {

        private DSPConstants.CHANNEL_NAME channel;

        public DelayMsTextWatcher(DSPConstants.CHANNEL_NAME channel) {
            this.channel = channel;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String inputValue = s.toString();
            // Count every character that is not a digit: letters, degree signs, dots, '-' and so on
            int countIfChars = 0;
            for (int i = 0; i < inputValue.length(); i++) {
                char rawChar = inputValue.charAt(i);
                if (rawChar < '0' || rawChar > '9') {
                    countIfChars++;
                }
            }

            // Branch order matters: each test assumes the ones before it failed, so a single
            // non-digit reaching the dot tests below is known to be a '.'.
            if (countIfChars > 3) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 1 && inputValue.length() == 1) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 2 && !inputValue.contains("MS")) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 1 && !inputValue.contains(".")) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 0 && inputValue.length() != 0) {
                // Plain digits are parsed; a value outside MIN_MS..MAX_MS is replaced by 15.
                float value = Float.valueOf(inputValue);
                if (!(value >= DSPConstants.MIN_MS && value <= DSPConstants.MAX_MS)) {
                    LogUtil.d(TAG, s.toString());
                    s.delete(0, s.length());
                    s.insert(0, 15 + "");
                    LogUtil.d(TAG, s.toString());
                }
            } else if (countIfChars == 1 && (inputValue.substring(inputValue.indexOf(".") + 1, inputValue.length())).length() > 3) {
                s.delete(inputValue.indexOf(".") + 4, s.length());
                s.insert(inputValue.indexOf(".") + 1, "");
            } else if (countIfChars == 1 && inputValue.length() >= 2) {
                float value = Float.valueOf(inputValue);
                if (!(value >= DSPConstants.MIN_MS && value <= DSPConstants.MAX_MS)) {
                    s.delete(0, s.length());
                    s.insert(0, 15 + "");
                }
            }

            // Runs on every call, including the recursive one after a rewrite, so the distance
            // always follows the final text.
            onChannelDelayMsEditableChanged(channel, s);
        }
    }

    /**
     * Same checks as the ms watcher but with a "CM" suffix, the MIN_DISTANCE..MAX_DISTANCE range
     * and 510 as the fallback for out-of-range numbers.
     */
    private class DistanceTextWatcher implements TextWatcher {

        private DSPConstants.CHANNEL_NAME channel;

        public DistanceTextWatcher(DSPConstants.CHANNEL_NAME channel) {
            this.channel = channel;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String inputValue = s.toString();
            // Count every character that is not a digit: letters, degree signs, dots, '-' and so on
            int countIfChars = 0;
            for (int i = 0; i < inputValue.length(); i++) {
                char rawChar = inputValue.charAt(i);
                if (rawChar < '0' || rawChar > '9') {
                    countIfChars++;
                }
            }

            if (countIfChars > 3) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 1 && inputValue.length() == 1) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 2 && !inputValue.contains("CM")) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 1 && !inputValue.contains(".")) {
                s.delete(0, s.length());
                s.insert(0, 0 + "");
            } else if (countIfChars == 0 && inputValue.length() != 0) {
                float value = Float.valueOf(inputValue);
                if (!(value >= DSPConstants.MIN_DISTANCE && value <= DSPConstants.MAX_DISTANCE)) {
                    s.delete(0, s.length());
                    s.insert(0, 510 + "");
                }
            } else if (countIfChars == 1 && (inputValue.substring(inputValue.indexOf(".") + 1, inputValue.length())).length() > 3) {
                s.delete(inputValue.indexOf(".") + 4, s.length());
                s.insert(inputValue.indexOf(".") + 1, "");
            } else if (countIfChars == 1 && inputValue.length() >= 2) {
                float value = Float.valueOf(inputValue);
                if (!(value >= DSPConstants.MIN_DISTANCE && value <= DSPConstants.MAX_DISTANCE)) {
                    s.delete(0, s.length());
                    s.insert(0, 510 + "");
                }
            }
            // Converts the checked distance back to a delay and sends it if it changed.
            onChannelDelayDistanceEditableChanged(channel, s);
        }
    }

    @Override
    public BaseFragment.ToolbarViewHolder getToolBarViewHolder() {
        BaseFragment.ToolbarViewHolder viewHolder = new BaseFragment.ToolbarViewHolder();
        viewHolder.titleId = R.string.delay;
        viewHolder.imgViewId = R.drawable.tab_android_time_pink;
        return viewHolder;
    }

    /**
     * The group button toggles group mode; the auto button opens the auto-calculate screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delay_group:
                // Turning group mode on creates a fresh list and highlights the button.
                if (!mIsGroup) {
                    mIsGroup = true;
                    groupChannels = new ArrayList<DSPConstants.CHANNEL_NAME>();
                    mDelayGroupButton.setBackground(mContext.getResources().getDrawable(R.drawable.button_yellow_background));
                } else {
                    // Turning it off drops the list and the highlight; updateUI(FL) then, if not
                    // locked, leaves only FL active since group mode is now off.
                    mIsGroup = false;
                    groupChannels.clear();
                    groupChannels = null;
                    mDelayGroupButton.setBackground(null);
                    mContainer.requestFocus();
                    mContainer.requestFocusFromTouch();
                    updateUI(DSPConstants.CHANNEL_NAME.FL);
                }
                break;
            case R.id.delay_auto:

                // Request code 1002 is matched in onActivityResult to read the measured distances.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setComponent(new ComponentName(getActivity(), AutoCalculateActivity.class.getCanonicalName()));
                startActivityForResult(i, 1002);
                break;
        }
    }

    /**
     * Sets every row's status UI to inactive and returns true to the caller.
     */
    @Override
    public boolean onBackPressed() {
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseLayout view = mCustomiseVolumes.get(i);
            view.setStatusUI(false);
        }
        return true;
    }


    /**
     * Posted 10 ms later so focus moves to the container and the soft keyboard is hidden after the
     * fragment is shown.
     */
    @Override
    public void onShow() {
        if (mActivity != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContainer.requestFocus();
                    mContainer.requestFocusFromTouch();
                    imm.hideSoftInputFromWindow(mContainer.getWindowToken(), 0);
                }
            }, 10);
        }
    }

    /**
     * On hide, clears focus from each row, resets every row to inactive through onBackPressed and
     * parks focus on the container.
     */
    @Override
    public void onHide() {
        if (mActivity != null) {
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                mCustomiseVolumes.get(i).clearFocus();
            }
            onBackPressed();
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects an int array under "distance_arrays", one entry per row in row order; a
                // null array is dropped by the observer.
                int[] result = data.getIntArrayExtra("distance_arrays");
                subscribeAutoCalculateDelayObserver(result);
            } else {
                LogUtil.d(TAG, "user cancel calculate delay.");
            }
        }
    }

    /**
     * Marks the touched channel's row active; other rows are set inactive unless group mode is on,
     * in which case they keep their state.
     */
    @Override
    public void updateUI(DSPConstants.CHANNEL_NAME channel) {

        LogUtil.d(TAG, "channel " + channel + " changed.");
        // mIsLock acts as a gate: only the first call in a 500 ms window changes row states, later
        // calls in that window only move focus to the container.
        if (mIsLock) {
            mIsLock = false;
            for (int i = 0; i < mCustomiseVolumes.size(); i++) {
                BaseLayout view = mCustomiseVolumes.get(i);
                if (view.getTag() == channel) {
                    view.setStatusUI(true);
                } else {
                    if (!mIsGroup) {
                        view.setStatusUI(false);
                    }
                }
            }
            // Reopens the gate 500 ms later on the thread that created the Handler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsLock = true;
                }
            }, 500);
        } else {
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
        }
    }


    /**
     * Selecting the tab reloads all rows from the profile, then moves focus to the container after
     * 10 ms.
     */
    @Override
    public void onFragmentSelectedChange(boolean isSelected) {
        LogUtil.d(TAG, "onFragmentSelectedChange isSelected=" + isSelected);
        if (isSelected) {
            delayInit();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContainer.requestFocus();
                    mContainer.requestFocusFromTouch();
                }
            }, 10);
        }
    }

    /**
     * True means updateUI may change row states; see updateUI for the 500 ms window.
     */
    private boolean mIsLock = true;
    /**
     * Registered in onCreateView; reloads every row when the profile-update action arrives.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("zalronia.venom.action.PROFILE_UPDATE")) {
                delayInit();
            }
        }
    };

    /**
     * Reads the current profile and fills row i from channels[i]: mute state, delay rounded to
     * three decimals and the distance derived from it.
     */
    private void delayInit() {
        LogUtil.d(TAG, "delayInit");

        Profile current = venomFragmentListener.getCurrentProfile();
        int count = mCustomiseVolumes.size();

        for (int i = 0; i < count; i++) {
            BaseLayout baseLayout = mCustomiseVolumes.get(i);
            BigDecimal delay = new BigDecimal(current.channels[i].delay);
            // Distance is computed from the unrounded delay, then rounded to three decimals
            // itself.
            float distance = delay.multiply(DELAY_MS_2_CM_DECIMAL).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();

            baseLayout.setMuteEnable(current.channels[i].mute == MuteStatus.MUTE);
            baseLayout.setDbText(delay.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
            baseLayout.setAngleText(distance);

            LogUtil.d(TAG, "index=" + i
                    + " Mute=" + current.channels[i].mute);
        }
    }

    /**
     * Maps the channel to its profile index and, if the row's delay differs from the profile's,
     * stores it in that profile channel and sends the delay command with no reply; an equal value
     * sends nothing.
     */
    private void subscribeDelayUpdateObserver(DSPConstants.CHANNEL_NAME channel) {
        Integer[] setChannels = getChannelIdByChannelName(channel);
        Profile currentProfile = venomFragmentListener.getCurrentProfile();

        for (int channelId : setChannels) {

            // The row is chosen by the enum ordinal, which matches the profile index only because
            // rows are listed in channel order.
            BaseLayout baseLayout = mCustomiseVolumes.get(channel.ordinal());
            Channel channelInfo = currentProfile.channels[channelId];

            LogUtil.d(TAG, "delay value in config :" + channelInfo);

            // Exact float comparison: any difference, even in the third decimal, triggers a
            // command.
            if (baseLayout.getDbText() == channelInfo.delay) {
                LogUtil.d(TAG, "value not changed, ignore: " + channelId);
            } else {
                channelInfo.delay = baseLayout.getDbText();
                // A null command is skipped, so nothing is sent for it.
                byte[] cmd = commandManager.getDelayCmd(channelId, currentProfile.channels[channelId].delay);
                if (cmd != null) {
                    venomFragmentListener.sendDspCommandNoReply(cmd);
                }
            }
        }
    }

    /**
     * Turns measured distances into delays so every channel lines up with the farthest one: delay
     * = (max distance - own distance) / MS2CM.
     */
    public void subscribeAutoCalculateDelayObserver(int[] distances) {

        Observable.just(distances)
                .filter(new Func1<int[], Boolean>() {
                    @Override
                    public Boolean call(int[] distances) {
                        // A null array is filtered out, so subscribe does nothing for it.
                        return distances != null;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<int[]>() {
                    @Override
                    public void call(int[] distances) {

                        // With distances {120, 150, 90} the max is 150, so the extras are 30, 0
                        // and 60 and the farthest channel gets zero delay; an empty array leaves
                        // the loop below with nothing to do.
                        int max_distance = Integer.MIN_VALUE;
                        for (int ele : distances) {
                            max_distance = max_distance >= ele ? max_distance : ele;
                        }

                        LogUtil.d(TAG, "max distance :" + max_distance);

                        BigDecimal big_max_distance = new BigDecimal(max_distance);
                        for (int j = 0; j < distances.length; j++) {
                            int ele = distances[j];
                            BigDecimal extraDistance = big_max_distance.subtract(new BigDecimal(ele));
                            // The division rounds to three decimals half up, like the ms/cm
                            // conversions elsewhere.
                            BigDecimal delayDecimal = extraDistance.divide(DELAY_MS_2_CM_DECIMAL, 3, BigDecimal.ROUND_HALF_UP);

                            float delayMs = delayDecimal.floatValue();
                            LogUtil.d(TAG, "auto calc :" + j + ", delay is :" + delayMs);
                            // Only the delay text is set here; entry j goes to row j, so the array
                            // must not be longer than the six rows.
                            mCustomiseVolumes.get(j).setDbText(delayMs);
                        }
                    }
                });
    }

    /**
     * Applies a mute toggle: if the profile's mute state differs, it is updated and saved and a
     * gain command is sent; an unchanged state sends nothing.
     */
    private void subscribeChannelMuteChangedObserver(DSPConstants.CHANNEL_NAME channel, boolean isMuted) {
        Integer[] channelIds = getChannelIdByChannelName(channel);
        Profile currentProfile = venomFragmentListener.getCurrentProfile();

        for (int channelId : channelIds) {
            Channel channelInfo = currentProfile.channels[channelId];
            // The row's boolean maps to MUTE when true and UN_MUTE when false.
            MuteStatus mute = isMuted ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
            if (channelInfo.mute == mute) {
                LogUtil.d(TAG, "delay fragment mute status not changed.");
            } else {
                channelInfo.mute = mute;
                currentProfile.channels[channelId] = channelInfo;
                venomFragmentListener.saveCurrentProfile(currentProfile);

                // Mute travels in the gain command together with the channel's current gain and
                // phase, so those two values are resent unchanged.
                byte[] cmd = commandManager.getGainCmd(
                        channelId,
                        channelInfo.gain,
                        channelInfo.mute,
                        channelInfo.phase);

                if (cmd != null) {
                    venomFragmentListener.sendDspCommandNoReply(cmd);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view goes away, pairing the registration made in onCreateView.
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroyView();
    }
}
