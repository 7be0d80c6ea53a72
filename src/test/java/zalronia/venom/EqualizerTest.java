package zalronia.venom;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdServer;
import standin.DspDevice;
import standin.ShadowDspBluetoothDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.Profile;
import zalronia.venom.fragments.CircleModel;
import zalronia.venom.fragments.EqualizerNewFragment;
import zalronia.venom.fragments.FragmentIds;
import zalronia.venom.manager.EqualizerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The equalizer page as a user reaches it: MainActivity connected to the DSP stand-in, whose
 * current preset has front bands of -3..+3 dB and rear bands of +1..+7 dB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDspBluetoothDevice.class)
public class EqualizerTest {

    private final DspCommandManager commands = new DspCommandManager();
    private AdServer server;
    private DspDevice device;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        server.open = "no";
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        byte[] preset = AdServer.ceoff(0);
        System.arraycopy(AdServer.ceoff(4), 169, preset, 169, 4 * 84);
        device = new DspDevice("DSP-1", 0, preset);
        DspDevice.install(device);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.getCurrentProfile().channels[2].eqArray[0].eqGain == 1);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        device.drop();
        server.stop();
    }

    @Test
    public void bandGainFrequencyAndQChangeBothChannelsOfTheField() throws Exception {
        Fragment page = openEqualizer();
        View band5 = page.getView().findViewById(R.id.equalizer_frequency_seek_5);
        ((SeekBar) band5.findViewById(R.id.SeekBar)).setProgress(24);
        assertBand(page, 0, 5, 6300, 6, 5.8f);
        typeAndLeave(page, band5.findViewById(R.id.top_text), "5000");
        assertBand(page, 0, 5, 5000, 6, 5.8f);
        ((EditText) band5.findViewById(R.id.bottom_text)).setText("2.5");
        assertBand(page, 0, 5, 5000, 6, 2.5f);

        View curve = page.getView().findViewById(R.id.equalizer_view);
        waitFor(() -> curve.getWidth() > 0);
        CircleModel handle = ReflectionHelpers.<List<CircleModel>>getField(curve, "circles").get(2);
        float x = handle.getX();
        float y = handle.getY();
        float dp = curve.getResources().getDisplayMetrics().density;
        touch(curve, MotionEvent.ACTION_DOWN, x, y);
        touch(curve, MotionEvent.ACTION_MOVE, x + 45 * dp, y - 20 * dp);
        touch(curve, MotionEvent.ACTION_UP, x + 45 * dp, y - 20 * dp);
        Eq dragged = activity.getCurrentProfile().channels[0].eqArray[2];
        waitFor(() -> dragged.freq > 400 && dragged.eqGain > 0);
        assertBand(page, 0, 2, dragged.freq, dragged.eqGain, 5.8f);

        float gain = dragged.eqGain;
        page.getView().findViewById(R.id.gainPlusButton).performClick();
        page.getView().findViewById(R.id.QValuePlusButton).performClick();
        assertBand(page, 0, 2, dragged.freq, gain + 0.2f, 5.8f + 0.5f);
    }

    @Test
    public void slopePopupSetsSlopeAndBypassOfBothChannels() throws Exception {
        Fragment page = openEqualizer();
        pickSlope(page, R.id.hp, 4);
        assertFilter(page, true, 0, 20, 4);
        pickSlope(page, R.id.lp, 2);
        assertFilter(page, false, 0, 20000, 2);
        pickSlope(page, R.id.hp, 0);
        assertFilter(page, true, 1, 20, 4);
    }

    @Test
    public void copyFrontToRear() throws Exception {
        Fragment page = openEqualizer();
        copy(page);
    }

    @Test
    public void resetFlattensTheSelectedField() throws Exception {
        Fragment page = openEqualizer();
        ((TabLayout) page.getView().findViewById(R.id.tab_layout_pr)).getTabAt(1).select();
        idle();
        View curve = page.getView().findViewById(R.id.equalizer_view);
        List<CircleModel> handles = ReflectionHelpers.getField(curve, "circles");
        assertTrue(handles.get(0).getY() != handles.get(6).getY());
        page.getView().findViewById(R.id.fragment_equalize_button_param_reset).performClick();
        assertFlat(page, 2);
        for (int i = 1; i < 7; i++) {
            assertEquals(handles.get(0).getY(), handles.get(i).getY(), 0);
        }
    }

    @Test
    public void newEqualizerScreenEditsBandsAndFilters() throws Exception {
        Fragment page = openNewEqualizer();
        View band1 = page.getView().findViewById(R.id.equalizer_frequency_seek_1);
        ((SeekBar) band1.findViewById(R.id.SeekBar)).setProgress(12);
        assertBand(page, 0, 1, 160, -6, 5.8f);
        typeAndLeave(page, band1.findViewById(R.id.top_text), "200");
        ((EditText) band1.findViewById(R.id.bottom_text)).setText("3.5");
        assertBand(page, 0, 1, 200, -6, 3.5f);

        View hp = page.getView().findViewById(R.id.hp_off);
        hp.findViewById(R.id.off_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertFilter(page, true, 0, 20, 3);
        ((EditText) hp.findViewById(R.id.bottom_text)).setText("80");
        assertFilter(page, true, 0, 80, 3);
    }

    @Test
    public void newEqualizerScreenResetsAndCopies() throws Exception {
        Fragment page = openNewEqualizer();
        ((TabLayout) page.getView().findViewById(R.id.tab_layout_pr)).getTabAt(1).select();
        page.getView().findViewById(R.id.fragment_equalize_button_param_reset).performClick();
        assertFlat(page, 2);
        copy(page);
    }

    private Fragment openEqualizer() throws InterruptedException {
        activity.findViewById(R.id.tabSecond).performClick();
        idle();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password_edit)).setText("666666");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment[EQUALIZER]_1");
    }

    private Fragment openNewEqualizer() throws InterruptedException {
        openEqualizer();
        EqualizerNewFragment page = new EqualizerNewFragment();
        activity.replaceFragment(FragmentIds.EQUALIZER, page);
        settle();
        assertTrue(page.isVisible());
        return page;
    }

    private void copy(Fragment page) throws InterruptedException {
        page.getView().findViewById(R.id.fragment_equalize_button_param_copy).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Profile profile = activity.getCurrentProfile();
        for (int ch = 2; ch < 4; ch++) {
            for (int band = 0; band < 7; band++) {
                Eq from = profile.channels[0].eqArray[band];
                Eq to = profile.channels[ch].eqArray[band];
                byte[] command = commands.getEqCmd(ch, band + 1, from.freq, from.eqFactor, from.eqGain);
                waitFor(() -> to.freq == from.freq && to.eqGain == from.eqGain && to.eqFactor == from.eqFactor && sent(command));
            }
            Crossover from = profile.channels[0].crossover;
            Crossover to = profile.channels[ch].crossover;
            byte[] hp = commands.getHpfCmd(ch, (int) to.getHPBypass(), from.getHPFs(), (int) from.getHPSlope(), FilterType.BUTTER_WORTH);
            byte[] lp = commands.getLpfCmd(ch, (int) to.getLPBypass(), from.getLPFs(), (int) from.getLPSlope(), FilterType.BUTTER_WORTH);
            waitFor(() -> sent(hp) && sent(lp));
        }
    }

    private void assertFlat(Fragment page, int first) throws InterruptedException {
        for (int band = 0; band < 7; band++) {
            for (int ch = first; ch < first + 2; ch++) {
                Eq eq = activity.getCurrentProfile().channels[ch].eqArray[band];
                byte[] command = commands.getEqCmd(ch, band + 1, eq.freq, eq.eqFactor, 0);
                waitFor(() -> eq.eqGain == 0 && sent(command));
            }
        }
        waitFor(() -> curveShows(page, first));
    }

    private void assertBand(Fragment page, int first, int band, float freq, float gain, float q) throws InterruptedException {
        for (int ch = first; ch < first + 2; ch++) {
            Eq eq = activity.getCurrentProfile().channels[ch].eqArray[band];
            byte[] command = commands.getEqCmd(ch, band + 1, freq, q, gain);
            waitFor(() -> eq.freq == freq && eq.eqGain == gain && eq.eqFactor == q && sent(command));
        }
        waitFor(() -> curveShows(page, first));
    }

    private void assertFilter(Fragment page, boolean hp, int bypass, float fs, int slope) throws InterruptedException {
        for (int ch = 0; ch < 2; ch++) {
            Crossover.HpLp filter = hp ? activity.getCurrentProfile().channels[ch].crossover.getHp()
                    : activity.getCurrentProfile().channels[ch].crossover.getLp();
            assertEquals(Arrays.asList(fs, (float) slope, (float) bypass), Arrays.asList(filter.fs, filter.slope, filter.bypass));
            byte[] command = hp ? commands.getHpfCmd(ch, bypass, fs, slope, FilterType.BUTTER_WORTH)
                    : commands.getLpfCmd(ch, bypass, fs, slope, FilterType.BUTTER_WORTH);
            waitFor(() -> sent(command));
        }
        waitFor(() -> curveShows(page, 0));
    }

    private void pickSlope(Fragment page, int id, int row) {
        View light = page.getView().findViewById(id);
        light.performClick();
        light.performClick();
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvGroup);
        rows.performItemClick(null, row, row);
    }

    /**
     * The curve the page shows is the one EqualizerManager gives for the field's first channel.
     */
    private boolean curveShows(Fragment page, int channel) {
        double[][] shown = ReflectionHelpers.getField(page.getView().findViewById(R.id.equalizer_view), "mCurveData");
        Profile copy = new Profile();
        copy.channels[channel] = activity.getCurrentProfile().channels[channel];
        return shown != null && Arrays.equals(shown[1], new EqualizerManager().countAxisXY(channel, false, 512, copy).yAxisCurrent);
    }

    private void typeAndLeave(Fragment page, View field, String text) {
        field.requestFocus();
        ((EditText) field).setText(text);
        page.getView().requestFocus();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private boolean sent(byte[] command) {
        for (byte[] frame : device.received) {
            if (Arrays.equals(frame, command)) {
                return true;
            }
        }
        return false;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Lets the page's throttled seek bars and delayed sends run out.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
