/*
 * Edits the equalizer bands and the high-pass/low-pass crossover of one pair of DSP channels,
 * chosen by the selected tab. Each user change (dragging the curve view, the seven seek views, the
 * gain/Q buttons, the slope popup) is written into both channels of the pair in the shared Profile
 * from venomFragmentListener. The first channel of the pair is then used to redraw the curve,
 * computed off the main thread and drawn on it, and to build DSP commands sent without reply. The
 * static soundFieldIndex picks the pair, and soundFieldChanged reloads every view from the profile
 * on tab change, on show and on a profile-update broadcast. onCreateView must run first, since
 * every handler uses the views and listeners it sets up.
 */
package zalronia.venom.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.GroupAdapter;
import zalronia.venom.GroupItem;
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
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.view.listener.OnEqChangeListner;
import zalronia.venom.view.listener.OnSeekViewChangeListener;
import zalronia.venom.view.widget.EqualizerView;
import zalronia.venom.view.widget.SeekView;

public class EqualizerFragment extends BaseFragment implements View.OnClickListener, EqualizerView.HpLpListener, OnEqChangeListner {
    private static final String TAG = "EqualizerFragment";

    /**
     * Tab positions; getCurrentChannel maps them to channel pairs {0,1}, {2,3} and {4,5}.
     */
    private static final int FRONT_SOUND_FIELD = 0;
    private static final int BACK_SOUND_FIELD = 1;
    private static final int REAR_SOUND_FILED = 2;
     /**
      * Static, so its value is shared by every instance of this class; it is set from the tab bar
      * in onCreateView and onTabSelected and read by getCurrentChannel.
      */
     private static int soundFieldIndex;

    private TextView hp;
    private  TextView lp;
    private LinearLayout mContainer;

    /**
     * Toggled by taps on the hp/lp labels and passed to the curve view; the toggle itself sends
     * nothing to the DSP.
     */
    private boolean isHPon = true;
    private boolean isLPon = true;


    private ImageView gainPlusButton;
    private ImageView gainMinusButton;
    private ImageView QValuePlusButton;
    private ImageView QValueMinusButton;
    /**
     * Band index that the gain and Q buttons act on; it is set when a point is picked in the curve
     * view and starts at band 0.
     */
    private int currEqIndexSelected = 0;
    /**
     * Slope shown for each filter, where 0 means bypassed (the OFF row of the popup); it is loaded
     * from the crossover in soundFieldChanged and replaced by each popup choice.
     */
    private int currHpSlope = 0;
    private int currLpSlope = 0;


    private AppCompatButton mParamCopyButton;
    private AppCompatButton mParamRestButton;


    private LinearLayout mFrequencySeekViewGroupContainer;
    private SeekView[] frequencySeekViews;
    /**
     * Crossover frequency in Hz used as a stop-over point: a move from above it to below it is
     * first sent as a move to this value, then to the target.
     */
    private static float HP_LP_FREQ_MEDIUM = 500.0f;
    /** One thread for the HP/LP sends of both equalizer pages, in the order of their calls. */
    static final ExecutorService HP_LP_SENDER = Executors.newSingleThreadExecutor();

    private TabLayout mTableLayout;
    /**
     * The list order defines the band index: entry i is band i, and indexOf(view id) maps a seek
     * view back to its band.
     */
    private static final ArrayList<Integer> frequencySeekViewIdsList;

    private EqualizerView mEqualizerView;

