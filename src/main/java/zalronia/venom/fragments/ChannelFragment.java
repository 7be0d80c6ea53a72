/*
 * Shows six channel controls (FL, FR, RL, RR, SUBL, SUBR) and keeps them in step with the current
 * Profile's channel array. Each control is a BaseLayout with plus and minus buttons, a dB text
 * field, a phase button and a mute switch. User edits reach channelGainUpdate, which reads the
 * view's gain, mute and phase, writes them into the profile, saves it and sends a gain command
 * only when something differs. Group mode copies one channel's gain to every channel touched while
 * grouping is on. The volatile flags stop the text watchers from acting on text the code sets
 * itself.
 */
package zalronia.venom.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.R;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DSPConstants.CHANNEL_NAME;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Phase;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.view.listener.UpdateUIListener;
import zalronia.venom.view.widget.BaseLayout;
import zalronia.venom.view.widget.BaseLayout.OnChannelMuteStatusChangedListener;

public class ChannelFragment extends BaseFragment implements OnClickListener, UpdateUIListener {

    private static final String TAG = "ChannelFragment";

    /**
     * Filled in onCreateView in the order FL, FR, RL, RR, SUBL, SUBR; other methods look up a
     * channel's view with CHANNEL_NAME.ordinal() and pair entry i with profile.channels[i], so
     * they rely on this order.
     */
    private ArrayList<BaseLayout> mCustomiseVolumes = new ArrayList<>();
    private TextView mChannelGroupBtn;
    private TextView mChannelRestBtn;
    private BaseLayout mFLVolumeLeft;
    private BaseLayout mFRVolumeRight;
    private BaseLayout mRLVolumeLeft;
    private BaseLayout mRRVolumeRight;
    private BaseLayout mSubVolumeBottomL;
    private BaseLayout mSubVolumeBottomR;
    private RelativeLayout mContainer;

    /**
     * True while group mode is on; groupChannels is non-null only in that state, because onClick
     * creates and discards the two together.
     */
    private boolean mIsGroup = false;
    /**
     * Set around setDbText calls made by the code itself, so the ChannelGainTextWatcher instances
     * return before storing or sending anything.
     */
    private volatile boolean isModifiedBySystem = false;
    /**
     * Set when a plus or minus step starts and cleared in that stream's completion action, so the
     * watchers ignore the text written by the step.
     */
    private volatile boolean isModifiedByPlusOrMinusButton = false;
    /**
     * True while restChannel writes the profile and views itself; channelGainUpdate returns at
     * once while it is set.
     */
    private volatile boolean isRest = false;

    /**
     * Outside group mode this is null; in group mode it collects each channel that was edited or
     * stepped, with no duplicates.
     */
    private ArrayList<CHANNEL_NAME> groupChannels = null;
    /**
     * Passing an error action to subscribe keeps a failing stream from throwing; any error is
     * dropped.
     */
    private Action1<Throwable> channelErrorAction = new Action1<Throwable>() {

        @Override
        public void call(Throwable throwable) {
            //do nothing
        }
    };

    /**
     * channelGainUpdate reads the mute state back from the view, so the muteEnable argument is
     * only logged.
     */
    private OnChannelMuteStatusChangedListener muteStatusChangedListener =
            new OnChannelMuteStatusChangedListener() {

                @Override
                public void onChannelMuteStatusChanged(CHANNEL_NAME channel, boolean muteEnable) {
                    LogUtil.d(TAG, "channel :" + channel + ", muteStatus change to :" + muteEnable);
                    channelGainUpdate(channel);
                }
            };

