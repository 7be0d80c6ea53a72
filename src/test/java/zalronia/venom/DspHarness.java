/*
 * Shared setup and helpers for the DSP tests. start() grants permissions, sets Bluetooth on or
 * off, installs the DspDevice and builds MainActivity, so it must run before any helper that reads
 * device or activity; connect() also waits for the sync. The link works on other threads in real
 * time, while the main looper runs only when idled, so pump() alternates short real sleeps with
 * idling. assertSent and to() compare and build frames byte for byte.
 */
package zalronia.venom;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.DspDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.SendManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity linked to a DspDevice stand-in, with helpers to drive it; tests extend it. */
abstract class DspHarness {

    /**
     * Set by start(); tearDown skips null fields, so a test that never started still tears down.
     */
    DspDevice device;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A preset's ceoff bytes with FL delay 1.5 ms and FR gain -7 dB (and the given RL delay). */
    static byte[] ceoff(float rlDelay) {
        Profile p = new Profile();
        p.channels[0].delay = 1.5f;
        p.channels[1].gain = -7f;
        p.channels[2].delay = rlDelay;
        // Converted by the app's own DspCommandManager, so the bytes match what writing this
        // profile sends.
        return new DspCommandManager().convertDspCeoffStructToByteArray(p.buildWriteStruct());
    }

    /** Starts MainActivity with Bluetooth on and a DSP paired, and lets it connect and sync. */
    void connect(DspDevice dsp) throws InterruptedException, IOException {
        start(dsp, true);
        pumpUntilSynced();
    }

    void pumpUntilSynced() throws InterruptedException {
        final SendManager link = SendManager.getInstance();
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Synced means the handshake is done, no reply is awaited, and the device has
                // received a 0x22 request.
                return link.handShake && !link.needWait && device.last(0x22) != null;
            }
        });
    }

    void start(DspDevice dsp, boolean bluetoothOn) throws IOException {
        device = dsp;
        ScreensTest.noNetwork();
        // Frames 16 ms apart, so the channels' endless wave animation does not stall the looper.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // With Bluetooth off, the app first asks to enable it, which DspLinkTest answers.
        adapter.setEnabled(bluetoothOn);
        // Installed before setup(), which takes the activity through onCreate, onStart and
        // onResume.
        DspDevice.install(dsp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper and the link until no more frames reach the device, 20 s at most. */
    void pump() throws InterruptedException {
        int seen = -1;
        // Stops after five rounds in a row without new frames. seen starts at -1, so the first
        // round always counts as traffic; an idle system ends after that round and five quiet
        // ones, advancing the looper clock 5 × 50 = 250 ms.
        for (long end = System.currentTimeMillis() + 20000, quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            device.settle(3000);
            Thread.sleep(quiet == 0 ? 2 : 20);
            quiet = device.received.size() == seen ? quiet + 1 : 0;
            seen = device.received.size();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(quiet == 0 ? 0 : 50));
        }
    }

    /** Pumps until done holds (work on other threads, such as connecting, may take a while), 10 s at most. */
    void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Returns without failing when time runs out, leaving the test's next assertion to report
        // it; one pump can itself last up to 20 s, so the limit is checked only between pumps.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            pump();
        }
    }

    void click(View parent, int id) throws InterruptedException {
        parent.findViewById(id).performClick();
        pump();
    }

    /** Confirms the password dialog with the default password. */
    void enterPassword() throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("666666");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    /** Opens a bottom tab, passing the password dialog with 666666 the first time. */
    View openTab(int tabId) throws InterruptedException {
        click(activity.getWindow().getDecorView(), tabId);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // isShowing skips an earlier dialog that ShadowDialog still reports as latest after it was
        // dismissed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            enterPassword();
        }
        return activity.findViewById(R.id.content_container);
    }

    static byte[] f32(float v) {
        // Little-endian, to match the frames: 1.5f gives 00 00 C0 3F.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array();
    }

    static byte[] cat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            all = Arrays.copyOf(all, all.length + p.length);
            System.arraycopy(p, 0, all, all.length - p.length, p.length);
        }
        return all;
    }

    /** The last frame with this code (for 35..39: to this channel) is this one. */
    void assertSent(int code, byte... payload) {
        byte[] last = null;
        for (byte[] f : device.received) {
            // Byte 1 of a frame is its code and byte 3 its first payload byte, the channel for
            // codes 0x35 to 0x39; those codes need a payload, since payload[0] is read. Example:
            // assertSent(0x38, to(2, 0.02f)) compares only with the last 0x38 frame whose byte 3
            // is 2.
            last = f[1] == code && (code < 0x35 || code > 0x39 || f[3] == payload[0]) ? f : last;
        }
        assertArrayEquals(DspCommandManager.frame(code, payload), last);
    }

    static byte[] to(int channel, float value, int... flags) {
        // The payload is the channel, then the flag bytes, then the float: to(3, 0f, 0, 1) gives
        // 03 00 01 00 00 00 00.
        byte[] head = new byte[flags.length + 1];
        head[0] = (byte) channel;
        for (int i = 0; i < flags.length; i++) {
            head[i + 1] = (byte) flags[i];
        }
        return cat(head, f32(value));
    }

    @After
    public void tearDown() {
        // @After runs even after a failed assertion, so the link is dropped and the activity
        // destroyed either way.
        if (device != null) {
            device.drop();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
