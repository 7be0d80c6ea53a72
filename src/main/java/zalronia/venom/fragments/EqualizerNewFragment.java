/*
 * Drives a seven-band equalizer screen with high-pass and low-pass controls for one pair of DSP
 * channels at a time; a tab picks the pair (front 0/1, back 2/3, rear 4/5). soundFieldChanged
 * loads the pair's first channel from the current Profile into the widgets. Each widget listener
 * then writes the new value into both channels of the pair, recomputes the response curve on a
 * computation thread, and sends DSP commands built by commandManager through
 * venomFragmentListener. Band commands are sent on RxJava's io scheduler, while HP/LP commands
 * queue on EqualizerFragment's shared HP_LP_SENDER. A copy dialog mirrors bands and crossover
 * settings between channel 0 and channels 2/3 in either direction, and a profile-update broadcast
 * reloads the widgets.
 */
package zalronia.venom.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.R;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.EqualizerManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.view.listener.OnSeekViewChangeListener;
import zalronia.venom.view.widget.EqualizerView;
import zalronia.venom.view.widget.SeekView;

public class EqualizerNewFragment extends BaseFragment {

    /**
     * Uses EqualizerFragment's class name, so this screen's log lines share that fragment's tag.
     */
    private static final String TAG = EqualizerFragment.class.getSimpleName();
    /**
     * Tab positions of the sound-field tabs; getCurrentChannel maps positions 0, 1 and 2 to
     * channel pairs 0/1, 2/3 and 4/5.
     */
    private static final int REAR_SOUND_FILED = 2;
    private static final int BACK_SOUND_FIELD = 1;
    private static final int FRONT_SOUND_FIELD = 0;

    /**
     * Static, so the last selected tab is shared by every instance; onCreateView overwrites it
     * from the tab layout before the first load.
     */
    private static int soundFieldIndex = 0;
    /**
     * Last slope shown on the HP and LP widgets, with 0 meaning bypassed; onHpfLpfSlopeChanged
     * compares against these to drop repeats, and soundFieldChanged reloads them from the
     * crossover.
     */
    private int currHpSlope = 0;
    private int currLpSlope = 0;
    private EqualizerManager equalizerManager = new EqualizerManager();

    private LinearLayout mContainer;
    private ScrollView mScrollView;
    private LinearLayout mFrequencySeekViewGroupContainer;
    private SeekView mHPOffBtn;
    private SeekView mLPOffBtn;

    private EqualizerView mEqualizerView;

    private TabLayout mTableLayout;

    private AppCompatButton mParamCopyButton;
    private AppCompatButton mParamRestButton;

    /**
     * Threshold for the step-down in onHpfLpfFreqChanged: a drop from above this frequency to
     * below it is sent in two steps, the first to this value.
     */
    private static float HP_LP_FREQ_MEDIUM = 500.0f;

    private SeekView[] frequencySeekViews;

    /**
     * Band order: position i in this list is EQ band i, so indexOf(view id) gives the eqArray
     * index, and the DSP band number is that index plus 1.
     */
    private static final ArrayList<Integer> frequencySeekViewIdsList = new ArrayList<Integer>();