    /**
     * The clicked view's tag is a CHANNEL_NAME; focus moves to the container before the view's
     * angle text is read back in channelGainUpdate.
     */
    private OnClickListener mOnAngleChangedListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
            LogUtil.d(TAG, "channel2 :" + (CHANNEL_NAME) v.getTag());
            channelGainUpdate((CHANNEL_NAME) v.getTag());
        }
    };

    /**
     * The button's tag is its BaseLayout, whose own tag is the CHANNEL_NAME; after stepping the
     * gain, updateUI expands that channel.
     */
    private OnClickListener mPluseBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            BaseLayout layout = (BaseLayout) v.getTag();
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
            plusOrMinusChannelGainByStep((CHANNEL_NAME) layout.getTag(), true);
            updateUI((CHANNEL_NAME) layout.getTag());
        }
    };

    private OnClickListener mMinusBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            BaseLayout layout = (BaseLayout) v.getTag();
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
            plusOrMinusChannelGainByStep((CHANNEL_NAME) layout.getTag(), false);
            updateUI((CHANNEL_NAME) layout.getTag());
        }
    };

    /**
     * True when updateUI may act; each accepted call clears it for 500 ms.
     */
    private boolean mIsLock = true;

    /**
     * One watcher per channel; it checks typed dB text and then forwards it either to the group
     * copy or to channelGainUpdate for its own channel.
     */
    private class ChannelGainTextWatcher implements TextWatcher {

        private CHANNEL_NAME channel;

        public ChannelGainTextWatcher(CHANNEL_NAME channel) {
            this.channel = channel;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //limit input text
            String input = s.toString();
            // Counts letters (strictly between 'a' and 'z' or 'A' and 'Z'), degree signs and dots;
            // the branches below choose an action from this count and the text length.
            int markerCount = 0;
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if ((c > 'a' && c < 'z') || (c > 'A' && c < 'Z')
                        || (c == '°') || (c == '.')) {
                    //count non-digit characters
                    markerCount++;
                }
            }

            // Text with more than three markers is replaced by "0".
            if (markerCount > 3) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (markerCount == 1 && input.length() == 1) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (markerCount == 2 && !input.contains("dB")) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (markerCount == 1 && !input.contains(".")) {
                s.delete(0, s.length());
                s.insert(0, "0");
            } else if (markerCount == 0 && input.length() != 0) {
                float gainNum;
                try {
                    gainNum = Float.valueOf(input);
                } catch (Exception e) {
                    gainNum = 0f;
                }
                if (!(gainNum >= DSPConstants.MIN_GAIN && gainNum <= DSPConstants.MAX_GAIN)) {
                    s.delete(0, s.length());
                    s.insert(0, "0");
                }
            } else if (markerCount == 1
                    && input.substring(input.indexOf(".") + 1,
                    input.length()).length() > 2) {
                s.delete(input.indexOf(".") + 3, s.length());
                s.insert(input.indexOf(".") + 1, "");
            } else if (markerCount == 1 && input.length() >= 2) {
                //limit value between 0 and -52
                float gainNum;
                try {
                    gainNum = Float.valueOf(input);
                } catch (Exception e) {
                    gainNum = 0f;
                }
                if (!(gainNum >= DSPConstants.MIN_GAIN && gainNum <= DSPConstants.MAX_GAIN)) {
                    s.delete(0, s.length());
                    s.insert(0, "0");
                }
            }

            // The checks above also run on text set by the code; only the forwarding below is
            // skipped.
            if (isModifiedBySystem || isModifiedByPlusOrMinusButton) {
                LogUtil.d(TAG, "gain text update by system, no need handle this :" + s.toString()
                        + ", isModified by system ?"
                        + isModifiedBySystem + "isModified by plus button ? " +
                        isModifiedByPlusOrMinusButton);
                return;
            }

            LogUtil.d(TAG, "gain text update by system, mIsGroup=" + mIsGroup + ",channel=" +
                    channel);

            if (mIsGroup) {
                // mark update channel
                updateChannelGainTextChangedGroup(channel, s);
            } else {
                channelGainUpdate(channel);
            }
        }
    }

    /**
     * Reloads every control from the current profile whenever a PROFILE_UPDATE broadcast arrives.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("zalronia.venom.action.PROFILE_UPDATE")) {
                initProfile();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        // Clearing first keeps the list at exactly six entries when the view is inflated again.
        mCustomiseVolumes.clear();
        mChannelGroupBtn = (TextView) rootView.findViewById(R.id.channel_group);
        mChannelGroupBtn.setOnClickListener(this);
        mChannelRestBtn = (TextView) rootView.findViewById(R.id.channel_rest);
        mChannelRestBtn.setOnClickListener(this);
        // Each channel gets the same wiring; the tag set here is how every listener and the
        // ordinal lookups identify the channel.
        mFLVolumeLeft = (BaseLayout) rootView.findViewById(R.id.left_view_1);
        mCustomiseVolumes.add(mFLVolumeLeft);
        mFLVolumeLeft.setTag(CHANNEL_NAME.FL);
        mFLVolumeLeft.setUpdateUIListener(this);
        mFLVolumeLeft.setPlusBtnClick(mPluseBtnClickListener);
        mFLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mFLVolumeLeft.setAngleToButton(mOnAngleChangedListener);
        // Numeric keyboard with a sign, so negative gains can be typed.
        mFLVolumeLeft.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mFLVolumeLeft.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.FL));
        mFLVolumeLeft.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mFRVolumeRight = (BaseLayout) rootView.findViewById(R.id.right_view_1);
        mCustomiseVolumes.add(mFRVolumeRight);
        mFRVolumeRight.setTag(CHANNEL_NAME.FR);
        mFRVolumeRight.setUpdateUIListener(this);
        mFRVolumeRight.setPlusBtnClick(mPluseBtnClickListener);
        mFRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mFRVolumeRight.setAngleToButton(mOnAngleChangedListener);
        mFRVolumeRight.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mFRVolumeRight.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.FR));
        mFRVolumeRight.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mRLVolumeLeft = (BaseLayout) rootView.findViewById(R.id.left_view_2);
        mCustomiseVolumes.add(mRLVolumeLeft);
        mRLVolumeLeft.setTag(CHANNEL_NAME.RL);
        mRLVolumeLeft.setUpdateUIListener(this);
        mRLVolumeLeft.setPlusBtnClick(mPluseBtnClickListener);
        mRLVolumeLeft.setMinusBtnClick(mMinusBtnClickListener);
        mRLVolumeLeft.setAngleToButton(mOnAngleChangedListener);
        mRLVolumeLeft.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mRLVolumeLeft.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.RL));
        mRLVolumeLeft.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mRRVolumeRight = (BaseLayout) rootView.findViewById(R.id.right_view_2);
        mCustomiseVolumes.add(mRRVolumeRight);
        mRRVolumeRight.setTag(CHANNEL_NAME.RR);
        mRRVolumeRight.setUpdateUIListener(this);
        mRRVolumeRight.setPlusBtnClick(mPluseBtnClickListener);
        mRRVolumeRight.setMinusBtnClick(mMinusBtnClickListener);
        mRRVolumeRight.setAngleToButton(mOnAngleChangedListener);
        mRRVolumeRight.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mRRVolumeRight.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.RR));
        mRRVolumeRight.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mSubVolumeBottomL = (BaseLayout) rootView.findViewById(R.id.left_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomL);
        mSubVolumeBottomL.setTag(CHANNEL_NAME.SUBL);
        mSubVolumeBottomL.setUpdateUIListener(this);
        mSubVolumeBottomL.setPlusBtnClick(mPluseBtnClickListener);
        mSubVolumeBottomL.setMinusBtnClick(mMinusBtnClickListener);
        mSubVolumeBottomL.setAngleToButton(mOnAngleChangedListener);
        mSubVolumeBottomL.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mSubVolumeBottomL.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.SUBL));
        mSubVolumeBottomL.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mSubVolumeBottomR = (BaseLayout) rootView.findViewById(R.id.right_view_3);
        mCustomiseVolumes.add(mSubVolumeBottomR);
        mSubVolumeBottomR.setTag(CHANNEL_NAME.SUBR);
        mSubVolumeBottomR.setUpdateUIListener(this);
        mSubVolumeBottomR.setPlusBtnClick(mPluseBtnClickListener);
        mSubVolumeBottomR.setMinusBtnClick(mMinusBtnClickListener);
        mSubVolumeBottomR.setAngleToButton(mOnAngleChangedListener);
        mSubVolumeBottomR.setDbInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        mSubVolumeBottomR.setDbTextChangeListener(new ChannelGainTextWatcher(CHANNEL_NAME.SUBR));
        mSubVolumeBottomR.setChannelMuteStatusChangedListener(muteStatusChangedListener);

        mContainer = (RelativeLayout) rootView.findViewById(R.id.container);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalronia.venom.action.PROFILE_UPDATE");
        // Paired with unregisterReceiver in onDestroyView.
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);
        // Runs after all six views are in mCustomiseVolumes, because initProfile walks that list.
        initProfile();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moving focus to the container keeps the dB fields from holding focus when the page comes
        // back.
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder holder = new ToolbarViewHolder();
        holder.titleId = R.string.channel;
        holder.imgViewId = R.drawable.tab_graphic_eq_pink;
        return holder;
    }

    @Override
    public boolean onBackPressed() {
        //cancel all expand view list
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseLayout view = mCustomiseVolumes.get(i);
            view.setStatusUI(false);
        }
        return true;
    }

    @Override
    public void onShow() {
        // The 10 ms delay lets the page settle before focus moves to the container and the soft
        // keyboard is hidden through imm.
        if (mActivity == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mContainer.requestFocus();
                mContainer.requestFocusFromTouch();
                imm.hideSoftInputFromWindow(mContainer.getWindowToken(), 0);
            }
        }, 10);
    }

    @Override
    public void onHide() {
        if (mActivity == null) {
            return;
        }
        //clear focus
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseLayout view = mCustomiseVolumes.get(i);
            view.clearFocus();
        }

        onBackPressed();

        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Entering group mode starts an empty group; leaving it drops the group and calls
            // updateUI(FL), which, now outside group mode, expands FL and collapses the rest if
            // the lock allows.
            case R.id.channel_group:
                if (!mIsGroup) {
                    mIsGroup = true;
                    groupChannels = new ArrayList<>();
                    mChannelGroupBtn.setBackground(mContext.getResources().getDrawable(R
                            .drawable.button_yellow_background));
                } else {
                    mIsGroup = false;
                    groupChannels.clear();
                    groupChannels = null;
                    mChannelGroupBtn.setBackground(null);

                    mContainer.requestFocus();
                    mContainer.requestFocusFromTouch();

                    updateUI(CHANNEL_NAME.FL);
                }
                break;
            case R.id.channel_rest:
                restChannel();
                break;
        }
    }

    @Override
    public void updateUI(CHANNEL_NAME channel) {
        // Accepted calls expand the given channel; outside group mode every other channel is
        // collapsed, while in group mode the others keep their state.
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

            // ignore further updates for a short while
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

    @Override
    public void onFragmentSelectedChange(boolean isSelected) {
        LogUtil.d(TAG, "onFragmentSelectedChange isSelected=" + isSelected);
        if (isSelected) {
            initProfile();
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
     * Adds the edited channel to the group, copies its dB value to every grouped view, then stores
     * and sends each grouped channel. Example: group holds FL and the user types -10 in FR, so the
     * group becomes [FL, FR], both show -10, and up to two commands go out.
     */
    private void updateChannelGainTextChangedGroup(CHANNEL_NAME channel, Editable s) {
        if (!groupChannels.contains(channel)) {
            groupChannels.add(channel);
        }

        int updateChannelCount = groupChannels.size();
        LogUtil.d(TAG, "current group size :" + updateChannelCount);

        if (updateChannelCount <= 0) {
            return;
        }

        // The copies below would otherwise fire each grouped watcher and start this method again.
        isModifiedBySystem = true;

        float dbText = mCustomiseVolumes.get(channel.ordinal()).getDbText();
        BaseLayout vol;
        int size = mCustomiseVolumes.size();
        for (int i = 0; i < size; i++) {
            vol = mCustomiseVolumes.get(i);
            if (groupChannels.contains(vol.getTag())) {
                vol.setDbText(dbText);
            }
        }

        isModifiedBySystem = false;

        // Observable.from with no scheduler runs channelGainUpdate for each grouped channel on the
        // calling thread before subscribe returns.
        Observable.from(groupChannels).subscribe(new Action1<CHANNEL_NAME>() {

            @Override
            public void call(CHANNEL_NAME result) {
                channelGainUpdate(result);
            }
        }, channelErrorAction);
    }

    /**
     * Steps the gain by 0.5 dB for this channel, or for the whole group in group mode. Views
     * change on the main thread, then profile updates and commands run on a new thread. The flag
     * set first stays on until the stream completes.
     */
    private void plusOrMinusChannelGainByStep(final CHANNEL_NAME channel, final boolean isPlus) {

        isModifiedByPlusOrMinusButton = true;

        CHANNEL_NAME[] channelsNeedApply;

        if (mIsGroup) {
            if (!groupChannels.contains(channel)) {
                groupChannels.add(channel);
            }

            // toArray fills the array sized to the group, so every grouped channel is stepped
            // once.
            channelsNeedApply = new CHANNEL_NAME[groupChannels.size()];
            channelsNeedApply = groupChannels.toArray(channelsNeedApply);
        } else {
            channelsNeedApply = new CHANNEL_NAME[]{channel};
        }

        Observable.from(channelsNeedApply).observeOn(AndroidSchedulers.mainThread()).map(new
                Func1<CHANNEL_NAME, BaseLayout>() {

                    @Override
                    public BaseLayout call(CHANNEL_NAME channelName) {
                        BaseLayout baseLayout = mCustomiseVolumes.get(channelName.ordinal());
                        float oldGain = baseLayout.getDbText();

                        // The step is made only while the gain is below MAX_GAIN or above
                        // MIN_GAIN; e.g. -3.0 with plus becomes -2.5, and a gain already at a
                        // bound is written back unchanged.
                        if (isPlus && oldGain < DSPConstants.MAX_GAIN) {
                            oldGain = oldGain + 0.5f;
                        } else if (!isPlus && oldGain > DSPConstants.MIN_GAIN) {
                            oldGain = oldGain - 0.5f;
                        }
                        // Rounds the float's exact binary value to three decimals, half up, before
                        // showing it; -2.5 stays -2.5.
                        oldGain = new BigDecimal(oldGain).setScale(3, BigDecimal.ROUND_HALF_UP)
                                .floatValue();

                        baseLayout.setDbText(oldGain);
                        return baseLayout;
                    }
                }).observeOn(Schedulers.newThread()).subscribe(new
                Action1<BaseLayout>() {

                    @Override
                    public void call(BaseLayout baseLayout) {
                        // Runs on a new thread per emitted layout; channelGainUpdate compares with
                        // the profile and sends only on change.
                        channelGainUpdate((CHANNEL_NAME) baseLayout.getTag());
                    }
                }, channelErrorAction, new Action0() {

                    @Override
                    public void call() {
                        isModifiedByPlusOrMinusButton = false;
                        LogUtil.d(TAG, "modify by plus or minus button end.");
                    }
                });

    }

    /**
     * Resets each channel to -5 dB, negative phase (shown as 180°) and unmuted. It updates the
     * views and sends one command per channel. The Channel objects of the current profile are
     * changed in place, and no saveCurrentProfile call is made here.
     */
    private void restChannel() {
        LogUtil.d(TAG, "rest channel.");
        Profile profile = venomFragmentListener.getCurrentProfile();

        // setDbText and setMuteEnable below can fire the watchers and mute listener, and
        // isModifiedBySystem is not set, so this flag is what makes their channelGainUpdate calls
        // return early.
        isRest = true;

        int channelSize = mCustomiseVolumes.size();

        for (int i = 0; i < profile.channels.length; i++) {

            // The loop covers the smaller of the profile's channel count and the six views.
            if (i >= channelSize) {
                break;
            }

            Channel channel = profile.channels[i];
            channel.gain = -5.0f;
            channel.phase = Phase.NEGATIVE_PHASE;
            channel.mute = MuteStatus.UN_MUTE;

            BaseLayout layout = mCustomiseVolumes.get(i);
            layout.setDbText(channel.gain);
            layout.setAngleText(channel.phase == Phase.POSITIVE_PHASE ? 0.0f : 180.0f);
            layout.setMuteEnable(channel.mute == MuteStatus.MUTE);


            byte[] cmd = commandManager.getGainCmd(i, channel.gain, channel.mute, channel.phase);
            if (null != cmd) {
                venomFragmentListener.sendDspCommandNoReply(cmd);
            }
        }

        isRest = false;
    }

    /**
     * Maps a channel name to its profile and command index, FL to 0 through SUBR to 5, as a
     * one-element array; any other name gives null.
     */
    private Integer[] getChannelIdByChannelName(CHANNEL_NAME name) {
        switch (name) {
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
            default:
                return null;
        }
    }

    /**
     * Indexes profile.channels by the same i as the views, so the profile needs at least six
     * channels; a phase of POSITIVE_PHASE shows 0°, anything else 180°.
     */
    private void initProfile() {
        LogUtil.d(TAG, "initProfile");
        Profile profile = venomFragmentListener.getCurrentProfile();
        // The dB watchers return early while the views show the profile, so showing it neither
        // stores nor sends anything.
        isModifiedBySystem = true;
        for (int i = 0; i < mCustomiseVolumes.size(); i++) {
            BaseLayout custom = mCustomiseVolumes.get(i);
            custom.setMuteEnable(profile.channels[i].mute == MuteStatus.MUTE);
            custom.setDbText(profile.channels[i].gain);
            custom.setAngleText(
                    profile.channels[i].phase == Phase.POSITIVE_PHASE ? 0.0f : 180.0f);
            LogUtil.d(TAG, "index=" + i + " Mute=" + profile.channels[i].mute +
                    ",Phase=" + profile.channels[i].phase);
        }
        isModifiedBySystem = false;
    }

    /**
     * Reads gain, mute and phase from the channel's view, and saves and sends them only when any
     * differs from the stored Channel. Example: FR shows -3.5, muted, 180° while the profile holds
     * -3.0, unmuted, NEGATIVE_PHASE; gain and mute differ, so the profile is saved and
     * getGainCmd(1, -3.5, MUTE, NEGATIVE_PHASE) is sent.
     */
    private void channelGainUpdate(CHANNEL_NAME channelToUpdate) {
        LogUtil.d(TAG, "channel changed :" + channelToUpdate);

        if (isRest) {
            return;
        }

        Integer[] channelsNeedApply = getChannelIdByChannelName(channelToUpdate);

        Profile profile = venomFragmentListener.getCurrentProfile();

        // The array always holds one index for the six named channels, so this loop runs once.
        for (int channel : channelsNeedApply) {
            LogUtil.d(TAG, "channel :" + channel);
            BaseLayout layout = mCustomiseVolumes.get(channelToUpdate.ordinal());
            Channel channelInfo = profile.channels[channel];

            float gain = layout.getDbText();

            MuteStatus mute = layout.isMuteEnable() ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
            // An angle other than exactly 0 or 180 leaves phase null, and that null is what gets
            // compared and stored.
            Phase phase = null;
            float angle = layout.getAngleText();
            if (angle == 0.0f) {
                phase = Phase.POSITIVE_PHASE;
            } else if (angle == 180.0f) {
                phase = Phase.NEGATIVE_PHASE;
            }

            LogUtil.d(TAG, "old gain :" + channelInfo.gain +
                    ", new gain :" + gain +
                    ", old mute :" + channelInfo.mute +
                    ", new mute :" + mute +
                    ", old phase :" + channelInfo.phase +
                    ", new phase :" + phase);

            if (channelInfo.gain != gain || channelInfo.mute != mute || channelInfo.phase !=
                    phase) {
                channelInfo.gain = gain;
                channelInfo.mute = mute;

                channelInfo.phase = phase;

                // Puts the same Channel object back into the array; the fields were already
                // changed above.
                profile.channels[channel] = channelInfo;

                venomFragmentListener.saveCurrentProfile(profile);

                byte[] cmd = commandManager.getGainCmd(channel, channelInfo.gain, channelInfo
                        .mute, channelInfo.phase);
                // A null command from getGainCmd means nothing is sent, though the profile has
                // already been saved.
                if (null != cmd) {
                    venomFragmentListener.sendDspCommandNoReply(cmd);
                }
            } else {
                LogUtil.d(TAG, "channel not changed, ignore.");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters the receiver before the base class tears down the view.
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroyView();
    }

}