    static {
        frequencySeekViewIdsList = new ArrayList<>();
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_0);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_1);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_2);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_3);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_4);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_5);
        frequencySeekViewIdsList.add(R.id.equalizer_frequency_seek_6);
    }


    /**
     * Computes the response curve points for a channel of a profile through countAxisXY.
     */
    private EqualizerManager equalizerManager = new EqualizerManager();
    /**
     * Popup, list and adapter are built on the first slope popup and then reused for both the HP
     * and LP labels.
     */
    private PopupWindow popupWindow = null;
    private GroupAdapter groupAdapter = null;
    private ListView lv_group = null;

    /**
     * Sets a crossover frequency on both channels of the pair; viewID selects HP (hp_off) or LP
     * (lp_off), and any other id does nothing.
     */
    public void onHpfLpfFreq(int viewID, float freq) {
        LogUtil.d(TAG, "onHpfLpfFreqChanged hplp freq changed :" + freq);
        Profile profile = venomFragmentListener.getCurrentProfile();
        final Crossover crossover = profile.channels[getCurrentChannel()[0]].crossover;
        final Crossover pairedCrossover = profile.channels[getCurrentChannel()[1]].crossover;
        switch (viewID) {
            case R.id.hp_off:
                // An unchanged frequency sends nothing, so repeated drag events at the same value
                // cost no DSP traffic.
                if (crossover.getHPFs() != freq) {
                    // Example: HP at 2000 Hz dragged to 100 Hz is set and queued as 500 Hz first,
                    // then set and queued as 100 Hz, so the DSP gets two HP commands, each built
                    // from values copied when it was queued.
                    if (crossover.getHPFs() >  HP_LP_FREQ_MEDIUM && freq < HP_LP_FREQ_MEDIUM ) {
                        crossover.setHPFs( HP_LP_FREQ_MEDIUM);
                        pairedCrossover.setHPFs( HP_LP_FREQ_MEDIUM);
                        subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                    }

                    // The final value is written to both crossovers before the curve is redrawn
                    // and the command is queued.
                    crossover.setHPFs(freq);
                    pairedCrossover.setHPFs(freq);
                    subscribeEqualizerCurveObserver();
                    subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                }
                break;
            case R.id.lp_off:
                if (crossover.getLPFs() != freq) {
                    if (crossover.getLPFs() >  HP_LP_FREQ_MEDIUM && freq < HP_LP_FREQ_MEDIUM ) {
                        crossover.setLPFs( HP_LP_FREQ_MEDIUM);
                        pairedCrossover.setLPFs( HP_LP_FREQ_MEDIUM);
                        subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                    }
                    crossover.setLPFs(freq);
                    pairedCrossover.setLPFs(freq);
                    subscribeEqualizerCurveObserver();
                    subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                }
                break;
        }
    }

    /**
     * Sets a filter slope from the popup row; slope 0 turns the filter into bypass and keeps the
     * last slope stored, while any other value stores it and clears bypass.
     */
    public void onHpfLpfSlope(int viewId, int slope) {

        LogUtil.d(TAG, "onHpfLpfSlopeChanged hplp slope changed :" + slope+",currHpSlope="+currHpSlope+",currLpSlope="+currLpSlope);
        Profile profile = venomFragmentListener.getCurrentProfile();
        final Crossover crossover = profile.channels[getCurrentChannel()[0]].crossover;
        final Crossover pairedCrossover = profile.channels[getCurrentChannel()[1]].crossover;
        switch (viewId) {
            case R.id.hp_off:
                // Compared with the cached slope, not the crossover, so picking the row already
                // shown is a no-op.
                if (slope != currHpSlope) {
                    currHpSlope = slope;
                    if (slope != 0) {
                        // With slope 0 the stored slope is left as is; example: choose 2, then
                        // OFF, and the crossover keeps slope 2 with bypass 1.0, so the next
                        // nonzero choice replaces it.
                        crossover.setHPSlope(slope);
                        pairedCrossover.setHPSlope(slope);
                    }
                    // Bypass is a float flag, 1.0 for off and 0.0 for on, later cast to int for
                    // the command.
                    crossover.setHpBypass(slope == 0 ? 1.0f : 0.0f);
                    pairedCrossover.setHpBypass(slope == 0 ? 1.0f : 0.0f);
                    subscribeEqualizerCurveObserver();
                    subscribeDspHpLpUpdateObserver(true, crossover.getHp());
                }
                break;
            case R.id.lp_off:
                if (slope != currLpSlope) {
                    currLpSlope = slope;
                    if (slope != 0) {
                        crossover.setLPSlope(slope);
                        pairedCrossover.setLPSlope(slope);
                    }
                    crossover.setLpBypass(slope == 0 ? 1.0f : 0.0f);
                    pairedCrossover.setLpBypass(slope == 0 ? 1.0f : 0.0f);
                    subscribeEqualizerCurveObserver();
                    subscribeDspHpLpUpdateObserver(false, crossover.getLp());
                }
                break;


        }
    }

    /**
     * Finds and wires the views, loads the current pair from the profile and registers the
     * profile-update receiver that onDestroy unregisters.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
        gainPlusButton = (ImageView) view.findViewById(R.id.gainPlusButton);
        gainMinusButton = (ImageView) view.findViewById(R.id.gainMinusButton);
        QValuePlusButton = (ImageView) view.findViewById(R.id.QValuePlusButton);
        QValueMinusButton = (ImageView) view.findViewById(R.id.QValueMinusButton);
        gainPlusButton.setOnClickListener(this);
        gainMinusButton.setOnClickListener(this);
        QValuePlusButton.setOnClickListener(this);
        QValueMinusButton.setOnClickListener(this);
        hp = (TextView) view.findViewById(R.id.hp);
        lp = (TextView)view.findViewById(R.id.lp);
        hp.setOnClickListener(this);
        lp.setOnClickListener(this);


        mContainer = (LinearLayout) view.findViewById(R.id.container);
        mFrequencySeekViewGroupContainer = (LinearLayout) view.findViewById(R.id.seek_bar_group);
        // The seek views must exist before soundFieldChanged, which fills every one of them from
        // the profile.
        initFrequencySeekView(mFrequencySeekViewGroupContainer);

        mTableLayout = (TabLayout) view.findViewById(R.id.tab_layout_pr);
        mTableLayout.setOnTabSelectedListener(tabSelectedListener);



        mParamCopyButton = (AppCompatButton) view.findViewById(R.id.fragment_equalize_button_param_copy);
        mParamRestButton = (AppCompatButton) view.findViewById(R.id.fragment_equalize_button_param_reset);

        mEqualizerView = (EqualizerView) view.findViewById(R.id.equalizer_view);
        // The curve view reports frequency drags, band moves and band selection to this fragment
        // through these two listeners.
        mEqualizerView.setHpLpListener(this);
        mEqualizerView.setOnEqChangeListner(this);


        // Read before soundFieldChanged so the first load uses the tab that is actually selected.
        soundFieldIndex = mTableLayout.getSelectedTabPosition();

        mEqualizerView.setHPOn(isHPon);
        mEqualizerView.setLPOn(isLPon);

        // The curve result from initFrequencySeekView is delivered through the main-thread
        // scheduler, so it arrives after this method returns and mEqualizerView is already set.
        soundFieldChanged();

        bindViews();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zalronia.venom.action.PROFILE_UPDATE");
        getActivity().registerReceiver(profileUpdateReceiver, intentFilter);

        return view;
    }

    /**
     * Moves focus onto the container so that no other view in the page holds it when the page
     * comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    private void initFrequencySeekView(LinearLayout frequencySeekViewGroupContainer) {
        int len = frequencySeekViewIdsList.size();
        frequencySeekViews = new SeekView[len];
        for (int i = 0; i < len; i++) {
            frequencySeekViews[i] = (SeekView) frequencySeekViewGroupContainer.findViewById(frequencySeekViewIdsList.get(i));
            frequencySeekViews[i].setOnSeekViewChangeListener(channelFrequencySeekViewChangeListener);
        }

        // Draws the starting curve for whatever pair soundFieldIndex names at this point.
        subscribeEqualizerCurveObserver();
    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder toolbarViewHolder = new ToolbarViewHolder();
        toolbarViewHolder.titleId = R.string.crossover;
        toolbarViewHolder.imgViewId = R.drawable.tab_equalizer_pink;
        return toolbarViewHolder;
    }

    /**
     * Posts the focus change 10 ms later on the main thread, then hides the soft keyboard using
     * imm from the base class; nothing happens while mActivity is null.
     */
    @Override
    public void onShow() {
        if (null != mActivity) {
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
     * Clears focus from whichever view in the window holds it, then parks focus on the container.
     */
    @Override
    public void onHide() {
        if (null != mActivity) {
            if (null != (mActivity.getWindow().getDecorView().findFocus())) {
                mActivity.getWindow().getDecorView().findFocus().clearFocus();
            }
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();

        }
    }

    /**
     * Subscribes to button clicks; the copy button opens the copy dialog and the reset button
     * zeroes every band, with errors sent to errorAcion.
     */
    private void bindViews() {
        RxView.clicks(mParamCopyButton)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        showParameterCopyDialog();
                    }
                }, errorAcion);

        RxView.clicks(mParamRestButton).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // EQ_BAND_NUM matches the seven ids in frequencySeekViewIdsList. Only gain is
                // pushed here, through onEqGainChanged. Q is set on the seek views, whose bottom
                // field passes it on to the profile and DSP.
                for (int i = 0; i < DSPConstants.EQ_BAND_NUM; i++) {
                    SeekView seekView= frequencySeekViews[i];
                    seekView.setEqGain(0.0f);
                    seekView.setEqQFactor(DSPConstants.EQ_SLIDER_QFACTO);
                    onEqGainChanged(i,0.0f);
                }
                if (mEqualizerView != null) {
                    mEqualizerView.reset();
                }
            }
        });
    }

    /**
     * Positive button copies with direction 1, neutral with direction -1, and the negative button
     * only closes the dialog.
     */
    private void showParameterCopyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] items = new String[]{getString(R.string.dialog_equalizer_parameter_copy_item_reverse), getString(R.string.dialog_equalizer_parameter_copy_item_confirm), getString(R.string.dialog_equalizer_parameter_copy_item_cancel)};
        builder.setTitle(R.string.dialog_equalizer_parameter_copy_title);
        builder.setMessage(R.string.dialog_equalizer_parameter_copy_summary);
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

    /**
     * Reloads the views only when the page becomes visible, so changes made elsewhere while hidden
     * are shown.
     */
    @Override
    public void onFragmentSelectedChange(boolean isShow) {
        if (isShow) {
            soundFieldChanged();
        }
    }

    /**
     * Returns a new two-element array {source, mirror} for the current tab; example: tab 1 gives
     * {2, 3}. A tab position outside 0 to 2 gives {-1, -1}.
     */
    private int[] getCurrentChannel() {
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

    private void subscribeCopyEqualizerParameterObserver(int direction) {
        LogUtil.d(TAG, "subscribeCopyEqualizerParameterObserver direction=" + direction);
        // A direction of 1 copies channel 0 to channels 2 and 3. Any other direction (the dialog
        // passes -1) copies channel 2 to channels 0 and 1. The profile is changed in place on the
        // computation thread before the commands are sent.
        final int sourceChannelIndex = direction == 1 ? 0 : 2;
        // Example: direction 1 writes into channels 2 and 3; direction -1 writes into channels 0
        // and 1.
        final int[] toChannels = direction == 1 ? new int[]{2, 3} : new int[]{0, 1};
        Observable.just(venomFragmentListener.getCurrentProfile())
                .flatMap(new Func1<Profile, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Profile profile) {
                        Channel channel = profile.channels[sourceChannelIndex];
                        List<byte[]> commands = new ArrayList<>();
                        // The loop runs over the bands of the first target channel; each band gets
                        // two EQ commands with 1-based band numbers, so seven bands give fourteen
                        // EQ commands.
                        for (int i = 0; i < profile.channels[toChannels[0]].eqArray.length; i++) {
                            Eq eq = profile.channels[toChannels[0]].eqArray[i];
                            eq.freq = channel.eqArray[i].freq;
                            eq.eqGain = channel.eqArray[i].eqGain;
                            eq.eqFactor = channel.eqArray[i].eqFactor;
                            commands.add(commandManager.getEqCmd(toChannels[0], i + 1, eq.freq, eq.eqFactor, eq.eqGain));

                            eq = profile.channels[toChannels[1]].eqArray[i];
                            eq.freq = channel.eqArray[i].freq;
                            eq.eqGain = channel.eqArray[i].eqGain;
                            eq.eqFactor = channel.eqArray[i].eqFactor;
                            commands.add(commandManager.getEqCmd(toChannels[1], i + 1, eq.freq, eq.eqFactor, eq.eqGain));
                        }
                        //--------------------------------------------------------------------------------------------------------------
                        //update HP LP
                        Crossover crossover = profile.channels[sourceChannelIndex].crossover;

                        // Frequency and slope are copied, but the bypass flag is not: each HP/LP
                        // command carries the target channel's own bypass value, giving four
                        // crossover commands after the EQ commands.
                        Crossover crossover0 = profile.channels[toChannels[0]].crossover;
                        Crossover crossover1 = profile.channels[toChannels[1]].crossover;
                        crossover0.setHPFs(crossover.getHPFs());
                        crossover0.setHPSlope(crossover.getHPSlope());
                        commands.add(commandManager.getHpfCmd(toChannels[0], (int) crossover0.getHPBypass(), crossover0.getHPFs(), (int) crossover0.getHPSlope(), FilterType.BUTTER_WORTH));
                        crossover0.setLPFs(crossover.getLPFs());
                        crossover0.setLPSlope(crossover.getLPSlope());
                        commands.add(commandManager.getLpfCmd(toChannels[0], (int) crossover0.getLPBypass(), crossover0.getLPFs(), (int) crossover0.getLPSlope(), FilterType.BUTTER_WORTH));


                        crossover1.setHPFs(crossover.getHPFs());
                        crossover1.setHPSlope(crossover.getHPSlope());
                        commands.add(commandManager.getHpfCmd(toChannels[1], (int) crossover1.getHPBypass(), crossover1.getHPFs(), (int) crossover1.getHPSlope(), FilterType.BUTTER_WORTH));
                        crossover1.setLPFs(crossover.getLPFs());
                        crossover1.setLPSlope(crossover.getLPSlope());
                        commands.add(commandManager.getLpfCmd(toChannels[1], (int) crossover1.getLPBypass(), crossover1.getLPFs(), (int) crossover1.getLPSlope(), FilterType.BUTTER_WORTH));
                        // Commands are emitted in list order: all EQ commands, then HP and LP for
                        // the first target, then HP and LP for the second.
                        return Observable.from(commands);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        return bytes != null;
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
     * Reloads the crossover, slope cache, seek views, band circles and curve from the first
     * channel of the current pair.
     */
    private void soundFieldChanged() {
        LogUtil.d(TAG, "soundFieldChanged current sound field position :" + soundFieldIndex);
        Profile profile = venomFragmentListener.getCurrentProfile();

        int[] ch = getCurrentChannel();
        int channel = ch[0];
        LogUtil.d(TAG, "soundFieldChanged channel to :" + channel);
        Crossover crossover = profile.channels[channel].crossover;
        LogUtil.d(TAG, crossover.toString());
        // A bypassed filter shows slope 0 (OFF) whatever slope is stored; only an active filter
        // shows its stored slope.
        currHpSlope = 0;
        currLpSlope = 0;
        if(crossover.getHPBypass() == 0){
            currHpSlope = (int)crossover.getHPSlope();
        }
        if(crossover.getLPBypass() == 0){
            currLpSlope = (int)crossover.getLPSlope();
        }
        mEqualizerView.setLP((int) crossover.getLPFs() );
        mEqualizerView.setHP((int) crossover.getHPFs());

        // Reads the first seven bands of the channel, one per seek view, so eqArray must have at
        // least that many entries.
        for (int i = 0; i < frequencySeekViews.length; i++) {
            Eq eq = profile.channels[channel].eqArray[i];
            frequencySeekViews[i].setEqFreq(eq.freq);
          
            frequencySeekViews[i].setEqGain(eq.eqGain);
            frequencySeekViews[i].setEqQFactor(eq.eqFactor);
            mEqualizerView.updateCirclePosition(i,eq.freq,eq.eqGain);

        }
        subscribeEqualizerCurveObserver();
    }

    private String[] getOrderArray() {
        return mContext.getResources().getStringArray(R.array.hp_lp_order_array);
    }

    /**
     * Recomputes the curve for the first channel of the pair on the computation scheduler and
     * hands the axis arrays to the curve view on the main thread; a channel of -1 emits nothing.
     */
    private void subscribeEqualizerCurveObserver() {
        final int[] channelIndex = getCurrentChannel();
        LogUtil.d(TAG, "subscribeEqualizerCurveObserver :" + channelIndex[0]);
        Observable.just(channelIndex[0])
                .filter(new Func1<Integer, Boolean>() {
                    @Override
                    public Boolean call(Integer integer) {
                        return integer != -1;
                    }
                })
                .flatMap(new Func1<Integer, Observable<Profile>>() {
                    @Override
                    public Observable<Profile> call(Integer integer) {
                        Profile profile = venomFragmentListener.getCurrentProfile();
                        LogUtil.d(TAG, "subscribeEqualizerCurveObserver call equalizerManager.countAxisXY");
                        // countAxisXY returns a Profile whose xAxisCurrent and yAxisCurrent arrays
                        // are drawn by the subscriber.
                        return Observable.just(equalizerManager.countAxisXY(integer, false, 512, profile));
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
     * Sends one band i of eq to both channels of the pair; distinct drops the second channel when
     * both entries are equal, so a channel gets at most one command per call.
     */
    private void subscribeDspEqUpdateObserver(final int i, final Eq eq) {
        LogUtil.d(TAG, "subscribeDspEqUpdateObserver eq :" + eq);
        final int[] channelIndex = getCurrentChannel();
        Observable.just(channelIndex[0], channelIndex[1])
                .distinct()
                .flatMap(new Func1<Integer, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Integer integer) {
                        // The eq fields are read here on the computation thread when the pipeline
                        // runs, not when the method is called; the band number sent is i + 1.
                        byte[] commands = commandManager.getEqCmd(integer, i + 1, eq.freq, eq.eqFactor, eq.eqGain);
                        LogUtil.d(TAG, "ch :" + integer + ", eq band :" + (i + 1) + ", command :" + AppUtils.getHexString(commands));
                        return Observable.just(commands);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        return bytes != null;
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
     * Sends on one thread shared by all calls, in the order of the calls, so quick successive
     * calls cannot interleave their sends.
     */
    private void subscribeDspHpLpUpdateObserver(final boolean isHighPass, Crossover.HpLp current) {
        // The channel pair and the values are taken when this method is called. Both channels
        // receive the same values, taken from the first channel's crossover.
        final int[] channelIndex = getCurrentChannel();
        final Crossover.HpLp hplp = new Crossover.HpLp(current.fs, current.slope, current.bypass);
        HP_LP_SENDER.execute(new Runnable() {
            public void run() {
                LogUtil.d(TAG, "subscribeDspHpLpUpdateObserver is highPass :" + isHighPass + ", hplp :" + String.valueOf(hplp));
                byte[] commands;
                try {
                    commands = isHighPass
                            ? commandManager.getHpfCmd(channelIndex[0], (int) hplp.bypass, hplp.fs, (int) hplp.slope, FilterType.BUTTER_WORTH)
                            : commandManager.getLpfCmd(channelIndex[0], (int) hplp.bypass, hplp.fs, (int) hplp.slope, FilterType.BUTTER_WORTH);
                    venomFragmentListener.sendDspCommandNoReply(commands);

                    // Each send is followed by a 300 ms pause, so one call holds the sender thread
                    // for about 600 ms; the threshold case in onHpfLpfFreq queues two calls, about
                    // 1.2 s in all.
                    Thread.sleep(300);

                    commands = isHighPass
                            ? commandManager.getHpfCmd(channelIndex[1], (int) hplp.bypass, hplp.fs, (int) hplp.slope, FilterType.BUTTER_WORTH)
                            : commandManager.getLpfCmd(channelIndex[1], (int) hplp.bypass, hplp.fs, (int) hplp.slope, FilterType.BUTTER_WORTH);
                    venomFragmentListener.sendDspCommandNoReply(commands);
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * A tab selection stores its position as the sound field and reloads every view for the new
     * pair.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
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

    // errors from the Rx pipelines are ignored
    private Action1<Throwable> errorAcion = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
        }
    };

    /**
     * Seek view callbacks find the band by the view id's position in frequencySeekViewIdsList; the
     * top value is the frequency and the bar is the gain.
     */
    private OnSeekViewChangeListener channelFrequencySeekViewChangeListener = new OnSeekViewChangeListener() {
        @Override
        public void onTopValueChanged(View view, float freq) {
            int frequencyIndexGroup = frequencySeekViewIdsList.indexOf(view.getId());
            onEqFreqChanged(frequencyIndexGroup,freq);
        }

        @Override
        public void onSeekBarChanged(View view, float eqGain) {
            int frequencyIndexGroup = frequencySeekViewIdsList.indexOf(view.getId());
            onEqGainChanged(frequencyIndexGroup,eqGain);
        }

        @Override
        public void onBottomChanged(View view, float eqQFactor) {
            int frequencyIndexGroup = frequencySeekViewIdsList.indexOf(view.getId());
            // The field holds Q itself, not the pinch factor that onEqFactorChanged divides Q by.
            Profile profile = venomFragmentListener.getCurrentProfile();
            Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[frequencyIndexGroup];
            // Only a changed Q is written to both channels, redrawn and sent.
            if (eq.eqFactor != eqQFactor) {
                eq.setEqFactor(eqQFactor);
                profile.channels[getCurrentChannel()[1]].eqArray[frequencyIndexGroup].setEqFactor(eqQFactor);
                subscribeEqualizerCurveObserver();
                subscribeDspEqUpdateObserver(frequencyIndexGroup, eq);
            }
        }
    };

    /**
     * Forwards seek-view HP/LP changes to the same handlers the curve view and popup use, passing
     * the view id as the filter selector.
     */
    private SeekView.HpfLpfChangedListener hpfLpfChangedListener = new SeekView.HpfLpfChangedListener() {
        @Override
        public void onHpfLpfFreqChanged(SeekView view, float freq) {
            onHpfLpfFreq(view.getId(), freq);
        }

        @Override
        public void onHpfLpfSlopeChanged(SeekView view, int slope) {
            onHpfLpfSlope(view.getId(), slope);
        }
    };

    /**
     * Reloads the page when the profile-update action arrives, for example after a profile is
     * loaded elsewhere.
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("zalronia.venom.action.PROFILE_UPDATE")) {
                soundFieldChanged();
            }
        }
    };

    /**
     * Unregisters the receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(profileUpdateReceiver);
        super.onDestroy();
    }

    /**
     * The four buttons act on currEqIndexSelected; tapping the hp/lp labels toggles their
     * indicator and curve flag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gainPlusButton:
                plusEqGain(currEqIndexSelected);
                break;
            case R.id.gainMinusButton:
                minusEqGain(currEqIndexSelected);
                break;
            case R.id.QValuePlusButton:
                plusQValue(currEqIndexSelected);
                break;
            case R.id.QValueMinusButton:
                minusQValue(currEqIndexSelected);
                break;
            case R.id.hp:
                // Turning a filter label off only swaps the icon and the curve flag; turning it on
                // also opens the slope popup, whose choice is what reaches the DSP.
                if (isHPon) {
                    isHPon = false;
                    hp.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.yellow_light, 0, 0, 0);
                } else {
                    isHPon = true;
                    hp.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.green_light,0,0,0);
                    showHPPopupWindow(v);


                }
                mEqualizerView.setHPOn(isHPon);
                break;
            case R.id.lp:
                if (isLPon) {
                    isLPon = false;
                    lp.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.yellow_light, 0, 0, 0);

                } else {
                    isLPon = true;
                    lp.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.green_light,0,0,0);
                    showHPPopupWindow(v);

                }
                mEqualizerView.setLPOn(isLPon);
                break;

        }


    }

    /**
     * Raises the selected band's gain by 0.2 on both channels, clamped to EQ_GAIN_MAX; at the
     * maximum the clamp leaves the gain unchanged, so nothing is sent.
     */
    private void plusEqGain(int currEqIndexSelected) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[currEqIndexSelected];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[currEqIndexSelected];
        float newGain = eq.eqGain + 0.2F;
        if (newGain >DSPConstants.EQ_GAIN_MAX) {
            newGain = DSPConstants.EQ_GAIN_MAX;
        }
        if (eq.eqGain != newGain) {
            eq.setEqGain(newGain);
            pairedEq.setEqGain(newGain);
            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(currEqIndexSelected, eq);
            // The circle is moved here because the button path does not come from the curve view,
            // which otherwise tracks its own drag.
            mEqualizerView.updateCirclePosition(currEqIndexSelected,eq.freq,eq.eqGain);
        }

    }

    /**
     * Lowers the gain by 0.2, clamped to EQ_GAIN_MIN; like the plus case, a clamped value equal to
     * the current gain sends nothing.
     */
    private void minusEqGain(int currEqIndexSelected) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[currEqIndexSelected];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[currEqIndexSelected];

        float newGain = eq.eqGain - 0.2F;
        if (newGain < DSPConstants.EQ_GAIN_MIN) {
            newGain = DSPConstants.EQ_GAIN_MIN;
        }
        if (eq.eqGain != newGain) {
            eq.setEqGain(newGain);
            pairedEq.setEqGain(newGain);
            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(currEqIndexSelected, eq);
            mEqualizerView.updateCirclePosition(currEqIndexSelected,eq.freq,eq.eqGain);
        }
    }

    /**
     * Raises Q by 0.5, clamped to EQ_QFACTO_MAX; the circle is not moved because Q changes neither
     * frequency nor gain.
     */
    private void plusQValue(int currEqIndexSelected) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[currEqIndexSelected];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[currEqIndexSelected];

        float qValue = eq.eqFactor + 0.5F;
        if (qValue > DSPConstants.EQ_QFACTO_MAX) {
            qValue = DSPConstants.EQ_QFACTO_MAX;
        }
        if (eq.eqFactor != qValue) {
            eq.setEqFactor(qValue);
            pairedEq.setEqFactor(qValue);
            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(currEqIndexSelected, eq);
        }
    }

    /**
     * Lowers Q by 0.5, clamped to EQ_QFACTO_MIN, and sends the band only if Q changed.
     */
    private void minusQValue(int currEqIndexSelected) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[currEqIndexSelected];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[currEqIndexSelected];

        float qValue = eq.eqFactor - 0.5F;
        if (qValue < DSPConstants.EQ_QFACTO_MIN) {
            qValue = DSPConstants.EQ_QFACTO_MIN;
        }
        if (eq.eqFactor != qValue) {
            eq.setEqFactor(qValue);
            pairedEq.setEqFactor(qValue);
            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(currEqIndexSelected, eq);
        }

    }

    /**
     * Shows the slope list under the hp or lp label; the list rows are OFF, 6, 12, 18 and 24 dB.
     */
    private void showHPPopupWindow(final View view) {
        if (popupWindow == null) {
            View contentView = ((LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.group_list, null);

            lv_group = (ListView) contentView.findViewById(R.id.lvGroup);
            List<GroupItem> groupItems = new ArrayList<GroupItem>();
            groupItems.add(new GroupItem("OFF",0));
            groupItems.add(new GroupItem("6dB",6));
            groupItems.add(new GroupItem("12dB",12));
            groupItems.add(new GroupItem("18dB",18));
            groupItems.add(new GroupItem("24dB",24));
            groupAdapter = new GroupAdapter(getActivity(), groupItems);
            lv_group.setAdapter(groupAdapter);
            popupWindow = new PopupWindow(contentView,
                    ScreenUtil.dip2px(getActivity(), 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The click listener is replaced on every call so that it captures the label that opened
        // the popup this time; the row position (0 to 4) is passed as the slope.
        lv_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                switch (view.getId()){
                    case R.id.hp:
                        onHpfLpfSlope(R.id.hp_off,position);
                        break;
                    case R.id.lp:
                        onHpfLpfSlope(R.id.lp_off,position);
                        break;
                }
                popupWindow.dismiss();
            }
        });

        int currSlope = 0;
        if(view.getId()==R.id.hp){
            currSlope = currHpSlope;
        }else if(view.getId()==R.id.lp){
            currSlope = currLpSlope;
        }
        // Highlights the row matching the cached slope of the filter being edited; 0 marks OFF.
        groupAdapter.setIndex(currSlope);

        // Focusable and outside-touchable with a background, so a touch outside or back dismisses
        // the popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        // centered horizontally under the anchor view
        popupWindow.showAsDropDown(view, -(popupWindow.getWidth() / 2 - view.getWidth() / 2), 0);


    }


    /**
     * Called by the curve view when an HP or LP handle is dragged; id selects the filter as in
     * onHpfLpfFreq.
     */
    @Override
    public void onHpLpChanged(int id, float freq) {
        onHpfLpfFreq(id,freq);

    }

    /**
     * Sets band i's frequency on both channels; an unchanged value is ignored.
     */
    @Override
    public void onEqFreqChanged(int i,float freq) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[i];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[i];

        if (eq.freq != freq) {
            eq.setFreq(freq);
            pairedEq.setFreq(freq);

            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(i, eq);
        }
    }

    /**
     * Sets band i's gain on both channels; the reset button also uses this to push 0 dB for each
     * band.
     */
    @Override
    public void onEqGainChanged(int i,float gain) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[i];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[i];

        if (eq.eqGain != gain) {
            eq.setEqGain(gain);
            pairedEq.setEqGain(gain);

            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(i, eq);
        }

    }

    @Override
    public void onEqIndexSelected(int eqPointIndex) {
        currEqIndexSelected = eqPointIndex;
    }

    /**
     * factor is a scale from the curve view; the new Q is the current Q divided by it, then
     * clamped. Example: Q 2.0 with factor 0.5 gives 4.0, with factor 2 gives 1.0, and factor 0
     * gives infinity, clamped to the maximum.
     */
    @Override
    public void onEqFactorChanged(int i,float factor) {
        Profile profile = venomFragmentListener.getCurrentProfile();
        Eq eq = profile.channels[getCurrentChannel()[0]].eqArray[i];
        Eq pairedEq = profile.channels[getCurrentChannel()[1]].eqArray[i];
        factor = eq.eqFactor / factor;
        if(factor>DSPConstants.EQ_QFACTO_MAX){
            factor = DSPConstants.EQ_QFACTO_MAX;
        }else if(factor < DSPConstants.EQ_QFACTO_MIN){
            factor = DSPConstants.EQ_QFACTO_MIN;
        }

        if (eq.eqFactor != factor) {
            eq.setEqFactor(factor);
            pairedEq.setEqFactor(factor);
            subscribeEqualizerCurveObserver();
            subscribeDspEqUpdateObserver(i, eq);
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

}