    static {
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_0);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_1);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_2);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_3);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_4);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_5);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_6);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_equalizer_new, container, false);

        mContainer = (LinearLayout) root.findViewById(R.id.container);
        mScrollView = (ScrollView) root.findViewById(R.id.scroll_view);
        mFrequencySeekViewGroupContainer = (LinearLayout) root.findViewById(R.id.seek_bar_group);
        mHPOffBtn = (SeekView) root.findViewById(R.id.hp_off);
        mLPOffBtn = (SeekView) root.findViewById(R.id.lp_off);

        // Also requests a first curve. Its result reaches mEqualizerView only after onCreateView
        // returns, because the curve is computed on a computation thread and delivered by a
        // main-thread post; mEqualizerView is assigned by then.
        initFrequencySeekView(mFrequencySeekViewGroupContainer);

        mTableLayout = (TabLayout) root.findViewById(R.id.tab_layout_pr);
        mTableLayout.setOnTabSelectedListener(tabSelectedListener);

        mParamCopyButton = (AppCompatButton) root.findViewById(R.id.fragment_equalize_button_param_copy);
        mParamRestButton = (AppCompatButton) root.findViewById(R.id.fragment_equalize_button_param_reset);

        mEqualizerView = (EqualizerView) root.findViewById(R.id.equalizer_view);

        // Reads the tab's current selection into the static index before loading, so a position
        // left by another instance is not used.
        soundFieldIndex = mTableLayout.getSelectedTabPosition();
        soundFieldChanged();

        bindViews();

        // Paired with unregisterReceiver in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalronia.venom.action.PROFILE_UPDATE");
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Moves focus to the container, away from any child view that held it.
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    private void initFrequencySeekView(LinearLayout container) {
        // Looks up the seven band views by the ids in frequencySeekViewIdsList, so array position
        // and list position name the same band. All seven share one listener, which tells the
        // bands apart by view id.
        final int frequencySeekViewCount = frequencySeekViewIdsList.size();
        frequencySeekViews = new SeekView[frequencySeekViewCount];
        for (int i = 0; i < frequencySeekViewCount; i ++) {
            frequencySeekViews[i] = (SeekView) container.findViewById(frequencySeekViewIdsList.get(i));
            frequencySeekViews[i].setOnSeekViewChangeListener(channelFrequencySeekViewChangeListener);
        }
        // Both crossover widgets share one listener, which switches on the widget id (hp_off or
        // lp_off).
        mHPOffBtn.setHpLpChangedListener(hpfLpfChangedListener);
        mLPOffBtn.setHpLpChangedListener(hpfLpfChangedListener);
        subscribeEqualizerCurveObserver();
    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder titleResIdHolder = new ToolbarViewHolder();
        // Toolbar shows the crossover title with the equalizer tab icon.
        titleResIdHolder.titleId = R.string.crossover;
        titleResIdHolder.imgViewId = R.drawable.tab_equalizer_pink;
        return titleResIdHolder;
    }

    @Override
    public void onShow() {
        // Returns to the top each time the page is shown; the focus work below runs only while
        // attached to an activity.
        mScrollView.scrollTo(0, 0);

        if (mActivity == null)
            return;

        // Moves focus to the container and hides the soft keyboard 10 ms later rather than at
        // once.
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
        // Resets scroll on hide as well, so the page reopens at the top.
        mScrollView.scrollTo(0, 0);


        if (mActivity == null)
            return;

        // Clears focus from whatever view in the window holds it, then parks focus on the
        // container.
        if (mActivity.getWindow().getDecorView().findFocus() != null)
            mActivity.getWindow().getDecorView().findFocus().clearFocus();
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    private void bindViews() {
        // Clicks are handled on the main thread; an error goes to errorAcion, which discards it.
        RxView.clicks(mParamCopyButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        showParameterCopyDialog();
                    }
                }, errorAcion);

        RxView.clicks(mParamRestButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // The band count of 7 matches the size of frequencySeekViewIdsList. The
                        // widgets are reset to gain 0 and Q 5.8; gain reaches the profile and DSP
                        // through onSeekBarChanged, Q through the seek view's bottom field.
                        for (int i = 0; i < DSPConstants.EQ_BAND_NUM; i++) {
                            SeekView seekView = frequencySeekViews[i];
                            seekView.setEqGain(0);
                            seekView.setEqQFactor(DSPConstants.EQ_SLIDER_QFACTO);
                            channelFrequencySeekViewChangeListener.onSeekBarChanged(seekView, 0);
                        }
                    }
                });
    }

    private void showParameterCopyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] items = {
                getString(R.string.dialog_equalizer_parameter_copy_item_reverse),
                getString(R.string.dialog_equalizer_parameter_copy_item_confirm),
                getString(R.string.dialog_equalizer_parameter_copy_item_cancel)
        };
        builder.setTitle(R.string.dialog_equalizer_parameter_copy_title);
        builder.setMessage(R.string.dialog_equalizer_parameter_copy_summary);
        // Confirm copies channel 0's settings to channels 2 and 3 (direction 1). Reverse copies
        // channel 2's settings to channels 0 and 1 (direction -1). Cancel only dismisses.
        builder.setPositiveButton(R.string.dialog_equalizer_parameter_copy_item_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeCopyEqualizerParameterObserver(1);
            }
        });
        builder.setNeutralButton(R.string.dialog_equalizer_parameter_copy_item_reverse, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                subscribeCopyEqualizerParameterObserver(-1);


            }
        });
        builder.setNegativeButton(R.string.dialog_equalizer_parameter_copy_item_cancel, null);
        builder.create().show();
    }

    //  ---------------------------------------  Listeners Start -----------------------------------------------------------

    @Override
    public void onFragmentSelectedChange(boolean show) {
        // Reloads only when the page becomes visible, so profile changes made elsewhere show up.
        if (show)
            soundFieldChanged();
    }

    private void soundFieldChanged() {
        LogUtil.d(TAG, "soundFieldChanged current sound field position :" + soundFieldIndex);
        // Only the pair's first channel is read into the widgets; the listeners keep the second
        // channel equal by writing to both.
        Profile currProfile = venomFragmentListener.getCurrentProfile();
        final int channelTo = getCurrentChannel()[0];
        LogUtil.d(TAG, "soundFieldChanged channel to :" + channelTo);

        Crossover crossover = currProfile.channels[channelTo].crossover;
        LogUtil.d(TAG, crossover.toString());
        // A widget slope of 0 means bypassed: while bypass is nonzero, the stored slope is ignored
        // and 0 is shown. For example, HP bypass 0f with slope 24f shows 24, while bypass 1f shows
        // 0 whatever the slope.
        currHpSlope = 0;
        currLpSlope = 0;

        if (crossover.getHPBypass() == 0f)
            currHpSlope = (int) crossover.getHPSlope();
        if (crossover.getLPBypass() == 0f)
            currLpSlope = (int) crossover.getLPSlope();

        mHPOffBtn.setHPfLPfFreq(crossover.getHPFs());
        mHPOffBtn.setHPfLPfSlope(currHpSlope);

        mLPOffBtn.setHPfLPfFreq(crossover.getLPFs());
        mLPOffBtn.setHPfLPfSlope(currLpSlope);

        //update eq
        for (int i = 0; i < frequencySeekViews.length; i++) {
            Eq eq = currProfile.channels[channelTo].eqArray[i];
            frequencySeekViews[i].setEqFreq(eq.freq);
            frequencySeekViews[i].setEqGain(eq.eqGain);
            frequencySeekViews[i].setEqQFactor(eq.eqFactor);
        }

        // Redraws the curve for the newly loaded pair.
        subscribeEqualizerCurveObserver();

    }

    private void subscribeEqualizerCurveObserver() {
        // Computes the curve for the pair's first channel. countAxisXY runs on a computation
        // thread with the current profile, passing false and 512, and the
        // xAxisCurrent/yAxisCurrent arrays of the returned profile are handed to EqualizerView on
        // the main thread. Channel -1, from an unknown tab position, is filtered out, so nothing
        // is computed. Every edit starts a new, independent request.
        final int[] currentChs = getCurrentChannel();
        LogUtil.d(TAG, "subscribeEqualizerCurveObserver :" + currentChs[0]);
        Observable.just(currentChs[0])
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        if (integer == -1)
                            return false;
                        return true;
                    }
                })
                .flatMap(new Func1<Integer, Observable<Profile>>() {
                    @Override
                    public Observable<Profile> call(Integer integer) {
                        Profile currentProfile = venomFragmentListener.getCurrentProfile();
                        LogUtil.d(TAG, "subscribeEqualizerCurveObserver call equalizerManager.countAxisXY");
                        return Observable.just(equalizerManager.countAxisXY(integer, false, 512, currentProfile));
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        LogUtil.d(TAG, "xAxis:" + Arrays.toString(profile.xAxisCurrent));
                        LogUtil.d(TAG, "yAxis:" + Arrays.toString(profile.yAxisCurrent));
                        mEqualizerView.setCurveData(profile.xAxisCurrent, profile.yAxisCurrent);
                    }
                }, errorAcion);
    }

    /**
     * All three callbacks follow one pattern: find the band from the view id, compare with the
     * first channel's stored value, and only on a change write the value into both channels of the
     * pair, redraw the curve and send the band to the DSP. Top is frequency, the seek bar is gain,
     * and bottom is the Q factor.
     */
    private OnSeekViewChangeListener channelFrequencySeekViewChangeListener = new OnSeekViewChangeListener() {
        @Override
        public void onTopValueChanged(View view, float value) {
            int index = frequencySeekViewIdsList.indexOf(view.getId());
            Eq eqTo = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[0]].eqArray[index];
            Eq eqToAddition = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[1]].eqArray[index];
            // Equal values are skipped, so setting a widget to its current value sends nothing.
            // For example, the reset button on a band already at gain 0 sends no gain command.
            if (eqTo.freq != value) {
                eqTo.setFreq(value);
                eqToAddition.setFreq(value);
                subscribeEqualizerCurveObserver();
                // Passes the first channel's Eq; its values, now equal to the second channel's,
                // are sent to both channels.
                subscribeDspEqUpdateObserver(index,eqTo);
            }

        }

        @Override
        public void onSeekBarChanged(View view, float value) {
            int index = frequencySeekViewIdsList.indexOf(view.getId());
            Eq eqTo = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[0]].eqArray[index];
            Eq eqToAddition = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[1]].eqArray[index];
            if (eqTo.eqGain != value) {
                eqTo.setEqGain(value);
                eqToAddition.setEqGain(value);
                subscribeEqualizerCurveObserver();
                subscribeDspEqUpdateObserver(index,eqTo);
            }
        }

        @Override
        public void onBottomChanged(View view, float value) {
            int index = frequencySeekViewIdsList.indexOf(view.getId());
            Eq eqTo = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[0]].eqArray[index];
            Eq eqToAddition = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[1]].eqArray[index];
            if (eqTo.eqFactor != value) {
                eqTo.setEqFactor(value);
                eqToAddition.setEqFactor(value);
                subscribeEqualizerCurveObserver();
                subscribeDspEqUpdateObserver(index,eqTo);
            }
        }
    };

    /**
     * @param index eq band index, starting at 0
     * @param eq    values to send to both current channels
     */
    private void subscribeDspEqUpdateObserver(final int index,final Eq eq) {
        LogUtil.d(TAG, "subscribeDspEqUpdateObserver eq :" + eq);
        final int[] currentChs = getCurrentChannel();
        // Emits both channels of the pair. distinct collapses them into one if they are equal, as
        // with -1 and -1, so one command is built per distinct channel.
        Observable.just(currentChs[0], currentChs[1])
                .distinct()
                .flatMap(new Func1<Integer, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Integer channel) {
                        // Band numbers sent to the DSP are 1-based: index 0 goes out as band 1.
                        // The eq fields are read here, on the computation thread.
                        byte[] updateCommand = commandManager.getEqCmd(channel, index + 1, eq.freq, eq.eqFactor, eq.eqGain);
                        LogUtil.d(TAG, "ch :" + channel + ", eq band :" + (index+1) + ", command :" + AppUtils.getHexString(updateCommand));
                        return Observable.just(updateCommand);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        if (bytes == null)
                            return false;
                        return true;
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        LogUtil.d(TAG, "send command :" + AppUtils.getHexString(bytes));
                        venomFragmentListener.sendDspCommandNoReply(bytes);
                    }
                }, errorAcion);
    }

    /**
     * Sends on EqualizerFragment's HP/LP thread, in the order of the calls, and sleeps 300 ms after
     * each of the two sends there, so the caller is not held. The channel pair and the values are
     * taken at the call. Bypass and slope are cast to int, so a bypass of 1f is sent as 1.
     */
    private void subscribeDspHpLpUpdateObserver(final boolean isHighPass, Crossover.HpLp current) {
        // Copying fs, slope and bypass freezes the values as of this call. The caller may change
        // the crossover right after, as onHpfLpfFreqChanged does between its step-down send and
        // its final send.
        final Crossover.HpLp hpLp = new Crossover.HpLp(current.fs, current.slope, current.bypass);
        LogUtil.d(TAG, "subscribeDspHpLpUpdateObserver is highPass :" + isHighPass + ", hplp :" + hpLp);
        final int[] currentChs = getCurrentChannel();
        EqualizerFragment.HP_LP_SENDER.execute(new Runnable() {
            public void run() {
                byte[] command;
                try {
                    if (isHighPass) {
                        command = commandManager.getHpfCmd(currentChs[0], (int) hpLp.bypass, hpLp.fs, (int) hpLp.slope, FilterType.BUTTER_WORTH);
                        venomFragmentListener.sendDspCommandNoReply(command);
                        Thread.sleep(300);
                        command = commandManager.getHpfCmd(currentChs[1], (int) hpLp.bypass, hpLp.fs, (int) hpLp.slope, FilterType.BUTTER_WORTH);
                        venomFragmentListener.sendDspCommandNoReply(command);
                        Thread.sleep(300);
                    } else {
                        command = commandManager.getLpfCmd(currentChs[0], (int) hpLp.bypass, hpLp.fs, (int) hpLp.slope, FilterType.BUTTER_WORTH);
                        venomFragmentListener.sendDspCommandNoReply(command);
                        Thread.sleep(300);
                        command = commandManager.getLpfCmd(currentChs[1], (int) hpLp.bypass, hpLp.fs, (int) hpLp.slope, FilterType.BUTTER_WORTH);
                        venomFragmentListener.sendDspCommandNoReply(command);
                        Thread.sleep(300);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Stores the tab position and reloads the widgets and curve for that pair.
            soundFieldIndex = tab.getPosition();
            soundFieldChanged();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private SeekView.HpfLpfChangedListener hpfLpfChangedListener = new SeekView.HpfLpfChangedListener() {
        @Override
        public void onHpfLpfFreqChanged(SeekView seekView, float value) {
            LogUtil.d(TAG, "onHpfLpfFreqChanged hplp freq changed :" + value);

            Crossover crossover = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[0]].crossover;
            Crossover crossoverAddition = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[1]].crossover;

            // Both channels of the pair are updated, but only the first channel's stored frequency
            // is compared, so a value equal to it sends nothing.
            switch (seekView.getId()) {
                case R.id.hp_off:
                    if (crossover.getHPFs() != value) {
                        // Worked case: HP at 2000 moved to 100 first sets both channels to 500 and
                        // queues a send, then sets 100 and queues another, so the DSP sees 2000,
                        // then 500, then 100. With two channels and 300 ms sleeps, each queued
                        // send holds the sender for about 600 ms. A move from 2000 to 800, from
                        // 300 to 100, or from 2000 to exactly 500 goes straight to the new value.
                        if (crossover.getHPFs() > HP_LP_FREQ_MEDIUM) {
                            if (value < HP_LP_FREQ_MEDIUM) {
                                crossover.setHPFs(HP_LP_FREQ_MEDIUM);
                                crossoverAddition.setHPFs(HP_LP_FREQ_MEDIUM);
                                subscribeDspHpLpUpdateObserver(true, crossover.getHp());

                            }
                        }
                        // The curve is redrawn only for the final value, not for the step.
                        crossover.setHPFs(value);
                        crossoverAddition.setHPFs(value);
                        subscribeEqualizerCurveObserver();
                        subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                    }
                    break;

                case R.id.lp_off:
                    if (crossover.getLPFs() != value) {
                        // Same step-down rule as the high pass, applied to the low-pass frequency.
                        if (crossover.getLPFs() > HP_LP_FREQ_MEDIUM) {
                            if (value < HP_LP_FREQ_MEDIUM) {
                                crossover.setLPFs(HP_LP_FREQ_MEDIUM);
                                crossoverAddition.setLPFs(HP_LP_FREQ_MEDIUM);
                                subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                            }
                        }
                        crossover.setLPFs(value);
                        crossoverAddition.setLPFs(value);
                        subscribeEqualizerCurveObserver();
                        subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                    }
                    break;
            }
        }

        @Override
        public void onHpfLpfSlopeChanged(SeekView seekView, int value) {
            LogUtil.d(TAG, "onHpfLpfSlopeChanged hplp slope changed :" + value + ",currHpSlope="+currHpSlope+",currLpSlope="+currLpSlope);
            Crossover crossover = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[0]].crossover;
            Crossover crossoverAddition = venomFragmentListener.getCurrentProfile().channels[getCurrentChannel()[1]].crossover;
            switch (seekView.getId()) {
                case R.id.hp_off:
                    // Compared against currHpSlope, the widget's last value, rather than the
                    // stored slope, because a bypassed filter keeps its old slope. Turning HP off
                    // (0) from 24 sets bypass 1f and leaves slope 24; turning it back to 24 sets
                    // bypass 0f and sends slope 24 again.
                    if (value != currHpSlope) {
                        currHpSlope = value;
                        // Slope 0 only toggles bypass; the stored slope is kept, so the command
                        // still carries it.
                        if(value!=0f) {
                            crossover.setHPSlope((float) value);
                            crossoverAddition.setHPSlope((float) value);
                        }
                        crossover.setHpBypass(value == 0 ? 1f : 0.0f);
                        crossoverAddition.setHpBypass(value == 0 ? 1f : 0.0f);
                        subscribeEqualizerCurveObserver();
                        subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                    }
                    break;

                case R.id.lp_off:
                    // Same rule for the low pass, tracked by currLpSlope.
                    if (value != currLpSlope) {
                        currLpSlope = value;
                        if(value!=0f) {
                            crossover.setLPSlope((float) value);
                            crossoverAddition.setLPSlope((float) value);
                        }
                        crossover.setLpBypass(value == 0 ? 1f : 0.0f);
                        crossoverAddition.setLpBypass(value == 0 ? 1f : 0.0f);
                        subscribeEqualizerCurveObserver();
                        subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                    }
                    break;
            }
        }
    };

    /**
     * 根据设定的参数更新对应通道
     *
     * @param direction 1 copies channel 0 to channels 2 and 3; otherwise channel 2 to channels 0 and 1
     */
    private void subscribeCopyEqualizerParameterObserver(final int direction) {
        LogUtil.d(TAG, "subscribeCopyEqualizerParameterObserver direction=" + direction);

        final int from;
        final int[] to;
        // Any direction other than 1 takes the else branch; the dialog passes only 1 or -1.
        if (direction == 1) {
            from = 0;
            to = new int[]{2, 3};
        } else {
            from = 2;
            to = new int[]{0, 1};
        }

        // The profile is taken when the copy starts. The copying and the command building then run
        // on a computation thread and change that profile in place.
        Observable.just(venomFragmentListener.getCurrentProfile())
                .flatMap(new Func1<Profile, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Profile profile) {
                        Channel channelFrom = profile.channels[from];
                        ArrayList<byte[]> commandList = new ArrayList<byte[]>();

                        //更新EQ所有参数
                        int len = profile.channels[to[0]].eqArray.length;
                        byte[] command;
                        // Loops over the first target's band count and reads the source's bands by
                        // the same index, so the source needs at least that many bands.
                        for (int i = 0; i < len; i++) {
                            Eq eqTo = profile.channels[to[0]].eqArray[i];
                            eqTo.freq = channelFrom.eqArray[i].freq;
                            eqTo.eqGain = channelFrom.eqArray[i].eqGain;
                            eqTo.eqFactor = channelFrom.eqArray[i].eqFactor;
                            command = commandManager.getEqCmd(to[0], i + 1, eqTo.freq, eqTo.eqFactor, eqTo.eqGain);
                            commandList.add(command);

                            Eq eqToAddition = profile.channels[to[1]].eqArray[i];
                            eqToAddition.freq = channelFrom.eqArray[i].freq;
                            eqToAddition.eqGain = channelFrom.eqArray[i].eqGain;
                            eqToAddition.eqFactor = channelFrom.eqArray[i].eqFactor;
                            // Built from eqTo's values, which match eqToAddition's after the copy
                            // above.
                            command = commandManager.getEqCmd(to[1], i + 1, eqTo.freq, eqTo.eqFactor, eqTo.eqGain);
                            commandList.add(command);
                        }

                        //所有Crossover
                        Crossover hpLpChannelFrom = profile.channels[from].crossover;
                        Crossover hpLpChannelTO = profile.channels[to[0]].crossover;
                        Crossover hpLpChannelToAddition = profile.channels[to[1]].crossover;

                        // Frequency and slope are copied but bypass is not, so each target's
                        // command carries that target's existing bypass, cast to int.
                        hpLpChannelTO.setHPFs(hpLpChannelFrom.getHPFs());
                        hpLpChannelTO.setHPSlope(hpLpChannelFrom.getHPSlope());
                        command = commandManager.getHpfCmd(to[0], (int) hpLpChannelTO.getHPBypass(), hpLpChannelTO.getHPFs(), (int) hpLpChannelTO.getHPSlope(), FilterType.BUTTER_WORTH);
                        commandList.add(command);
                        hpLpChannelTO.setLPFs(hpLpChannelFrom.getLPFs());
                        hpLpChannelTO.setLPSlope(hpLpChannelFrom.getLPSlope());
                        command = commandManager.getLpfCmd(to[0], (int) hpLpChannelTO.getLPBypass(), hpLpChannelTO.getLPFs(), (int) hpLpChannelTO.getLPSlope(), FilterType.BUTTER_WORTH);
                        commandList.add(command);

                        hpLpChannelToAddition.setHPFs(hpLpChannelFrom.getHPFs());
                        hpLpChannelToAddition.setHPSlope(hpLpChannelFrom.getHPSlope());
                        command = commandManager.getHpfCmd(to[1], (int) hpLpChannelToAddition.getHPBypass(), hpLpChannelToAddition.getHPFs(), (int) hpLpChannelToAddition.getHPSlope(), FilterType.BUTTER_WORTH);
                        commandList.add(command);
                        hpLpChannelToAddition.setLPFs(hpLpChannelFrom.getLPFs());
                        hpLpChannelToAddition.setLPSlope(hpLpChannelFrom.getLPSlope());
                        command = commandManager.getLpfCmd(to[1], (int) hpLpChannelToAddition.getLPBypass(), hpLpChannelToAddition.getLPFs(), (int) hpLpChannelToAddition.getLPSlope(), FilterType.BUTTER_WORTH);
                        commandList.add(command);
                        // Command order: for each band, the first target then the second; then HP
                        // and LP of the first target, then HP and LP of the second. With 7 bands,
                        // that is 14 EQ commands followed by 4 crossover commands.
                        return Observable.from(commandList);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        if (bytes == null)
                            return false;
                        return true;
                    }
                })
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        LogUtil.d(TAG, "update eq commands :" + AppUtils.getHexString(bytes));
                        venomFragmentListener.sendDspCommandNoReply(bytes);
                    }
                }, errorAcion);
    }

    /**
     * Shared error handler for the subscriptions here; it ignores the error, so a failed curve or
     * send ends that subscription with no log or message.
     */
    private Action1<Throwable> errorAcion = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action check matches the filter registered in onCreateView; a match reloads the
            // widgets and curve from the current profile.
            if (intent.getAction().equals("zalronia.venom.action.PROFILE_UPDATE"))
                soundFieldChanged();
        }
    };

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreateView.
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    private int[] getCurrentChannel() {
        // Maps the sound-field tab to the two channels it edits, first channel first; the first is
        // the one read into the widgets and compared on change. Any other position gives -1 for
        // both, which the curve request filters out.
        int[] channels = new int[2];
        switch (soundFieldIndex) {
            case FRONT_SOUND_FIELD:
                channels[0] = 0;
                channels[1] = 1;
                break;
            case BACK_SOUND_FIELD:
                channels[0] = 2;
                channels[1] = 3;
                break;
            case REAR_SOUND_FILED:
                channels[0] = 4;
                channels[1] = 5;
                break;
            default:
                channels[0] = -1;
                channels[1] = -1;
                break;
        }
        return channels;
    }
}
