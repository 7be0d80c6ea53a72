/*
 * Hosts the app's four bottom tabs (home, equalizer, delay, channel) as stacks of fragments, and
 * keeps every tab but home behind a stored password. It also drives the Bluetooth SPP link to the
 * DSP device. Lifecycle callbacks and the results of permission and Bluetooth-enable requests all
 * lead into toConnectDevice, which scans when disconnected and handshakes when connected. After a
 * connection, handShakeRunnable starts the profile sync, and handleDataPacket fills the shared
 * currentProfile from incoming packets and reports replies back to SendManager. Profiles read from
 * local files are parsed into the same object and can be replayed to the device as a stream of
 * commands, while a background thread fetches a remote XML descriptor for preferences and an
 * optional timed image dialog.
 */
package zalronia.venom;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import zalronia.venom.bluetooth.BluetoothSppService;
import zalronia.venom.bluetooth.RxDspBus;
import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.dsp.ReceiveReport;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.DSPConstants;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.entity.WelcomeData;
import zalronia.venom.events.DeviceConnectEvent;
import zalronia.venom.events.ProfileUpdateEvent;
import zalronia.venom.fragments.BaseFragment;
import zalronia.venom.fragments.ChannelFragment;
import zalronia.venom.fragments.DelayFragment;
import zalronia.venom.fragments.EqualizerFragment;
import zalronia.venom.fragments.FileListFragment;
import zalronia.venom.fragments.FragmentIds;
import zalronia.venom.fragments.HomeFragment;
import zalronia.venom.fragments.ProfileBurnFragment;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.Common;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.NormalLoadPicture2;
import zalronia.venom.utils.ScreenUtil;
import zalronia.venom.utils.SharePreferenceUtil;
import zalronia.venom.utils.ToastUtil;
import zalronia.venom.utils.UiUtils;
import zalronia.venom.view.AdShowDialog;

/**
 * Description:应用主界面
 */
public class MainActivity extends BaseActivity implements BaseFragment.OnVenomFragmentListener {

    private static final String TAG = "MainActivity";

    /**
     * Set only when the password dialog accepts the entered text, or through setAuthed. While
     * false, selecting any tab other than home opens the password dialog instead of switching.
     */
    private boolean isAuthed = false;

