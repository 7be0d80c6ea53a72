/*
 * Runs the whole start flow as a printed walk-through rather than a check. It opens each activity
 * the app starts and advances fake and real time together through run(). It prints the splash
 * countdown, each dialog shown and a summary of the home screen. No assertions are made, so a run
 * fails only when something throws, for example open() when no next activity came within 60 s.
 */
package zalronia.venom;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import standin.AdServer;
import standin.DspDevice;
import standin.ShadowDspBluetoothDevice;
import zalronia.venom.entity.Profile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the app from the manifest's launcher activity with the ad server and
 * the DSP device stand-ins running, lets the splash, the ad and the connection run, and prints each
 * screen it reaches and what the home screen shows. Run with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDspBluetoothDevice.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The ad server is started before launch and stopped in the finally block even when the
        // run throws.
        AdServer server = new AdServer().start();
        DspDevice device = new DspDevice("DSP-6CH", 2, AdServer.ceoff(1));
        DspDevice.install(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so the app's permission checks find them granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = open(launch);
            String shownCount = "";
            Intent next = null;
            // Polls for up to 60 s of wall time. The countdown is printed only while the skip
            // button shows, and only when its text has changed since the last print.
            for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
                run(device);
                String count = text(splash, R.id.adTimeOutText);
                if (splash.findViewById(R.id.adSkipBtn).getVisibility() == View.VISIBLE && !count.equals(shownCount)) {
                    shownCount = count;
                    System.out.println("  ad image with skip button, count " + count);
                }
                next = shadowOf(splash).getNextStartedActivity();
            }
            MainActivity main = (MainActivity) open(next);
            Dialog shown = null;
            // 300 rounds of run() give the connection time; a dialog is printed once, when it
            // first becomes the latest showing one.
            for (int i = 0; i < 300; i++) {
                run(device);
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != shown && latest != null && latest.isShowing()) {
                    shown = latest;
                    System.out.println("  dialog: " + latest.getClass().getSimpleName());
                }
            }
            Profile profile = main.getCurrentProfile();
            TabLayout source = (TabLayout) main.findViewById(R.id.source_switch);
            TabLayout presets = (TabLayout) main.findViewById(R.id.tablayout_pr);
            StringBuilder presetNames = new StringBuilder();
            for (int i = 0; i < presets.getTabCount(); i++) {
                presetNames.append(i == 0 ? "" : ", ").append(presets.getTabAt(i).getText());
            }
            System.out.println("home screen:");
            // An empty device name is taken as not connected.
            System.out.println("  connection : " + (text(main, R.id.deviceNameText).isEmpty() ? "not connected" : "connected"));
            System.out.println("  device     : " + text(main, R.id.deviceNameText));
            System.out.println("  volume     : main " + profile.mainVolume + ", bass " + profile.baseVolume);
            System.out.println("  source     : " + source.getTabAt(source.getSelectedTabPosition()).getText());
            // The selected preset is printed counting from 1.
            System.out.println("  preset     : " + (presets.getSelectedTabPosition() + 1) + " of [" + presetNames + "]");
            System.out.println("  saved      : " + Arrays.toString(profile.presentOccupy));
        } finally {
            server.stop();
        }
    }

    private static Activity open(Intent intent) {
        Class<? extends Activity> type;
        try {
            // The activity class is looked up from the intent's component, so only explicit
            // intents can be opened.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("screen: " + type.getSimpleName());
        return activity;
    }

    private static void run(DspDevice device) throws InterruptedException {
        // Lets the device settle, sleeps 20 ms of real time so other threads progress, then
        // advances the main looper by 100 ms.
        device.settle(50);
        Thread.sleep(20);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view yields an empty string, so the summary still prints.
        return view == null ? "" : view.getText().toString();
    }
}
