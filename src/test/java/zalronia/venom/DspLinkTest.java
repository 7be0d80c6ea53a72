/*
 * Robolectric tests of the Bluetooth link and the home page: switching Bluetooth on and
 * connecting, the sync that reads the current preset, the 12 s timeout of an unanswered read, and
 * discovery of an unpaired device. They also cover the dials, mutes, source and preset tabs, the
 * default toggle and the preset write. Each test builds a DspDevice from a name, a current preset
 * index and preset bytes, drives MainActivity through DspHarness, and checks the frames the device
 * received together with the profile and views the app shows.
 */
package zalronia.venom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.DspDevice;
import standin.ShadowDspBluetoothDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDspBluetoothDevice.class)
public class DspLinkTest extends DspHarness {

    @Test
    public void connectsAfterBluetoothIsSwitchedOnAndSyncsThenShowsTheDrop() throws Exception {
        DspDevice dsp = new DspDevice("DSP-T5", 2, ceoff(0f));
        // Source 3 and bass 25 come back from the sync as DspSource.AUX and MuteStatus.MUTE; 25 is
        // also the value the bass mute sends in muteTogglesSendZeroAndTwentyFiveThenTheLevels.
        dsp.source = 3;
        dsp.bass = 25;
        start(dsp, false);
        // With Bluetooth off, the first dialog asks to switch it on; its positive button requests
        // ACTION_REQUEST_ENABLE.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The adapter is switched on before RESULT_OK arrives, so the app finds Bluetooth on when
        // it handles the result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        pumpUntilSynced();

        // Each of these codes must have reached the device; their order is not checked.
        assertSent(0x01);
        assertSent(0x07, (byte) 1);
        assertSent(0x22);
        Profile profile = activity.getCurrentProfile();
        assertEquals(DspSource.AUX, profile.dspSource);
        assertEquals(MuteStatus.MUTE, profile.bassVolumeMute);
        // Index 2 passed to the DspDevice becomes the current preset, and only slot 2 of ten is
        // marked occupied.
        assertEquals(2, profile.currentPrIndex);
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, profile.presentOccupy);
        assertEquals(1.5f, profile.channels[0].delay, 0f);
        assertEquals(-7f, profile.channels[1].gain, 0f);
        final TextView name = (TextView) home().findViewById(R.id.deviceNameText);
        ImageView icon = (ImageView) home().findViewById(R.id.bluetooth_connect_state_img);
        View spinner = home().findViewById(R.id.bluetooth_connect_state_progress);
        assertEquals("DSP-T5", name.getText().toString());
        assertEquals(R.mipmap.ic_fragment_home_bt_connected, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // After the drop, the name clears, the icon returns to the plain Bluetooth image and the
        // spinner stays hidden.
        device.drop();
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return name.getText().length() == 0;
            }
        });
        assertEquals("", name.getText().toString());
        assertEquals(R.mipmap.ic_fragment_home_bt, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    @Test
    public void anUnansweredPresetReadEndsAfterTwelveSecondsWithTheFailureToast() throws Exception {
        final DspDevice dsp = new DspDevice("DSP-T5", 0, ceoff(0f));
        // With 0x22 refused, the preset read gets no answer.
        dsp.refuse = 0x22;
        start(dsp, true);
        // Waits only until the read was sent and the handshake done; the progress dialog is then
        // still up.
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return dsp.last(0x22) != null && SendManager.getInstance().handShake;
            }
        });
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Twelve seconds of looper time, not real time, run the timeout; channel 0 keeps delay 0
        // because no preset was parsed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(progress.isShowing());
        assertEquals(activity.getString(R.string.dialog_progress_device_synced_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, activity.getCurrentProfile().channels[0].delay, 0f);
    }

    @Test
    public void anUnpairedDspIsFoundByTheDiscoveryThatFollowsTheTimeOut() throws Exception {
        DspDevice dsp = new DspDevice("DSP-T5", 0, ceoff(0f));
        start(dsp, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // No bonded devices, so the DSP can only be found by discovery.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        // Discovery has not started right after enabling; it starts once SEARCH_DEVICE_TIME_OUT,
        // 12000 ms, has passed on the looper.
        assertFalse(adapter.isDiscovering());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Common.SEARCH_DEVICE_TIME_OUT));
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(dsp.address);
        // ACTION_FOUND is sent by hand, carrying the device at the DSP's address.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        pumpUntilSynced();
        assertEquals("DSP-T5", ((TextView) home().findViewById(R.id.deviceNameText)).getText().toString());
    }

    /**
     * The container holding the current page, which is the home page until another tab opens.
     */
    private View home() {
        return activity.findViewById(R.id.content_container);
    }

    private void drag(int dialId) throws InterruptedException {
        View dial = home().findViewById(dialId);
        float side = Math.min(dial.getWidth(), dial.getHeight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up all at x = side + 1, y = side / 2: to the right of the centre, at
            // its height.
            dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, side + 1, side / 2, 0));
        }
        pump();
    }

    private void tab(int layoutId, int position) throws InterruptedException {
        ViewGroup strip = (ViewGroup) ((ViewGroup) home().findViewById(layoutId)).getChildAt(0);
        strip.getChildAt(position).performClick();
        pump();
    }

    @Test
    public void dialsShowTheDeviceLevelsAndSendMainVolumeAndBass() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        // Main 20 of 0..40 and bass 12 of 0..24 put both knobs at the top, 150° past the start.
        for (int dial : new int[]{R.id.round_control_left, R.id.round_control_right}) {
            assertEquals(270f, ReflectionHelpers.<Float>getField(home().findViewById(dial), "currentAngle"), 0.01f);
        }
        // By the comment above, 20 of 40 is 150°, so the sweep is 300° from a start at 120°. The
        // touch lies at 360°, 240° past the start: 240 / 300 × 40 = 32 for main, and 240 / 300 ×
        // 24 = 19.2, giving 19, for bass.
        drag(R.id.round_control_left);
        assertSent(0x30, (byte) 32);
        drag(R.id.round_control_right);
        assertSent(0x31, (byte) 19);
        assertEquals(32, device.main);
    }

    @Test
    public void muteTogglesSendZeroAndTwentyFiveThenTheLevels() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        // Name and icon both toggle: main mutes to 0 and bass to 25, and unmuting sends back the
        // synced levels 20 and 12.
        click(home(), R.id.main_volume_name);
        assertSent(0x30, (byte) 0);
        click(home(), R.id.mainVolumeImage);
        assertSent(0x30, (byte) 20);
        click(home(), R.id.sub_volume_name);
        assertSent(0x31, (byte) 25);
        click(home(), R.id.subVolumeImage);
        assertSent(0x31, (byte) 12);
        click(home(), R.id.subVolumeImage);
        assertSent(0x31, (byte) 25);
        // Two name clicks mute and unmute, ending on 20 again.
        click(home(), R.id.main_volume_name);
        click(home(), R.id.main_volume_name);
        assertSent(0x30, (byte) 20);
    }

    @Test
    public void sourceTabsSendTheirSource() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        // Tab position maps to source code: position 1 sends 3, 2 sends 2, 3 sends 1 and 0 sends
        // 0; position 0 comes last so that it too changes from the previous tab.
        int[] sources = {0, 3, 2, 1};
        for (int position : new int[]{1, 2, 3, 0}) {
            tab(R.id.source_switch, position);
            assertSent(0x32, (byte) sources[position]);
            assertEquals(sources[position], device.source);
        }
    }

    @Test
    public void presetTabSwitchesAndTheNewPresetIsReadWhenAnotherTabOpens() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        // Slot 3 gets its own preset, with RL delay 4 ms, before the switch to it.
        device.presets[3] = ceoff(4f);
        tab(R.id.tablayout_pr, 3);
        assertSent(0x33, (byte) 3);
        assertEquals(3, device.index);
        // Counting reads shows that opening another tab triggers exactly one more, and the 4 ms
        // delay shows that it read slot 3.
        int reads = count(0x22);
        openTab(R.id.tabThird);
        pumpUntilSynced();
        assertEquals(reads + 1, count(0x22));
        assertEquals(4f, activity.getCurrentProfile().channels[2].delay, 0f);
    }

    @Test
    public void defaultToggleBypassesEqAndZeroesDelaysThenRestoresThem() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        // The first click sends 0x34 with 1 and every channel's delay as 0; the second sends 0x34
        // with 0 and FL's 1.5 ms again.
        click(home(), R.id.default_id);
        assertSent(0x34, (byte) 1);
        for (int channel = 0; channel < 6; channel++) {
            assertSent(0x38, to(channel, 0f));
        }
        click(home(), R.id.default_id);
        assertSent(0x34, (byte) 0);
        assertSent(0x38, to(0, 1.5f));
    }

    /**
     * Child 2 of the foot tabs opens the write screen, which asks for the password first.
     */
    private ListView openBurnScreen() throws InterruptedException {
        ((ViewGroup) home().findViewById(R.id.foot_tab)).getChildAt(2).performClick();
        pump();
        enterPassword();
        return (ListView) activity.findViewById(R.id.profile_burn_list);
    }

    /** Taps a preset row of the write screen and pumps until the write ends with its toast. */
    private void write(ListView list, int slot) throws InterruptedException {
        ShadowToast.reset();
        // Slot n sits at list position n + 1, as the status rows 5 and 6 checked for slots 4 and 5
        // show.
        shadowOf(list).performItemClick(slot + 1);
        // Ends on the first toast, success or failure; ShadowToast.reset() above keeps earlier
        // toasts from counting.
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
    }

    @Test
    public void writingThePresetRunsTheSevenStepsAndMarksItSaved() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        ListView list = openBurnScreen();
        // Only frames from here on are compared, which leaves out those of the sync.
        int first = device.received.size();
        write(list, 4);

        StringBuilder codes = new StringBuilder();
        for (byte[] f : device.received.subList(first, device.received.size())) {
            codes.append(Integer.toHexString(f[1])).append(' ');
        }
        // Per channel, one frame each of 35 to 38, then seven of 39; six channels make 66 frames.
        String channel = "35 36 37 38 39 39 39 39 39 39 39 ";
        String settings = "34 " + channel + channel + channel + channel + channel + channel;
        // Seven steps: 40, the settings block of 67 frames, 41, 42, thirteen 43 frames, 44 and 45,
        // which makes 85 frames in all.
        assertEquals("40 " + settings + "41 42 " + "43 43 43 43 43 43 43 43 43 43 43 43 43 " + "44 45 ",
                codes.toString());
        // Slot 4 must hold exactly the app's own encoding of the current profile.
        byte[] written = new DspCommandManager().convertDspCeoffStructToByteArray(
                activity.getCurrentProfile().buildWriteStruct());
        assertArrayEquals(written, device.presets[4]);
        assertEquals(activity.getString(R.string.fragment_home_save_file_success_toast),
                ShadowToast.getTextOfLatestToast());
        TextView status = (TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.profile_status);
        assertEquals(activity.getString(R.string.activity_profile_burn_status_saved), status.getText().toString());
    }

    @Test
    public void aRefusedStepEndsTheWriteWithTheFailureToast() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
        ListView list = openBurnScreen();
        // Set after the sync, so only the write's 0x42 step is refused.
        device.refuse = 0x42;
        write(list, 5);
        assertEquals(activity.getString(R.string.fragment_home_save_file_failed_toast), ShadowToast.getTextOfLatestToast());
        // The write stops at the refused step: no 0x43 frame follows and slot 5 stays empty.
        assertNull(device.last(0x43));
        assertNull(device.presets[5]);
        TextView status = (TextView) list.getAdapter().getView(6, null, list).findViewById(R.id.profile_status);
        assertEquals(activity.getString(R.string.activity_profile_burn_status_not_saved), status.getText().toString());
    }

    private int count(int code) {
        int n = 0;
        for (byte[] f : device.received) {
            n += f[1] == code ? 1 : 0;
        }
        return n;
    }
}