    /**
     * Accumulates the raw packets of a multi-packet profile reply (SendManager type 34).
     * handleReadProfile resets it to an empty array before each read, so the parser always starts
     * from the first packet.
     */
    private byte[] abyData;
    private Handler mHandler;
    /**
     * The one profile shared with every fragment through getCurrentProfile. Device reads, file
     * loads and saveCurrentProfile write it, and command building reads it.
     */
    private Profile currentProfile = null;
    /**
     * Parser state for the type 34 reply, passed back into AppUtils.DSP_ParseRespone with every
     * new packet. handleReadProfile recreates it together with abyData.
     */
    private ReceiveReport receiveReport = null;
    private DspCommandManager commandManager = new DspCommandManager();
    private BluetoothSppService bluetoothSppService;
    /**
     * Read by changeHeadUnit: true bypasses EQ and sends a delay of 0 on every channel, false
     * re-enables EQ and restores each channel's delay from currentProfile.
     */
    public boolean mIsSelected = false;
    /**
     * Raised by a fragment through profileIndexChanged(). The next switch to the equalizer, delay
     * or channel tab clears it and re-reads the profile from the device once.
     */
    private boolean profileIndexChanged = false;
    /**
     * One back stack per tab. The bottom entry is the tab's root fragment and is never popped,
     * because removeTopFragmentInStack stops at size 1.
     */
    private Stack<BaseFragment> homeStack = new Stack<>();
    private Stack<BaseFragment> equalizerStack = new Stack<>();
    private Stack<BaseFragment> delayStack = new Stack<>();
    private Stack<BaseFragment> channelStack = new Stack<>();
    /**
     * Keyed by FragmentIds ordinal. onBackPressed indexes it directly with mCurrentTabPosition, so
     * it relies on those ordinals matching tab positions 0 to 3 as mapped by
     * FragmentIds.forIntentValue.
     */
    private SparseArray<Stack<BaseFragment>> fragments = new SparseArray<>();
    /**
     * The fragment now on screen; showFragment hides it before adding or showing the next one.
     */
    private BaseFragment currentFragment;
    private FragmentManager fragmentManager;
    private ProgressDialog progressDialog;
    private RadioGroup tapRadioGroup;
    /**
     * Prevents toOpenBluetooth from stacking a second enable dialog while one is already showing;
     * either dialog button clears it.
     */
    private boolean isBtDialogOpen = false;
    /**
     * Set when the user refuses to enable Bluetooth or denies location permission. The next
     * toConnectDevice call consumes it and skips one attempt, so the onResume that follows the
     * refusal does not prompt again at once.
     */
    private boolean isRejectOpenBT = false;
    /**
     * Position 0 to 3 of the last selected tab. It is updated before the password check; a failed
     * check re-checks the first tab, and that listener call sets it back to 0.
     */
    private int mCurrentTabPosition = 0;
    /**
     * Error callback of the send-all-settings stream. It runs on a background scheduler, so it
     * posts to mHandler before touching the progress dialog and the toast.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    ToastUtil.ToastLong(MainActivity.this, R.string.dialog_synced_setting_failed);
                }
            });
        }
    };

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags added before setContentView take effect for the first layout.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This order matters: the stacks must exist before showFragment, and initValue creates
        // mHandler, progressDialog and bluetoothSppService, which showFragment(HOME) then uses
        // through toConnectDevice.
        currentProfile = new Profile();
        initFragments();
        initTabViews();
        initValue();
        showFragment(FragmentIds.HOME);
        // A launch that carries a data Uri, meaning the app was used to open a file, parses that
        // file into currentProfile in the background.
        if (getIntent() != null && getIntent().getData() != null) {
            LogUtil.d(TAG, "onCreate 用APP打开文件");
            subscribeStartByFileObserver(getIntent().getData());
        }
        loadAdImage();
    }

    private WelcomeData welcomeData;

    /**
     * Fetches a remote XML descriptor on a plain thread. A Release element supplies the welcome
     * image's name, version, open flag and timeout as attributes 0 to 3, and its text becomes the
     * image URL. TuneFilesEN and TuneFilesCN elements store their first attribute and their text
     * in shared preferences. Any failure is only printed, and loadAdFinishRunnable then runs on
     * the UI thread either way.
     */
    private void loadAdImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL realUrl = new URL("http://advertise.example/mohawk/advertise.xml");
                    HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                    // This timeout covers only the connect step.
                    conn.setConnectTimeout(7 * 1000);
                    conn.connect();
                    InputStream inputStream = conn.getInputStream();
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(inputStream, null);
                    int type = parser.getEventType();
                    StringBuilder stringBuilder = null;
                    while (type != XmlPullParser.END_DOCUMENT) {
                        String name = parser.getName();
                        switch (type) {
                            case XmlPullParser.START_TAG:
                                // Each start tag replaces the buffer, so at an end tag it holds
                                // only the trimmed text collected since the most recent start tag.
                                stringBuilder = new StringBuilder();
                                if (name.equalsIgnoreCase("Release")) {
                                    welcomeData = new WelcomeData();
                                    welcomeData.name = parser.getAttributeValue(0);
                                    welcomeData.version = parser.getAttributeValue(1);
                                    // The open flag is true only for "yes" in any letter case. A
                                    // non-integer timeout makes Integer.valueOf throw, which ends
                                    // the whole parse in the catch below.
                                    welcomeData.isOpen = "yes".equalsIgnoreCase(parser.getAttributeValue(2));
                                    welcomeData.timeout = Integer.valueOf(parser.getAttributeValue(3));
                                } else if (name.equalsIgnoreCase("TuneFilesEN")) {
                                    SharePreferenceUtil.put("TuneFilesEN_Url", parser.getAttributeValue(0));
                                } else if (name.equalsIgnoreCase("TuneFilesCN")) {
                                    SharePreferenceUtil.put("TuneFilesCN_Url", parser.getAttributeValue(0));
                                }
                                break;
                            case XmlPullParser.TEXT:
                                stringBuilder.append(parser.getText().trim());
                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("Release")) {
                                    if (welcomeData != null) {
                                        welcomeData.url = stringBuilder.toString();
                                    }
                                } else if (name.equalsIgnoreCase("TuneFilesEN")) {
                                    SharePreferenceUtil.put("TuneFilesEN_Values", stringBuilder.toString());
                                } else if (name.equalsIgnoreCase("TuneFilesCN")) {
                                    SharePreferenceUtil.put("TuneFilesCN_Values", stringBuilder.toString());
                                }
                                break;
                            default:
                        }
                        type = parser.next();
                    }
                    inputStream.close();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on success and on failure alike, so the UI step decides only from
                // whether welcomeData was filled in.
                runOnUiThread(loadAdFinishRunnable);
            }
        }).start();
    }

    /**
     * Shows the welcome image only when a Release element was parsed and its open flag was yes.
     * NormalLoadPicture2 fetches the bitmap, and the callback shows an AdShowDialog with the
     * descriptor's timeout.
     */
    Runnable loadAdFinishRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (welcomeData != null && welcomeData.isOpen) {
                    NormalLoadPicture2 loadPicture = new NormalLoadPicture2();
                    loadPicture.getPicture(welcomeData.url, new NormalLoadPicture2.LoadPictureListener() {
                        @Override
                        public void loadFinish(Bitmap bitmap) {
                            LogUtil.d(TAG, "加载图片完成了:url=" + welcomeData.url);
                            AdShowDialog adDialog = new AdShowDialog(MainActivity.this, bitmap, welcomeData.timeout);
                            adDialog.show();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * 底部导航
     */
    private void initTabViews() {
        // Sizes each tab's vertical padding around its icon, then installs the listener that
        // switches tab stacks behind the password gate.
        tapRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // The tab height is a quarter of the smaller of the two screen dimensions. For example, a
        // 1080 by 1920 screen gives min(270, 480) = 270.
        int tabHeight = Math.min(UiUtils.getScreenSize(this)[0] / 4, UiUtils.getScreenSize(this)[1] / 4);
        LogUtil.d(TAG, "initTabViews tabHeight:" + tabHeight);
        int paddingBottom = ScreenUtil.dip2px(this, 14);
        for (int i = 0; i < tapRadioGroup.getChildCount(); i++) {
            Bitmap bitmap;
            // Any child past index 3 falls to the home icon.
            switch (i) {
                case 1:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_eq_normal);
                    break;
                case 2:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_delay_normal);
                    break;
                case 3:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_channel_normal);
                    break;
                case 0:
                default:
                    bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_home_normal);
                    break;
            }
            // The remaining height is split equally above and below the icon. For example,
            // tabHeight 270, paddingBottom 42 (14 dp at density 3) and a 96 px icon give (270 - 42
            // - 96 - 40) / 2 = 46.
            int top = (tabHeight - paddingBottom - bitmap.getHeight() - 40) / 2;
            LogUtil.d(TAG, "initTabViews padding:" + top + "," + bitmap.getHeight());
            tapRadioGroup.getChildAt(i).setPadding(0, top, 0, top);
        }
        tapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                int position;
                switch (checkedId) {
                    case R.id.tabSecond:
                        position = 1;
                        break;
                    case R.id.tabThird:
                        position = 2;
                        break;
                    case R.id.tabFourth:
                        position = 3;
                        break;
                    case R.id.tabFirst:
                    default:
                        position = 0;
                        break;
                }
                // Re-selecting the tab already shown does nothing.
                if (mCurrentTabPosition != position) {
                    mCurrentTabPosition = position;
                    // Home is always reachable. Before switching, every other tab's stack is
                    // popped once without being shown, so a tab that had pushed a sub-fragment
                    // comes back one level up; the root survives because the pop stops at size 1.
                    if (isAuthed || position == 0) {
                        for (int i = 0; i < 4; i++) {
                            if (i != position) removeTopFragmentInStack(FragmentIds.forIntentValue(i), false);
                        }
                        showFragment(FragmentIds.forIntentValue(position));
                    } else {//第一次进入，检验密码
                        // mCurrentTabPosition already holds the requested tab, so a correct
                        // password in the dialog shows that tab directly.
                        showPasswordDialog();
                    }
                }
            }
        });
    }

    /**
     * 校验密码
     */
    private void showPasswordDialog() {
        // Confirm compares the text with the "password" preference, falling back to a built-in
        // default, and on a match sets isAuthed and shows the pending tab. Modify also requires
        // the current password, then opens showPasswordModifyDialog without showing the tab.
        // Cancel and any mismatch check the first tab, whose listener brings back home.
        LogUtil.d(TAG, "show password dialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.stub_activity_password, null);
        int padding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        builder.setView(dialogView, padding, 0, padding, 0);
        final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id.password_edit);
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(R.string.dialog_password_title);
        // The dialog cannot be cancelled, so it always ends through one of the three buttons and
        // the radio group is never left on a locked tab.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordEdit.getText().toString().equals(((VenomApplication) getApplication()).getDefaultSharedPfs().getString("password", "666666"))) {
                    isAuthed = true;
                    showFragment(FragmentIds.forIntentValue(mCurrentTabPosition));
                } else {
                    Toast.makeText(MainActivity.this, R.string.dialog_password_error, Toast.LENGTH_SHORT).show();
                    // Checking the first tab fires the change listener with position 0, which
                    // passes the auth gate and shows home.
                    tapRadioGroup.check(R.id.tabFirst);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tapRadioGroup.check(R.id.tabFirst);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.dialog_password_modify, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordEdit.getText().toString().equals(((VenomApplication) getApplication()).getDefaultSharedPfs().getString("password", "666666"))) {//当前密码
                    isAuthed = true;
                    showPasswordModifyDialog();
                } else {
                    Toast.makeText(MainActivity.this, R.string.dialog_password_error, Toast.LENGTH_SHORT).show();
                    tapRadioGroup.check(R.id.tabFirst);
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 修改密码
     */
    public void showPasswordModifyDialog() {
        // Saves a new password to the default shared preferences only when it has at least six
        // characters. Shorter input shows the hint text as a toast and stores nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.stub_activity_password, null);
        int padding = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        builder.setView(dialogView, padding, 0, padding, 0);
        final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id.password_edit);
        passwordEdit.setHint(R.string.dialog_modify_password_hint);
        builder.setTitle(R.string.dialog_modify_password_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (passwordEdit.getText().toString().length() < 6) {
                    Toast.makeText(MainActivity.this, R.string.dialog_modify_password_hint, Toast.LENGTH_SHORT).show();
                } else {
                    ((VenomApplication) getApplication()).getDefaultSharedPfs().edit().
                            putString("password", passwordEdit.getText().toString()).apply();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 音源切换
     */
    public void changeHeadUnit() {
        // Builds one EQ-bypass command, then one delay command per channel, and sends each without
        // waiting for a reply. With mIsSelected true, EQ is bypassed and every delay is 0;
        // otherwise EQ is re-enabled and the delays come from currentProfile. While disconnected,
        // sendDspCommandNoReply drops every command.
        ArrayList<byte[]> commands = new ArrayList<>();
        LogUtil.d(TAG, "HeadUnit enable =" + mIsSelected);
        byte[] bypassCmd;
        if (mIsSelected) {
            LogUtil.d(TAG, "enable EQ bypass");
            bypassCmd = commandManager.getEQBypassCmd(Bypass.BYPASS_ENABLE);
        } else {
            LogUtil.d(TAG, "disable EQ bypass");
            bypassCmd = commandManager.getEQBypassCmd(Bypass.BYPASS_DISABLE);
        }
        commands.add(bypassCmd);

        for (int i = 0; i < currentProfile.channels.length; i++) {
            // The loop index is passed as the channel number, so the device channels follow the
            // order of currentProfile.channels.
            commands.add(commandManager.getDelayCmd(i, mIsSelected ? 0 : currentProfile.channels[i].delay));
        }
        for (byte[] cmd :
                commands) {
            sendDspCommandNoReply(cmd);
        }
    }

    /**
     * 初始化主页内容部分
     */
    private void initFragments() {
        // Each tab's root fragment is created once here and lives for the whole activity.
        fragmentManager = getSupportFragmentManager();
        homeStack.add(new HomeFragment());
        equalizerStack.add(new EqualizerFragment());//均衡
        delayStack.add(new DelayFragment());
        channelStack.add(new ChannelFragment());//通道
        fragments.put(FragmentIds.HOME.ordinal(), homeStack);
        fragments.put(FragmentIds.EQUALIZER.ordinal(), equalizerStack);
        fragments.put(FragmentIds.DELAY.ordinal(), delayStack);
        fragments.put(FragmentIds.CHANNEL.ordinal(), channelStack);
    }

    /**
     * 显示对应ID的顶层Fragment
     *
     * @param fragmentId 显示的Fragment的ID {@see zalronia.venom.fragments#FragmentIds}
     */
    private void showFragment(FragmentIds fragmentId) {
        // Hides whatever fragment is visible, then adds the target stack's top the first time or
        // shows it again later. The tag ends with the stack size, which is 1 for a root fragment.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        BaseFragment topFragment = fragments.get(fragmentId.ordinal()).peek();
        if (currentFragment != null && !currentFragment.isHidden()) {//当前有正在显示的Fragment
            transaction.hide(currentFragment);
        }
        if (!topFragment.isAdded()) {//这个Fragment以前没有add过
            transaction.add(R.id.content_container, topFragment, "fragment[" + fragmentId + "]_" + fragments.get(fragmentId.ordinal()).size());
        } else {
            transaction.show(topFragment);
        }
        currentFragment = topFragment;
        transaction.commit();
        // Running the commit now attaches the fragment before the connect attempt or profile read
        // below can refresh it.
        fragmentManager.executePendingTransactions();
        LogUtil.d(TAG, "showFragment");
        // Returning to home retries the connection. Entering a settings tab after a profile index
        // change re-reads the profile from the device, once per change.
        if (fragmentId == FragmentIds.HOME) {
            toConnectDevice();
        } else if (profileIndexChanged) {
            if (fragmentId == FragmentIds.CHANNEL
                    || fragmentId == FragmentIds.DELAY
                    || fragmentId == FragmentIds.EQUALIZER) {
                profileIndexChanged = false;
                toGetCurrentProfile(false);
            }
        }
    }

    /**
     * 将某个Tab页的顶层Fragment替换为指定的其它Fragment
     *
     * @param fragmentId  Tab页标识ID
     * @param newFragment 用于取代Tab页顶层Fragment的新Fragment
     */
    public void replaceFragment(FragmentIds fragmentId, BaseFragment newFragment) {
        // Pushes newFragment onto the tab's stack and hides the previous top instead of removing
        // it, so back navigation can show it again. Unlike showFragment, this commit is not
        // executed immediately.
        Stack<BaseFragment> containerStack = fragments.get(fragmentId.ordinal());
        BaseFragment fragment = containerStack.peek();
        containerStack.push(newFragment);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.hide(fragment);
        transaction.add(R.id.content_container, newFragment);
        transaction.commit();
        currentFragment = newFragment;
        LogUtil.d(TAG, "replaceFragment");
        if (!(currentFragment instanceof FileListFragment) && !(currentFragment instanceof ProfileBurnFragment)) {
        }
    }

    /**
     * 把栈顶的Fragment弹出
     *
     * @param fragmentId Tab页标识ID
     * @param show       如果为true,则显示弹出Fragment后的栈顶Fragment
     */
    public void removeTopFragmentInStack(FragmentIds fragmentId, boolean show) {
        // A tab at depth 1 is left unchanged. A popped fragment is removed from the fragment
        // manager only if it had been added.
        Stack<BaseFragment> fragmentStack = fragments.get(fragmentId.ordinal());
        if (fragmentStack.size() <= 1) return;
        BaseFragment topFragment = fragmentStack.pop();
        if (topFragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(topFragment);
            transaction.commit();
        }
        // Tab switches pass false so the stack shrinks without display; back navigation passes
        // true so the new top becomes visible.
        if (show) showFragment(fragmentId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a file opened while the activity
        // already exists loads the same way as in onCreate.
        setIntent(intent);
        if (getIntent() != null && getIntent().getData() != null) {
            LogUtil.d(TAG, "onNewIntent 用APP打开文件");
            subscribeStartByFileObserver(getIntent().getData());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "on resume :isConnected=" + bluetoothSppService.isDeviceConnected());
        // Every return to the foreground retries the connection or the handshake.
        toConnectDevice();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Device discovery is stopped whenever the activity is no longer visible.
        bluetoothSppService.cancelDiscovery();
        LogUtil.d(TAG, "onStop()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "on pause");
        // Each pause deletes the SinglanDownload folder under external storage on a background
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecursionDeleteFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + "SinglanDownload"));
            }
        }).start();
    }

    /*清空临时文件*/
    public void RecursionDeleteFile(File file) {
        // Deletes depth first, children before their directory, because a non-empty directory
        // cannot be deleted. listFiles returns null when the directory cannot be read, which is
        // treated like an empty folder. A path that does not exist is neither a file nor a
        // directory and is left alone.
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }

    /**
     * A pending refusal is consumed and nothing else happens. When disconnected, the attempt goes
     * through the location permission check to scanning. When connected, it handshakes only if
     * SendManager has not done so yet.
     */
    private void toConnectDevice() {
        if (isRejectOpenBT) {
            isRejectOpenBT = false;
        } else {
            if (!bluetoothSppService.isDeviceConnected()) {
                requestPermission();
            } else {
                if (!SendManager.getInstance().handShake) {
                    SendManager.getInstance().handShakeDevice();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "on destroy");
        // Clearing sticky events keeps a later instance from receiving a stale profile update; the
        // Bluetooth service is then stopped.
        RxDspBus.getInstance().removeAllStickyEvents();
        bluetoothSppService.stopService();
    }

    @Override
    public void profileIndexChanged() {
        // Only sets the flag; showFragment acts on it at the next settings-tab switch.
        profileIndexChanged = true;
    }

    @Override
    public synchronized void sendDspCommandNoReply(byte[] command) {
        if (!bluetoothSppService.isDeviceConnected()) {
            return;
        }
        SendManager.getInstance().sendValue(command);
    }

    @Override
    public Profile getCurrentProfile() {
        // Returns the shared instance itself, so a caller's edits change the profile every other
        // fragment sees.
        synchronized (currentProfile) {
            return currentProfile;
        }
    }

    @Override
    public void saveCurrentProfile(Profile currentProfile) {
        LogUtil.d(TAG, "saveCurrentProfile");
        // Replaces the reference; later command building and device reads use the new object.
        this.currentProfile = currentProfile;
    }

    @Override
    public void updateProfileWithDspCeoff(final String filePath) {
        if (!AppUtils.createFileAndCheckPermission(filePath)) {
            ToastUtil.ToastLong(MainActivity.this, R.string.no_external_storage_permission_tip);
            return;
        }
        progressDialog.setMessage(getString(R.string.dialog_synced_setting_to_device));
        progressDialog.show();
        DspCeoff dspCeoff = commandManager.readFromLocalFile(filePath);
        // buildFromDspCeoff reports whether the file produced a profile; on false nothing is sent
        // or announced.
        boolean isLoadProfileSuccess = currentProfile.buildFromDspCeoff(dspCeoff);
        if (isLoadProfileSuccess) {
            subscribeSendAllSettingsToDeviceObserver();
            RxDspBus.getInstance().post(new ProfileUpdateEvent(1));
            sendBroadcast(new Intent("zalronia.venom.action.PROFILE_UPDATE"));
        } else {
            progressDialog.dismiss();
            ToastUtil.ToastLong(MainActivity.this, R.string.dialog_synced_setting_failed);
        }
    }

    @Override
    public String getDeviceName() {
        return bluetoothSppService.getDeviceName();
    }

    public boolean getAuthed() {
        return isAuthed;
    }

    public void setAuthed(boolean authed) {
        this.isAuthed = authed;
    }
    /*RX回调*/

    /**
     * 本地文件数据读取
     */
    private void subscribeStartByFileObserver(Uri path) {
        // Parses a file opened from outside the app into currentProfile on the computation
        // scheduler, but does not send it to the device. Success is posted as a sticky event, so
        // fragments that subscribe later still receive it. An empty path is filtered out and
        // nothing follows.
        LogUtil.d(TAG, "subscribeStartByFileObserver:path=" + path.getPath());
        if (!AppUtils.createFileAndCheckPermission(path.getPath())) {
            ToastUtil.ToastLong(MainActivity.this, R.string.no_external_storage_permission_tip);
            return;
        }
        Observable.just(path.getPath())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        LogUtil.d(TAG, "file path :" + s);
                        return !TextUtils.isEmpty(s);
                    }
                })
                .observeOn(Schedulers.computation())
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        DspCeoff dspCeoff = commandManager.readFromLocalFile(s);
                        return currentProfile.buildFromDspCeoff(dspCeoff);
                    }
                })
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            RxDspBus.getInstance().postSticky(new ProfileUpdateEvent(1));
                            sendBroadcast(new Intent("zalronia.venom.action.PROFILE_UPDATE"));
                        }
                    }
                });

    }

    /**
     * 发送全部DSP指令
     */
    private void subscribeSendAllSettingsToDeviceObserver() {
        // Builds the full command list from currentProfile on the computation scheduler. It holds
        // main volume, bass volume, EQ enable and source, then per channel the HPF, LPF, gain with
        // mute and phase, delay, and each EQ band, and emits them one by one. For example, 2
        // channels with 10 bands each give 4 + 2 × (4 + 10) = 32 commands.
        Observable.just(currentProfile)
                .subscribeOn(Schedulers.computation())
                .flatMap(new Func1<Profile, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Profile profile) {
                        ArrayList<byte[]> dspCommands = new ArrayList<>();
                        dspCommands.add(commandManager.genSetMainVolumeCommand((byte) profile.mainVolume));
                        dspCommands.add(commandManager.genSetBassVolumeCommand((byte) profile.baseVolume));
                        dspCommands.add(commandManager.enableEqCmd(profile.eqBypass == Bypass.BYPASS_ENABLE));
                        dspCommands.add(commandManager.genSwitchSourceCommand(profile.dspSource));
                        for (int channel = 0; channel < profile.channels.length; channel++) {
                            Channel channelObject = profile.channels[channel];
                            dspCommands.add(commandManager.getHpfCmd(channel,
                                    (int) channelObject.crossover.getHPBypass(),
                                    channelObject.crossover.getHPFs(),
                                    (int) channelObject.crossover.getHPSlope(), FilterType.BUTTER_WORTH));
                            dspCommands.add(commandManager.getLpfCmd(channel,
                                    (int) channelObject.crossover.getLPBypass(),
                                    channelObject.crossover.getLPFs(),
                                    (int) channelObject.crossover.getLPSlope(), FilterType.BUTTER_WORTH));
                            dspCommands.add(commandManager.getGainCmd(channel, channelObject.gain, channelObject.mute, channelObject.phase));
                            dspCommands.add(commandManager.getDelayCmd(channel, channelObject.delay));
                            for (int eq = 0; eq < channelObject.eqArray.length; eq++) {
                                // EQ bands are numbered from 1 on the device, so array index eq
                                // maps to band eq + 1.
                                dspCommands.add(commandManager.getEqCmd(channel, eq + 1, channelObject.eqArray[eq].freq,
                                        channelObject.eqArray[eq].eqFactor, channelObject.eqArray[eq].eqGain));
                            }
                        }
                        return Observable.from(dspCommands);
                    }
                })
                .filter(new Func1<byte[], Boolean>() {
                    @Override
                    public Boolean call(byte[] bytes) {
                        // Null commands are dropped before they reach the sender.
                        return bytes != null;
                    }
                })
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] command) {
                        sendDspCommandNoReply(command);
                    }
                }, errorAction, new Action0() {
                    @Override
                    public void call() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ToastUtil.ToastLong(MainActivity.this, R.string.dialog_synced_setting_success);
                            }
                        });
                    }
                });
    }

    /**
     * 退出程序
     */
    @Override
    public void onBackPressed() {
        // A tab with a pushed sub-fragment pops back one level. At a root,
        // AppUtils.hideFromForeground is called in place of the default finish.
        if (fragments.get(mCurrentTabPosition).size() > 1) {
            removeTopFragmentInStack(FragmentIds.forIntentValue(mCurrentTabPosition), true);
        } else {
            AppUtils.hideFromForeground(this);
        }
    }

    /**
     * 初始化 连接 监听 设备 信 信息 参数
     */
    private void initValue() {
        // The data and connection listeners are attached before any connect attempt can run.
        // Storage permission is asked for at start-up.
        mHandler = new Handler();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        bluetoothSppService = new BluetoothSppService(this);
        bluetoothSppService.setDataReceivedListener(onDataReceivedListener);
        bluetoothSppService.setBluetoothConnectionListener(bluetoothConnectionListener);
        requestStoragePermission();
    }

    /**
     * 设备权限
     */
    private void requestPermission() {
        // On API 23 and above, fine location is checked before scanning. If it is missing, a
        // request is made and scanning resumes from onRequestPermissionsResult with
        // findDevices(false). Otherwise, and below API 23, it scans at once with
        // findDevices(true).
        if (Build.VERSION.SDK_INT >= 23) {
            int check = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
                LogUtil.d(TAG, "没有权限，请求权限");
                return;
            } else {
                LogUtil.d(TAG, "已有定位权限");
            }
        }
        findDevices(true);
    }

    /**
     * 读取文件权限
     */
    private void requestStoragePermission() {
        // Only asks for the permission; the result is not handled for this request code.
        if (Build.VERSION.SDK_INT >= 23) {
            int check = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (check != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_ACCESS_EXTERNAL_STORAGE);
                LogUtil.d(TAG, "没有存储权限，请求权限");
                return;
            } else {
                LogUtil.d(TAG, "已有存储权限");
            }
        }
    }

    /**
     * 寻找设备
     */
    private void findDevices(boolean needScan) {
        // DeviceConnectEvent(1, 1) is posted before either branch. With the adapter on, scanning
        // starts; otherwise the user is asked to enable Bluetooth.
        RxDspBus.getInstance().post(new DeviceConnectEvent(1, 1));
        if (bluetoothSppService.getBluetoothAdapter().isEnabled()) {
            bluetoothSppService.scanDevice(needScan);
        } else {
            toOpenBluetooth();
        }
    }

    /**
     * 打开蓝牙
     */
    private void toOpenBluetooth() {
        // OK asks the system to enable Bluetooth (request 21), and the other button opens
        // Bluetooth settings (request 20). onActivityResult continues from either one.
        if (isBtDialogOpen) {
            return;//已经打开了
        }
        isBtDialogOpen = true;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.open_bluetooth_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 21);
                isBtDialogOpen = false;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivityForResult(intent, 20);
                dialog.dismiss();
                isBtDialogOpen = false;
            }
        });
        builder.show();
    }

    /**
     * dsp 数据 读取
     */
    private void handleDataPacket(byte[] data) {
        // Dispatches each received packet. A single byte equal to 17 completes the handshake. A
        // 10-byte packet whose bytes 1 and 2 are 7 and 1 is the current-profile summary. While
        // SendManager waits for a reply, its pending type decides what happens next: type 34
        // packets accumulate until the parser reports a complete file, and types 35 to 37 complete
        // at once.
        if (data == null) {
            return;
        }
        if (data.length == 1 && data[0] == 17) {
            SendManager.getInstance().handShakeComplete();
            // Returning here keeps the handshake byte out of the pending-reply handling.
            return;
        } else if (data.length == 10 && data[1] == 7 && data[2] == 1) {
            // There is no return after the summary, so this packet also reaches the pending-reply
            // switch below.
            handleReadProfile(data);
        }
        if (SendManager.getInstance().needWait) {
            switch (SendManager.getInstance().type) {
                case 34://读取工程文件
                    // Every packet of a type 34 reply is appended, and the whole buffer is parsed
                    // again together with the previous receiveReport.
                    abyData = ByteUtils.appendByteArray(abyData, data);
                    try {
                        receiveReport = AppUtils.DSP_ParseRespone(abyData, receiveReport);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Positive iSignal and iType mark a complete parse. Only then is the file data
                    // decoded, the wait ended and currentProfile rebuilt.
                    if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
                        receiveReport.dspCeoff = commandManager.parseDspCeoff(receiveReport.file.file_dat);
                        LogUtil.d(TAG, "解析完成:" + receiveReport);
                        SendManager.getInstance().sendComplete();
                        ToastUtil.ToastLong(this, R.string.dialog_progress_device_synced_success);
                        progressDialog.dismiss();
                        // Cancelling the timeout keeps the failure toast from appearing after a
                        // successful sync.
                        mHandler.removeCallbacks(syncedTimeOut);
                        currentProfile.buildFromDspCeoff(receiveReport.dspCeoff);
                        sendBroadcast(new Intent("zalronia.venom.action.PROFILE_UPDATE"));
                    }
                    break;
                case 35://读取config
                    SendManager.getInstance().sendComplete();
                    break;
                case 36://检查bin档
                    SendManager.getInstance().sendComplete();
                    break;
                case 37://生成连接列表
                    SendManager.getInstance().sendComplete();
                    break;
            }
        }
    }

    /**
     * Decodes the summary packet: byte 3 is the source, byte 4 the main volume, byte 5 the bass
     * volume, byte 6 the current preset index, and bytes 8 and 7 a bitmap of stored presets. It
     * then resets the multi-packet buffer and asks SendManager for the full current profile, whose
     * packets come back as type 34 in handleDataPacket.
     */
    private void handleReadProfile(byte[] data) {
        LogUtil.d(TAG, "final CurrentProfiles result :" + AppUtils.getHexString(data));
        currentProfile.dspSource = DspSource.forIntentValue(data[3]);
        LogUtil.d(TAG, "result[3] is :" + data[3] + ", dsp source :" + currentProfile.dspSource);
        currentProfile.setMainVolume(data[4]);
        currentProfile.setBaseVolume(data[5]);
        // A bass value equal to DSPConstants.BASS_VOLUME_MUTE_VALUE means muted; it is stored as
        // mute with volume 0.
        if (currentProfile.baseVolume == DSPConstants.BASS_VOLUME_MUTE_VALUE) {
            currentProfile.bassVolumeMute = MuteStatus.MUTE;
            currentProfile.baseVolume = 0;
        } else {
            currentProfile.bassVolumeMute = MuteStatus.UN_MUTE;
        }
        currentProfile.currentPrIndex = data[6];
        LogUtil.d(TAG, "current profile index :" + currentProfile.currentPrIndex);
        // occupy[i] is 1 when preset i is stored. Byte 8 holds presets 0 and 1 in bits 1 and 0,
        // and byte 7 holds presets 2 to 9 from bit 7 down to bit 0. For example, data[8] = 0x02
        // and data[7] = 0x81 give [1,0,1,0,0,0,0,0,0,1]. Sign extension of the byte does not
        // matter, because each mask keeps a single low bit.
        int[] occupy = new int[10];
        byte occupyPresets0To1 = data[8];
        byte occupyPresets2To9 = data[7];
        for (int i = 0; i < 2; i++) {
            if ((occupyPresets0To1 & (1 << (1 - i))) > 0) {
                occupy[i] = 1;
            } else {
                occupy[i] = 0;
            }
        }
        for (int i = 0; i < 8; i++) {
            if ((occupyPresets2To9 & (1 << (7 - i))) > 0) {
                occupy[i + 2] = 1;
            } else {
                occupy[i + 2] = 0;
            }
        }
        currentProfile.presentOccupy = occupy;
        LogUtil.d(TAG, "current occupy :" + Arrays.toString(currentProfile.presentOccupy));
        receiveReport = new ReceiveReport();
        abyData = new byte[0];
        RxDspBus.getInstance().post(new ProfileUpdateEvent(1));
        SendManager.getInstance().getReadCurrentProfilesCmd();
    }

    /**
     * 同步profile
     */
    private void toGetCurrentProfile(boolean isInit) {
        // Does nothing while disconnected. With isInit, SendManager's initial command sequence is
        // sent; otherwise only the current-profile read. Either way the progress dialog shows, and
        // syncedTimeOut fires after 12 s unless a completed type 34 reply cancels it.
        if (!bluetoothSppService.isDeviceConnected()) {
            return;
        }
        if (isInit) {
            SendManager.getInstance().initCommand();
        } else {
            SendManager.getInstance().getReadCurrentProfilesCmd();
        }
        progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
        progressDialog.show();
        mHandler.postDelayed(syncedTimeOut, 12000L);
    }

    protected static final int REQUEST_ACCESS_COARSE_LOCATION = 22;
    protected static final int REQUEST_ACCESS_EXTERNAL_STORAGE = 4545;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);
        // Code 20 returns from Bluetooth settings, and the enable dialog is shown again if the
        // adapter is still off. Code 21 returns from the system enable request: on OK it calls
        // scanDevice(false); on refusal it marks the next connect attempt to be skipped.
        if (requestCode == 20) {
            if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                toOpenBluetooth();
            }
        } else if (requestCode == 21) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothSppService.scanDevice(false);
            } else {
                LogUtil.d(TAG, "拒绝蓝牙打开");
                isRejectOpenBT = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 请求权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Granted location continues with findDevices(false). A denial, or a cancelled request
        // with empty results, skips the next connect attempt and explains why.
        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "开启权限permission granted!");
                findDevices(false);
            } else {
                LogUtil.d(TAG, "没有权限!");
                isRejectOpenBT = true;
                ToastUtil.ToastLong(MainActivity.this, R.string.no_location_permission_tip);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 监听 数据 接收 返回一个 data数据 数组
     */
    private BluetoothSppService.OnDataReceivedListener onDataReceivedListener = new BluetoothSppService.OnDataReceivedListener() {

        @Override
        public void onDataReceived(byte[] data) {
            // Every packet from the service goes through handleDataPacket.
            handleDataPacket(data);
        }

        @Override
        public void receivedException() {
            LogUtil.e(TAG, getString(R.string.device_disconnected_tip));
            if (bluetoothSppService.isDeviceConnected()) {
                ToastUtil.ToastLong(MainActivity.this, R.string.device_disconnected_tip);
            }
            progressDialog.dismiss();
            SendManager.getInstance().disconnect();
            RxDspBus.getInstance().post(new DeviceConnectEvent(1, 0));
        }
    };

    /**
     * 监听 连接状态
     */
    private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothSppService.BluetoothConnectionListener() {
        @Override
        public void startConnect() {

        }

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "连接成功 deviceName=" + bluetoothSppService.getDeviceName());
            // The handshake is deferred 200 ms through handShakeRunnable. The progress dialog
            // shown here stays until the profile read completes or syncedTimeOut fires.
            mHandler.postDelayed(handShakeRunnable, 200);
            ToastUtil.ToastLong(MainActivity.this, R.string.device_connected_tip);
            progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
            progressDialog.show();
            RxDspBus.getInstance().post(new DeviceConnectEvent(1, 3));
        }

        @Override
        public void onDisconnected() {
            LogUtil.e(TAG, getString(R.string.device_disconnected_tip));
            ToastUtil.ToastLong(MainActivity.this, R.string.device_disconnected_tip);
            mHandler.removeCallbacks(searchTimeOut);
            RxDspBus.getInstance().post(new DeviceConnectEvent(1, 0));
        }

        @Override
        public void onConnectTimeOut() {
            LogUtil.e(TAG, Common.SEARCH_DEVICE_TIME_OUT / 1000 + "s 连接时间到");
            // Starts the permission check and scan again, so connecting keeps being retried.
            requestPermission();
        }
    };

    /**
     * Handshakes, then starts the initial sync with toGetCurrentProfile(true), which shows the
     * dialog and arms the 12 s timeout.
     */
    private Runnable handShakeRunnable = new Runnable() {
        @Override
        public void run() {
            SendManager.getInstance().handShakeDevice();
            toGetCurrentProfile(true);
        }
    };
    private Runnable searchTimeOut = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(12);
            RxDspBus.getInstance().post(new DeviceConnectEvent(1, 0));
        }
    };
    /**
     * Acts only if the progress dialog is still showing. The toast tells a failed sync after a
     * completed handshake apart from a handshake that never finished.
     */
    private Runnable syncedTimeOut = new Runnable() {
        @Override
        public void run() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (SendManager.getInstance().handShake) {
                    ToastUtil.ToastLong(MainActivity.this, R.string.dialog_progress_device_synced_failed);
                } else {
                    ToastUtil.ToastLong(MainActivity.this, R.string.handshake_fail_tip);
                }
            }
        }
    };
}
