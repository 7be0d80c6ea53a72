/*
 * Shows and edits the current DSP profile on the home screen: main and bass volume dials, mute
 * toggles, input source tabs, preset slot tabs and a vertical action bar for share, open, write
 * and save. Edits change the profile returned by the fragment listener, then send a command built
 * by the command manager without waiting for a reply. Two bus subscriptions keep the screen in
 * step with the device: connection events update the Bluetooth indicator, and profile update
 * events redraw the controls through subscribeHomeInitObserver. registerMessageEvent and
 * unregisterMessageEvent are paired with the show, hide, selection and destroy callbacks, and the
 * views must be bound in onCreateView before either subscription delivers.
 */
package zalronia.venom.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidkun.xtablayout.XTabLayout;
import com.jakewharton.rxbinding.view.RxView;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.widget.QTabView;
import q.rorbin.verticaltablayout.widget.TabView;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import zalronia.venom.R;
import zalronia.venom.VenomApplication;
import zalronia.venom.bluetooth.RxDspBus;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.events.DeviceConnectEvent;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.view.listener.FileClickListener;
import zalronia.venom.view.widget.RoundVolumeControlView;

/**
 * Home fragment
 */
public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";

    private ImageView bluetoothConnectStateImage;

    private ProgressBar bluetoothConnectStateProgress;

    private Profile currProfile;

    private TextView deviceNameText;

    private VerticalTabLayout footTabLayout = null;
    private TextView hilevelTextView;
    private XTabLayout mTableLayout;
    private XTabLayout mSourceSwitch;
    private Toast mToast;
    private TextView mMainVolName;
    private TextView mSubVolName;
    private TextView mDefault;
    private ImageView mainVolumeImage;
    private ImageView subVolumeImage;
    private LinearLayout mContainer;

    private boolean mIsMaster = true;

    private RoundVolumeControlView mRoundVolumeControlViewLeft;
    private RoundVolumeControlView mRoundVolumeControlViewRight;

    /**
     * Shared error handler for every subscription made here; it only logs the throwable's message,
     * so a failed event leaves the views as they were.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            LogUtil.e(TAG, throwable.getMessage());
        }
    };

    /**
     * Both subscriptions are created together in registerMessageEvent and released together in
     * unregisterMessageEvent; only the first one is tested to decide whether registration is
     * needed.
     */
    private Subscription deviceMessageSubscription = null;
    private Subscription homeFragmentSubscription = null;

    /**
     * Subscribes to the connection events and the profile update events unless an active
     * connection subscription already exists, so repeated calls from onShow,
     * onFragmentSelectedChange and onCreateView do not stack duplicate observers.
     */
    private void registerMessageEvent() {
        LogUtil.d(TAG, "register observable called.");
        if (deviceMessageSubscription == null || deviceMessageSubscription.isUnsubscribed()) {
            LogUtil.d(TAG, "observable not register.");
            // The sticky observable replays the last connection event on subscribe, so the
            // indicator shows the current state as soon as the fragment registers, not only after
            // the next change.
            deviceMessageSubscription = RxDspBus.getInstance().toObservableSticky(DeviceConnectEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<DeviceConnectEvent>() {

                        @Override
                        public void call(final DeviceConnectEvent deviceMessageEvent) {
                            // Only events whose what field is 1 carry a connection state here; all
                            // other event kinds are ignored.
                            if (deviceMessageEvent.what != 1) {
                                return;
                            }

                            // The event payload is filtered for null and then cast to int below,
                            // so the publisher must put an Integer state in obj.
                            Observable.just(deviceMessageEvent.obj)
                                    .filter(new Func1<Object, Boolean>() {
                                        @Override
                                        public Boolean call(Object o) {
                                            return o != null;
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Object>() {
                                        @Override
                                        public void call(Object o) {
                                            LogUtil.d(TAG, "device state :" + o);
                                            // States -1 and 0 clear the name and hide the spinner,
                                            // 1 and 2 clear the name and show the spinner, 3 shows
                                            // the connected icon and the listener's device name,
                                            // and any other value hides the spinner but keeps
                                            // whatever name is shown.
                                            switch ((int) o) {
                                                case -1:
                                                case 0:
                                                    deviceNameText.setText("");
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                                case 1:
                                                case 2:
                                                    deviceNameText.setText("");
                                                    bluetoothConnectStateProgress.setVisibility(View.VISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                                case 3:
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt_connected);
                                                    if (venomFragmentListener != null) {
                                                        deviceNameText.setText(venomFragmentListener.getDeviceName());
                                                    } else {
                                                        deviceNameText.setText("");
                                                    }
                                                    break;
                                                default:
                                                    bluetoothConnectStateProgress.setVisibility(View.INVISIBLE);
                                                    bluetoothConnectStateImage.setImageResource(R.mipmap.ic_fragment_home_bt);
                                                    break;
                                            }
                                        }
                                    }, errorAction);
                        }
                    }, errorAction);

            // A profile update posted while this fragment was not registered is kept as a sticky
            // event; it is applied once here and then removed so the next registration does not
            // redraw from the same stale event.
            ProfileUpdateEvent profileUpdateEvent = RxDspBus.getInstance().getStickyEvent(ProfileUpdateEvent.class);
            if (profileUpdateEvent != null) {
                LogUtil.d(TAG, "ProfileUpdateEvent what ? " + profileUpdateEvent.what);
                // Update kinds 0 and 1 redraw the whole screen from the current profile; other
                // kinds need no redraw here.
                switch (profileUpdateEvent.what) {
                    case 0:
                    case 1:
                        subscribeHomeInitObserver();
                        break;
                    default:
                        break;
                }
                RxDspBus.getInstance().removeStickyEvent(ProfileUpdateEvent.class);
            }

            // Unlike the connection stream this one is not sticky, so only updates posted after
            // registration reach it; earlier ones are covered by the sticky check above.
            homeFragmentSubscription = RxDspBus.getInstance().toObservable(ProfileUpdateEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ProfileUpdateEvent>() {
                        @Override
                        public void call(ProfileUpdateEvent profileUpdateEvent) {
                            switch (profileUpdateEvent.what) {
                                case 0:
                                case 1:
                                    subscribeHomeInitObserver();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }, errorAction);
        } else {
            LogUtil.d(TAG, "already register message event observer");
        }
    }

    /**
     * Each subscription is released only if it exists and is still active, so calling this twice,
     * or before any registration, does nothing.
     */
    private void unregisterMessageEvent() {
        if (deviceMessageSubscription != null && !deviceMessageSubscription.isUnsubscribed()) {
            deviceMessageSubscription.unsubscribe();
        }

        if (homeFragmentSubscription != null && !homeFragmentSubscription.isUnsubscribed()) {
            homeFragmentSubscription.unsubscribe();
        }
    }

    /**
     * Selection re-registers and redraws because events were not received while the fragment was
     * deselected, so the views may be out of date.
     */
    @Override
    public void onFragmentSelectedChange(boolean selected) {
        LogUtil.d(TAG, "onFragmentSelectedChange :" + selected);
        if (selected) {
            registerMessageEvent();
            subscribeHomeInitObserver();
        } else {
            unregisterMessageEvent();
        }
    }

    @Override
    public void onShow() {
        LogUtil.d(TAG, "onShow :");
        if (mActivity != null) {
            // The focus move and keyboard hide run 10 ms later, after the window has settled, so
            // the container takes focus from any edit field and the soft keyboard is hidden for
            // whichever view holds focus then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContainer.requestFocus();
                    mContainer.requestFocusFromTouch();
                    if (mActivity.getWindow().getDecorView().findFocus() != null) {
                        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().findFocus().getWindowToken(), 0);
                    }
                }
            }, 10);
        }
        registerMessageEvent();
        subscribeHomeInitObserver();
    }

    @Override
    public void onHide() {
        LogUtil.d(TAG, "onHide :");
        // Clearing focus before hiding keeps an edit field from holding focus, and the keyboard,
        // while another fragment is shown.
        if(mActivity != null) {
            if (mActivity.getWindow().getDecorView().findFocus() != null) {
                mActivity.getWindow().getDecorView().findFocus().clearFocus();
            }
            mContainer.requestFocus();
            mContainer.requestFocusFromTouch();
        }
        unregisterMessageEvent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All view lookups must finish before the listeners and the event registration at the end
        // of this method, because a replayed sticky event can touch any of these views at once.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mContainer = (LinearLayout) view.findViewById(R.id.container);
        footTabLayout = (VerticalTabLayout) view.findViewById(R.id.foot_tab);
        bluetoothConnectStateImage = (ImageView) view.findViewById(R.id.bluetooth_connect_state_img);
        bluetoothConnectStateProgress = (ProgressBar) view.findViewById(R.id.bluetooth_connect_state_progress);
        hilevelTextView = (TextView) view.findViewById(R.id.title_4_2_ch);
        deviceNameText = (TextView) view.findViewById(R.id.deviceNameText);
        mTableLayout = (XTabLayout) view.findViewById(R.id.tablayout_pr);
        mSourceSwitch = (XTabLayout) view.findViewById(R.id.source_switch);
        mMainVolName = (TextView) view.findViewById(R.id.main_volume_name);
        mSubVolName = (TextView) view.findViewById(R.id.sub_volume_name);
        mainVolumeImage = (ImageView) view.findViewById(R.id.mainVolumeImage);
        subVolumeImage = (ImageView) view.findViewById(R.id.subVolumeImage);
        mDefault = (TextView) view.findViewById(R.id.default_id);
        // Toggles the activity's mIsSelected flag, with white text marking the selected state and
        // the gray font color the unselected one, and then lets the activity act on the new flag
        // through changeHeadUnit.
        mDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mActivity.mIsSelected){
                    mActivity.mIsSelected = true;
                    mDefault.setTextColor(getResources().getColor(R.color.white));
                }else{
                    mActivity.mIsSelected = false;
                    mDefault.setTextColor(getResources().getColor(R.color.font_color_91));
                }
                mActivity.changeHeadUnit();
            }
        });

        mRoundVolumeControlViewLeft = (RoundVolumeControlView) view.findViewById(R.id.round_control_left);
        mRoundVolumeControlViewLeft.setChangeValue(0,40,0);
        // When the main volume is muted, turning the dial still stores the new level but sends the
        // mute value, so the device stays silent. For example, muted at 20 and turned to 25, the
        // profile holds 25 and a later unmute tap sends 25.
        mRoundVolumeControlViewLeft.setOnChangeListener(new RoundVolumeControlView.OnRoundChangeListener() {
            @Override
            public void change(int value) {
                Profile profile = venomFragmentListener.getCurrentProfile();
                byte[] command = null;

                // The profile is changed in place; it is the same object the listener hands out,
                // so the new level is seen by every later getCurrentProfile call.
                if(profile.mainVolume != value) {
                    profile.mainVolume = value;
                    command = commandManager.genSetMainVolumeCommand(profile.mainVolumeMute == MuteStatus.MUTE ? DSPConstants.MAIN_VOLUME_MUTE_VALUE : ((byte) profile.mainVolume));
                }

                venomFragmentListener.sendDspCommandNoReply(command);
                mRoundVolumeControlViewLeft.setCurrentValue(profile.mainVolume);
            }
        });

        mRoundVolumeControlViewRight = (RoundVolumeControlView) view.findViewById(R.id.round_control_right);
        mRoundVolumeControlViewRight.setChangeValue(0,24,0);
        // Same flow as the main dial, for the bass level held in baseVolume and the bass mute
        // flag.
        mRoundVolumeControlViewRight.setOnChangeListener(new RoundVolumeControlView.OnRoundChangeListener() {
            @Override
            public void change(int value) {
                Profile profile = venomFragmentListener.getCurrentProfile();
                byte[] command = null;

                if (profile.baseVolume != value) {
                    profile.baseVolume = value;
                    command = commandManager.genSetBassVolumeCommand(profile.bassVolumeMute == MuteStatus.MUTE ? DSPConstants.BASS_VOLUME_MUTE_VALUE : ((byte) profile.baseVolume));
                }
                venomFragmentListener.sendDspCommandNoReply(command);
                mRoundVolumeControlViewRight.setCurrentValue(value);
            }
        });

        // init footTabLayout
        // share
        QTabView shareTabView = new QTabView(mContext);
        shareTabView.setTitle(new QTabView.TabTitle.Builder(mContext)
                .setContent(getResources().getString(R.string.left_tab_share))
                .setTextColor(0xFFFFFFFF, 0xBBFFFFFF)
                .setTextSize(getResources().getInteger(R.integer.left_share_tab)).build());
        shareTabView.setIcon(new QTabView.TabIcon.Builder()
                .setIcon(R.mipmap.share, R.mipmap.share).setIconGravity(Gravity.TOP).build());
        // The negative bottom padding pulls each tab's title closer to its icon.
        shareTabView.setPadding(0,0,0,ScreenUtil.dip2px(mContext,-8));
        footTabLayout.addTab(shareTabView);
        // open
        QTabView openTabView = new QTabView(mContext);
        openTabView.setTitle(new QTabView.TabTitle.Builder(mContext)
                .setContent(getResources().getString(R.string.left_tab_open))
                .setTextColor(0xFFFFFFFF, 0xBBFFFFFF)
                .setTextSize(getResources().getInteger(R.integer.left_open_tab)).build());
        openTabView.setIcon(new QTabView.TabIcon.Builder()
                .setIcon(R.mipmap.open, R.mipmap.open).setIconGravity(Gravity.TOP).build());
        openTabView.setPadding(0,0,0,ScreenUtil.dip2px(mContext,-8));
        footTabLayout.addTab(openTabView);
        // write
        QTabView writeTabView = new QTabView(mContext);
        writeTabView.setTitle(new QTabView.TabTitle.Builder(mContext)
                .setContent(getResources().getString(R.string.left_tab_write))
                .setTextColor(0xFFFFFFFF, 0xBBFFFFFF)
                .setTextSize(getResources().getInteger(R.integer.left_write_tab)).build());
        writeTabView.setIcon(new QTabView.TabIcon.Builder()
                .setIcon(R.mipmap.white, R.mipmap.white).setIconGravity(Gravity.TOP).build());
        writeTabView.setPadding(0,0,0,ScreenUtil.dip2px(mContext,-8));
        footTabLayout.addTab(writeTabView);
        //save
        QTabView saveTabView = new QTabView(mContext);
        saveTabView.setTitle(new QTabView.TabTitle.Builder(mContext)
                .setContent(getResources().getString(R.string.left_tab_save))
                .setTextColor(0xFFFFFFFF, 0xBBFFFFFF)
                .setTextSize(getResources().getInteger(R.integer.left_save_tab)).build());
        saveTabView.setIcon(new QTabView.TabIcon.Builder()
                .setIcon(R.mipmap.save, R.mipmap.save).setIconGravity(Gravity.TOP).build());
        saveTabView.setPadding(0,0,0,ScreenUtil.dip2px(mContext,-8));
        footTabLayout.addTab(saveTabView);
        footTabLayout.setOnTabSelectedListener(tabSelectedListener);
        // init footTabLayout end.

        bindViews();
        initEvent();
        registerMessageEvent();
        setData();
        return view;
    }

    /**
     * Moving focus to the container on resume keeps an edit field from taking focus and opening
     * the keyboard when the fragment comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        mContainer.requestFocus();
        mContainer.requestFocusFromTouch();
    }

    /**
     * Releases the bus subscriptions so no event reaches this fragment's views after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterMessageEvent();
    }

    /**
     * Redraws the dials, source tab, preset tabs and mute icons from the listener's current
     * profile, and caches that profile in currProfile for profileIndexChanged, which does nothing
     * until this has run once.
     */
    private void subscribeHomeInitObserver() {
        currProfile = venomFragmentListener.getCurrentProfile();

        Observable.just(currProfile)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Profile>() {
                    @Override
                    public void call(Profile profile) {
                        mRoundVolumeControlViewLeft.setCurrentValue(profile.mainVolume);
                        mRoundVolumeControlViewRight.setCurrentValue(profile.baseVolume);
                        // BT, and any source not listed, maps to tab 0; AUX maps to 1, CH_4 to 2
                        // and CH_2 to 3, the reverse of the mapping in initEvent. Selecting the
                        // tab fires that listener, but dspSourceSwitch returns early because the
                        // profile already has that source, so no command is sent.
                        int source = 0;
                        if(profile.dspSource != null) {
                            switch (profile.dspSource) {
                                case AUX: {
                                    source = 1;
                                    break;
                                }
                                case CH_4: {
                                    source = 2;
                                    break;
                                }
                                case CH_2: {
                                    source = 3;
                                    break;
                                }
                            }
                            mSourceSwitch.getTabAt(source).select();
                        }
                        mRoundVolumeControlViewLeft.setCurrentValue(profile.mainVolume);
                        mRoundVolumeControlViewRight.setCurrentValue(profile.baseVolume);
                        // Each preset tab is labeled from presentOccupy: 0 gives the not-saved
                        // text, any other value gives the saved text followed by the one-based
                        // slot number, so a used slot at index 2 ends in 3. presentOccupy must
                        // have at least as many entries as there are tabs.
                        int count = mTableLayout.getTabCount();
                        String value = "";
                        for(int i = 0; i < count; i++){
                            if(profile.presentOccupy[i] == 0){
                                value = getString(R.string.fragment_home_tablayout_pr_config_not_saved);
                            }else{
                                value = getString(R.string.fragment_home_tablayout_pr_config_saved) + (i + 1);
                            }
                            mTableLayout.getTabAt(i).setText(value);
                        }
                        // current present index
                        int presentIndex = profile.currentPrIndex;
                        if(presentIndex >= 0 && presentIndex < mTableLayout.getTabCount()){
                            mTableLayout.getTabAt(presentIndex).select();
                        }

                        // The icon color encodes the mute state: white means muted and green means
                        // playing. The click handlers in bindViews read the state back from this
                        // icon, so icon and profile must be set together.
                        if(profile.mainVolumeMute == MuteStatus.MUTE){
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_green);
                        }

                        if(profile.bassVolumeMute == MuteStatus.MUTE){
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_green);
                        }
                    }
                });
    }

    private void initEvent(){
        // Tab positions 0 to 3 select BT, AUX, CH_4 and CH_2; any other position falls back to BT.
        // dspSourceSwitch sends a command only when the source differs from the profile's.
        mSourceSwitch.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                DspSource source = DspSource.BT;
                switch (tab.getPosition()){
                    case 0:{
                        source = DspSource.BT;
                        break;
                    }
                    case 1:{
                        source = DspSource.AUX;
                        break;
                    }
                    case 2:{
                        source = DspSource.CH_4;
                        break;
                    }
                    case 3:{
                        source = DspSource.CH_2;
                        break;
                    }
                }
                dspSourceSwitch(source);
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {

            }
        });

        // A preset tab selection becomes a scene switch request for that tab's position.
        mTableLayout.setOnTabSelectedListener(new XTabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(XTabLayout.Tab tab) {
                profileIndexChanged(tab.getPosition());
            }

            @Override
            public void onTabUnselected(XTabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(XTabLayout.Tab tab) {

            }
        });
    }

    /**
     * Reuses one Toast, so a new message replaces the one showing instead of queuing behind it.
     */
    protected void showToast(CharSequence text, int duration) {
        if(mToast == null) {
            mToast = Toast.makeText(getContext(), text, duration);
        }else{
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    /**
     * Fills only the volume dials and mute icons; the source and preset tabs are set by
     * subscribeHomeInitObserver.
     */
    private void setData(){
        Profile profile = venomFragmentListener.getCurrentProfile();
        mRoundVolumeControlViewLeft.setCurrentValue(profile.mainVolume);
        mRoundVolumeControlViewRight.setCurrentValue(profile.baseVolume);
        if(profile.mainVolumeMute == MuteStatus.MUTE){
            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
            mainVolumeImage.setImageResource(R.mipmap.volume_white);
        }else{
            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
            mainVolumeImage.setImageResource(R.mipmap.volume_green);
        }
        if(profile.bassVolumeMute == MuteStatus.MUTE){
            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
            subVolumeImage.setImageResource(R.mipmap.volume_white);
        }else{
            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
            subVolumeImage.setImageResource(R.mipmap.volume_green);
        }
    }

    /**
     * Sends a scene switch for the chosen slot and, only if a command was built, records the new
     * index in the cached profile, saves it through the listener and notifies the listener.
     * Re-selecting the current slot, or a selection before the profile is cached, sends nothing.
     */
    private void profileIndexChanged(int position) {
        if (currProfile == null) {
            return;
        }

        if (position == currProfile.currentPrIndex) {
            return;
        }

        // The position is narrowed to a byte, which holds every tab index the preset layout can
        // produce.
        byte[] command = commandManager.genSwitchSceneCommand((byte) position);

        if (command == null) {
            return;
        }

        venomFragmentListener.sendDspCommandNoReply(command);
        currProfile.currentPrIndex = position;
        venomFragmentListener.saveCurrentProfile(currProfile);
        venomFragmentListener.profileIndexChanged();
    }

    /**
     * Updates the current profile's source first and then sends the switch command; the profile is
     * not saved here, unlike a preset change.
     */
    private void dspSourceSwitch(DspSource dspSource) {
        DspSource currentSource = venomFragmentListener.getCurrentProfile().dspSource;

        LogUtil.d(TAG, "current source :" + currentSource + ", target source :" + dspSource);

        if (currentSource == dspSource) {
            return;
        }

        venomFragmentListener.getCurrentProfile().dspSource = dspSource;
        byte[] command = commandManager.genSwitchSourceCommand(dspSource);

        LogUtil.d(TAG, "send source switch command : " + AppUtils.getHexString(command));
        venomFragmentListener.sendDspCommandNoReply(command);
    }

    private void bindViews(){
        // Each mute control reads the mute state from the icon on the name view: a green icon
        // means playing, so a tap mutes by sending the mute value; otherwise it unmutes and sends
        // the stored level. The image and the name of each channel share one state because every
        // branch updates both views.
        RxView.clicks(mMainVolName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if(mMainVolName.getCompoundDrawables()[0].getConstantState().equals(getResources().getDrawable(R.mipmap.volume_green).getConstantState())){
                            venomFragmentListener.getCurrentProfile().mainVolumeMute = MuteStatus.MUTE;
                            byte[] command = commandManager.genSetMainVolumeCommand(DSPConstants.MAIN_VOLUME_MUTE_VALUE);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            Profile profile = venomFragmentListener.getCurrentProfile();
                            profile.mainVolumeMute = MuteStatus.UN_MUTE;
                            // The stored level is narrowed to a byte for the command; the dial
                            // changes keep it inside the dial's range.
                            byte[] command = commandManager.genSetMainVolumeCommand((byte) profile.mainVolume);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_green);
                        }
                    }
                });
        // Same toggle as the main name view; the state is still read from the name view's icon,
        // not from this image.
        RxView.clicks(mainVolumeImage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if(mMainVolName.getCompoundDrawables()[0].getConstantState().equals(getResources().getDrawable(R.mipmap.volume_green).getConstantState())){
                            venomFragmentListener.getCurrentProfile().mainVolumeMute = MuteStatus.MUTE;
                            byte[] command = commandManager.genSetMainVolumeCommand(DSPConstants.MAIN_VOLUME_MUTE_VALUE);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            Profile profile = venomFragmentListener.getCurrentProfile();
                            profile.mainVolumeMute = MuteStatus.UN_MUTE;
                            byte[] command = commandManager.genSetMainVolumeCommand((byte) profile.mainVolume);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mMainVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            mainVolumeImage.setImageResource(R.mipmap.volume_green);
                        }
                    }
                });
        // Bass counterpart of the main toggle, reading the bass name view's icon and using the
        // bass mute value and baseVolume.
        RxView.clicks(mSubVolName)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if(mSubVolName.getCompoundDrawables()[0].getConstantState().equals(getResources().getDrawable(R.mipmap.volume_green).getConstantState())){
                            venomFragmentListener.getCurrentProfile().bassVolumeMute = MuteStatus.MUTE;
                            byte[] command = commandManager.genSetBassVolumeCommand(DSPConstants.BASS_VOLUME_MUTE_VALUE);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            Profile profile = venomFragmentListener.getCurrentProfile();
                            profile.bassVolumeMute = MuteStatus.UN_MUTE;
                            byte[] command = commandManager.genSetBassVolumeCommand((byte) profile.baseVolume);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_green);
                        }
                    }
                });
        // Same toggle as the bass name view, with the state again read from the bass name view's
        // icon.
        RxView.clicks(subVolumeImage)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        if(mSubVolName.getCompoundDrawables()[0].getConstantState().equals(getResources().getDrawable(R.mipmap.volume_green).getConstantState())){
                            venomFragmentListener.getCurrentProfile().bassVolumeMute = MuteStatus.MUTE;
                            byte[] command = commandManager.genSetBassVolumeCommand(DSPConstants.BASS_VOLUME_MUTE_VALUE);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_white,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_white);
                        }else{
                            Profile profile = venomFragmentListener.getCurrentProfile();
                            profile.bassVolumeMute = MuteStatus.UN_MUTE;
                            byte[] command = commandManager.genSetBassVolumeCommand((byte) profile.baseVolume);
                            venomFragmentListener.sendDspCommandNoReply(command);
                            mSubVolName.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.volume_green,0,0,0);
                            subVolumeImage.setImageResource(R.mipmap.volume_green);
                        }
                    }
                });
    }

    /**
     * Acts only for a checked tab. Positions 0 and 1 open a file list with open tag 0 or 1; the
     * chosen file is passed to the activity or to the listener. Position 2 needs the password
     * first unless the activity is already authed, and position 3 asks for a file name to save to.
     */
    private VerticalTabLayout.OnTabSelectedListener tabSelectedListener = new VerticalTabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabView tab, int position) {
            if (tab.isChecked()) {
                switch (position) {
                    case 0: {
                        FileListFragment fileListFragment = new FileListFragment();
                        fileListFragment.setOpenTag(0);
                        fileListFragment.setFileClickListener(new FileClickListener() {
                            @Override
                            public void fileClick(String fileAbsolutePath) {
                                // An empty path means no file was chosen, so the profile is left
                                // unchanged.
                                if (!TextUtils.isEmpty(fileAbsolutePath)) {
                                    mActivity.updateProfileWithDspCeoff(fileAbsolutePath);
                                }
                            }
                        });
                        mActivity.replaceFragment(FragmentIds.HOME, fileListFragment);
                        break;
                    }
                    case 1: {
                        FileListFragment fileListFragment = new FileListFragment();
                        fileListFragment.setOpenTag(1);
                        fileListFragment.setFileClickListener(new FileClickListener() {
                            @Override
                            public void fileClick(String fileAbsolutePath) {
                                localFileSelected(fileAbsolutePath);
                            }
                        });
                        mActivity.replaceFragment(FragmentIds.HOME, fileListFragment);
                        break;
                    }
                    case 2: {
                        if (!mActivity.getAuthed()) {
                            showPasswordDialog();
                        } else {
                            mActivity.replaceFragment(FragmentIds.HOME, new ProfileBurnFragment());
                        }
                        break;
                    }
                    case 3: {
                        showSaveFileDialog();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        @Override
        public void onTabReselected(TabView tab, int position) {
            // The left tabs are actions, so a tap on the checked tab runs its action again.
            onTabSelected(tab, position);
        }
    };

    /**
     * Asks for a file name and passes it to saveConfigToFile on confirm; cancel and dismissal
     * write nothing.
     */
    private void showSaveFileDialog() {
        AlertDialog.Builder saveDialogBuilder = new AlertDialog.Builder(getActivity());
        saveDialogBuilder.setTitle(getResources().getString(R.string.fragment_home_save_file_dialog_title));
        View saveFileView = View.inflate(getActivity(), R.layout.stub_fragment_home_save_file_dialog, null);
        final AppCompatEditText saveFileEditText = (AppCompatEditText) saveFileView.findViewById(R.id.fragment_home_save_file_edit);
        // The toolbar text size dimension is reused as the side padding of the dialog content.
        int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        saveDialogBuilder.setView(saveFileView,
                horizontalPadding, 0, horizontalPadding, 0);
        saveDialogBuilder.setPositiveButton(R.string.fragment_home_save_file_dialog_confirm_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fileName = saveFileEditText.getText().toString();
                        LogUtil.i(TAG, "file name :" + fileName);
                        dialog.dismiss();
                        // The extension is appended to a non-empty entry, so "bass" yields
                        // "bass.ceoff" and an empty entry writes no file.
                        saveConfigToFile(TextUtils.isEmpty(fileName) ? fileName : fileName + ".ceoff");
                    }
                });
        saveDialogBuilder.setNegativeButton(R.string.fragment_home_save_file_dialog_cancel_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = saveDialogBuilder.create();
        dialog.show();
    }

    /**
     * Writes the current profile's write structure to a file in the app folder, so "bass.ceoff"
     * becomes APP_PATH + "/bass.ceoff". An empty name returns at once, and a failed file or
     * permission check shows a tip and writes nothing.
     */
    private void saveConfigToFile(String fileNameWithExtension) {
        if (TextUtils.isEmpty(fileNameWithExtension)) {
            return;
        }

        String absoluteFileName = AppUtils.APP_PATH + "/" + fileNameWithExtension;

        if (!AppUtils.createFileAndCheckPermission(absoluteFileName)) {
            ToastUtil.ToastLong(getActivity(), R.string.no_external_storage_permission_tip);
            return;
        }

        // The dialog is not cancelable, so the user cannot leave it while the write is in
        // progress; it is dismissed once saveProfileToLocalFile returns.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.fragment_home_save_file_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();

        int result =
                commandManager.saveProfileToLocalFile(absoluteFileName,
                        venomFragmentListener
                                .getCurrentProfile()
                                .buildWriteStruct());
        int toastMessageId = -1;
        // saveProfileToLocalFile reports failure as -1; any other result is treated as success.
        if (result == -1) {
            toastMessageId = R.string.fragment_home_save_file_failed_toast;
        } else {
            toastMessageId = R.string.fragment_home_save_file_success_toast;
        }

        progressDialog.dismiss();

        Toast.makeText(getActivity(), toastMessageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hands a non-empty chosen path to the listener, which loads the file into the current
     * profile.
     */
    private void localFileSelected(String fileAbsolutePath) {
        if (!TextUtils.isEmpty(fileAbsolutePath)) {
            venomFragmentListener.updateProfileWithDspCeoff(fileAbsolutePath);
        }
    }

    /**
     * Returns false for every back press, leaving back handling to the caller.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Builds a non-cancelable dialog, so only its three buttons can close it. Each button
     * dismisses the dialog whether or not the entry matched.
     */
    private void showPasswordDialog(){
        LogUtil.d(TAG, "show password dialog.");
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        // The dialog reuses the activity's password layout and the same side padding as the save
        // dialog.
        View view = mActivity.getLayoutInflater().inflate(R.layout.stub_activity_password, null);
        int horizontalPadding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        dialog.setView(view, horizontalPadding, 0, horizontalPadding, 0);
        final AppCompatEditText passwordEdt = (AppCompatEditText) view.findViewById(R.id.password_edit);
        passwordEdt.setHint(R.string.dialog_password_hint);
        dialog.setTitle(R.string.dialog_password_title);
        dialog.setCancelable(false);
        // A wrong entry only shows an error toast and closes the dialog; the user must pick the
        // write tab again to retry.
        dialog.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compares against the "password" entry in the default shared preferences, or the
                // default 666666 when no entry is stored. A match marks the
                // activity authed and opens the burn screen.
                if(passwordEdt.getText().toString().equals(((VenomApplication) mActivity.getApplication()).getDefaultSharedPfs().getString("password", "666666"))){
                    mActivity.setAuthed(true);
                    mActivity.replaceFragment(FragmentIds.HOME, new ProfileBurnFragment());
                }else{
                    Toast.makeText(mContext, R.string.dialog_password_error, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Unlocks password modification with the stored password, as the confirm button does. It
        // also marks the activity authed before showing the modify dialog.
        dialog.setNeutralButton(R.string.dialog_password_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(passwordEdt.getText().toString().equals(((VenomApplication) mActivity.getApplication()).getDefaultSharedPfs().getString("password", "666666"))){
                    mActivity.setAuthed(true);
                    mActivity.showPasswordModifyDialog();
                }else{
                    // A wrong entry here leaves the authed flag and the stored password unchanged.
                    Toast.makeText(mContext, R.string.dialog_password_error, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        // The dialog is built and shown at once; its result reaches the fragment only through the
        // button handlers.
        dialog.create().show();
    }
}
