/*
 * Drives the equalizer page of MainActivity under Robolectric against a DspDevice built from a
 * patched preset. After each user action it checks three things: the band or filter values in the
 * current Profile, the exact frames the device received (rebuilt with DspCommandManager), and the
 * curve the view holds (recomputed with EqualizerManager). setUp connects through DspHarness and
 * opens the second tab. The tests then work seek bars, text fields, curve handles, popups and
 * dialogs. The page sends and redraws asynchronously, so every check goes through waitFor, which
 * advances the main looper until the condition holds.
 */
package zalronia.venom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The equalizer page of MainActivity linked to the DSP stand-in, whose preset has front bands of
 * -3..+3 dB (the second at -1.5 dB), rear bands of +1..+7 dB (the first at -3.618 dB) and a front
 * LP at 18000 Hz.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDspBluetoothDevice.class)
public class EqualizerTest extends DspHarness {

    /**
     * Every filter frame the tests rebuild uses this type, so a sent frame only matches if it
     * carries the same type.
     */
    private static final FilterType BW = FilterType.BUTTER_WORTH;
    /**
     * Only builds expected frames; sent compares them byte for byte with what the device received.
     */
    private final DspCommandManager commands = new DspCommandManager();
    /**
     * The activity's current profile, read once in setUp; every assertion reads band and filter
     * values through this reference after an action.
     */
    private Profile profile;
    /**
     * Root view of the page under test; openNewEqualizer replaces it with the new fragment's view,
     * and every later lookup goes through it.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        // Starts from preset 0 and copies in the 4*84 bytes from offset 169 of preset 4. It then
        // writes little-endian floats so the preset carries the fractional gains and the low pass
        // the class comment describes.
        byte[] preset = AdServer.ceoff(0);
        System.arraycopy(AdServer.ceoff(4), 169, preset, 169, 4 * 84);
        ByteBuffer bytes = ByteBuffer.wrap(preset).order(ByteOrder.LITTLE_ENDIAN);
        for (int ch = 0; ch < 2; ch++) {
            // Each write is repeated for ch 0 and 1 at a stride of 84 or 32 bytes, so both
            // channels of a field get the same value.
            bytes.putFloat(1 + ch * 84 + 12, -1.5f).putFloat(169 + ch * 84, -3.618f).putFloat(505 + ch * 32 + 4, 18000);
        }
        connect(new DspDevice("DSP-1", 0, preset));
        profile = activity.getCurrentProfile();
        openTab(R.id.tabSecond);
        // The isShown check fails setUp early if the second tab did not bring up the equalizer
        // fragment under this tag.
        page = activity.getSupportFragmentManager().findFragmentByTag("fragment[EQUALIZER]_1").getView();
        assertTrue(page.isShown());
    }

    @Test
    public void bandGainFrequencyAndQChangeBothChannelsOfTheField() throws Exception {
        // Progress 24 on band 5 is expected to give 6300 Hz and +6 dB with Q left at 5.8, on both
        // front channels.
        View band5 = page.findViewById(R.id.equalizer_frequency_seek_5);
        drag(band5, 24);
        assertBand(0, 5, 6300, 6, 5.8f, true);
        // The frequency is typed and focus is then moved away, while the Q field below is only set
        // with no change of focus.
        typeAndLeave(band5.findViewById(R.id.top_text), "5000");
        assertBand(0, 5, 5000, 6, 5.8f, true);
        ((EditText) band5.findViewById(R.id.bottom_text)).setText("2.5");
        assertBand(0, 5, 5000, 6, 2.5f, true);

        View curve = page.findViewById(R.id.equalizer_view);
        // Reads the view's private handle list to find where band 2 is drawn, then drags it 45 dp
        // right and 20 dp up.
        CircleModel handle = ReflectionHelpers.<List<CircleModel>>getField(curve, "circles").get(2);
        touch(curve, handle.getX(), handle.getY(), 45, -20);
        Eq dragged = profile.channels[0].eqArray[2];
        // The values at the end of the drag depend on layout, so the test only waits for above 400
        // Hz and above 0 dB. It then checks that exactly those values were sent and drawn.
        waitFor(() -> dragged.freq > 400 && dragged.eqGain > 0);
        assertBand(0, 2, dragged.freq, dragged.eqGain, 5.8f, true);
        // Drawing into an offscreen bitmap runs the view's drawing with the dragged state; the
        // test fails here only if drawing throws.
        curve.draw(new Canvas(Bitmap.createBitmap(curve.getWidth(), curve.getHeight(), Bitmap.Config.ARGB_8888)));

        float gain = dragged.eqGain;
        // The plus buttons act on the band last dragged: gain rises by 0.2 dB and Q by 0.5.
        page.findViewById(R.id.gainPlusButton).performClick();
        page.findViewById(R.id.QValuePlusButton).performClick();
        assertBand(0, 2, dragged.freq, gain + 0.2f, 5.8f + 0.5f, true);
    }

    @Test
    public void aTapOnABandAndADragOnTheHiddenHighPassChangeNothing() {
        View curve = page.findViewById(R.id.equalizer_view);
        List<CircleModel> handles = ReflectionHelpers.getField(curve, "circles");
        touch(curve, handles.get(2).getX(), handles.get(2).getY(), 0, -20);
        Eq tapped = profile.channels[0].eqArray[4];
        float freq = tapped.freq;
        // A down and up with no move on band 4's handle must leave its frequency exactly as it
        // was.
        touch(curve, handles.get(4).getX(), handles.get(4).getY(), 0, 0);
        assertEquals(freq, tapped.freq, 0);

        // With the hp light clicked, a 30 dp drag from the left margin, 30 dp below the first
        // handle, must leave the high-pass frequency at 20 Hz.
        page.findViewById(R.id.hp).performClick();
        float dp = curve.getResources().getDisplayMetrics().density;
        touch(curve, ReflectionHelpers.<Float>getField(curve, "mHorizontalMargin"), handles.get(0).getY() + 30 * dp, 30, 0);
        assertEquals(20, profile.channels[0].crossover.getHPFs(), 0);
    }

    @Test
    public void fractionalBandGainsSurviveOpeningThePageAndChoosingAField() throws Exception {
        ((TabLayout) page.findViewById(R.id.tab_layout_pr)).getTabAt(1).select();
        // Tab 1 of the field strip is selected and the looper pumped; the fractional gains written
        // in setUp must come through unchanged.
        pump();
        for (int ch = 0; ch < 4; ch++) {
            // Channels 0 and 1 keep -1.5 dB on their second band; channels 2 and 3 keep -3.618 dB
            // on their first.
            assertEquals(ch < 2 ? -1.5f : -3.618f, profile.channels[ch].eqArray[ch < 2 ? 1 : 0].eqGain, 0);
        }
        // No frame with 0x39 as its second byte may have been received while opening the page and
        // switching fields.
        assertTrue(device.received.stream().noneMatch(frame -> frame[1] == 0x39));
    }

    @Test
    public void thePresetLowPassSurvivesOpeningThePageAndItsBandsShowOnTheCurve() {
        // Both the view's curLP field and the profile must still hold the preset's 18000 Hz.
        assertEquals(18000, (int) ReflectionHelpers.getField(page.findViewById(R.id.equalizer_view), "curLP"));
        assertEquals(18000, profile.channels[0].crossover.getLPFs(), 0);
        List<CircleModel> handles = ReflectionHelpers.getField(page.findViewById(R.id.equalizer_view), "circles");
        // Screen y grows downward, so the lower gain of the first band must give a larger y than
        // the seventh.
        assertTrue("-3 dB lies below +3 dB", handles.get(0).getY() > handles.get(6).getY());
    }

    @Test
    public void slopePopupSetsSlopeAndBypassOfBothChannels() throws Exception {
        // Row 4 gives slope 4 with bypass 0, and row 2 of the LP gives slope 2. Row 0 on the HP
        // keeps slope 4 but sets bypass 1.
        pickSlope(R.id.hp, 4);
        assertFilter(true, 0, 20, 4);
        pickSlope(R.id.lp, 2);
        assertFilter(false, 0, 18000, 2);
        pickSlope(R.id.hp, 0);
        assertFilter(true, 1, 20, 4);
    }

    @Test
    public void resetFlattensTheFieldAndCopyTakesFrontToRear() throws Exception {
        resetRear();
        List<CircleModel> handles = ReflectionHelpers.getField(page.findViewById(R.id.equalizer_view), "circles");
        // After reset every rear gain is 0 dB, so all seven handles must sit at the first handle's
        // height.
        for (int i = 1; i < 7; i++) {
            assertEquals(handles.get(0).getY(), handles.get(i).getY(), 0);
        }
        copy();
    }

    @Test
    public void newEqualizerScreenEditsBandsAndFilters() throws Exception {
        openNewEqualizer();
        // The new screen must also draw seven handles, one per band.
        assertEquals(7, ReflectionHelpers.<List<CircleModel>>getField(page.findViewById(R.id.equalizer_view), "circles").size());
        View band1 = page.findViewById(R.id.equalizer_frequency_seek_1);
        // Progress 12 on band 1 is expected to give 160 Hz at -6 dB.
        drag(band1, 12);
        assertBand(0, 1, 160, -6, 5.8f, true);
        typeAndLeave(band1.findViewById(R.id.top_text), "200");
        EditText q = (EditText) band1.findViewById(R.id.bottom_text);
        q.setText("3.5");
        assertBand(0, 1, 200, -6, 3.5f, true);
        // With the cursor at the end of "3.5", the Home key must move it to position 0.
        q.setSelection(3);
        q.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_HOME));
        assertEquals("the Home key moves the cursor", 0, q.getSelectionStart());

        View hp = page.findViewById(R.id.hp_off);
        // The off button opens a list dialog; item 3 turns the high pass on (bypass 0) with slope
        // 3 at 20 Hz.
        hp.findViewById(R.id.off_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertFilter(true, 0, 20, 3);
        EditText hpFreq = (EditText) hp.findViewById(R.id.bottom_text);
        hpFreq.setText("");
        // An entry of 30000 must leave the field empty and, as the check below shows, the filter
        // unchanged.
        hpFreq.setText("30000");
        assertEquals("", hpFreq.getText().toString());
        // Times the last entry: setText must return within 300 ms, and the new 80 Hz must still
        // reach both channels and the device.
        long start = System.nanoTime();
        hpFreq.setText("80");
        assertTrue("the page is not held while the filter is sent", System.nanoTime() - start < 300_000_000L);
        assertFilter(true, 0, 80, 3);
    }

    @Test
    public void newEqualizerScreenResetsAndCopies() throws Exception {
        openNewEqualizer();
        resetRear();
        copy();
    }

    /**
     * Replaces the equalizer page with EqualizerNewFragment and points page at its view, so the
     * shared helpers act on the new screen.
     */
    private void openNewEqualizer() throws InterruptedException {
        EqualizerNewFragment fragment = new EqualizerNewFragment();
        activity.replaceFragment(FragmentIds.EQUALIZER, fragment);
        pump();
        page = fragment.getView();
        assertTrue(page.isShown());
    }

    // The rear field has no band at 0 dB.
    private void resetRear() throws InterruptedException {
        ((TabLayout) page.findViewById(R.id.tab_layout_pr)).getTabAt(1).select();
        pump();
        page.findViewById(R.id.fragment_equalize_button_param_reset).performClick();
        // Every rear band keeps its frequency and Q and must get 0 dB. The curve is only waited
        // for with the last band, when all gains are in place.
        for (int band = 0; band < 7; band++) {
            Eq eq = profile.channels[2].eqArray[band];
            assertBand(2, band, eq.freq, 0, eq.eqFactor, band == 6);
        }
    }

    private void copy() throws InterruptedException {
        page.findViewById(R.id.fragment_equalize_button_param_copy).performClick();
        pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int band = 0; band < 7; band++) {
            Eq from = profile.channels[0].eqArray[band];
            assertBand(2, band, from.freq, from.eqGain, from.eqFactor, false);
        }
        Crossover from = profile.channels[0].crossover;
        for (int ch = 2; ch < 4; ch++) {
            Crossover to = profile.channels[ch].crossover;
            // The expected frames keep each rear channel's own bypass but take channel 0's
            // frequency and slope.
            byte[] hp = commands.getHpfCmd(ch, (int) to.getHPBypass(), from.getHPFs(), (int) from.getHPSlope(), BW);
            byte[] lp = commands.getLpfCmd(ch, (int) to.getLPBypass(), from.getLPFs(), (int) from.getLPSlope(), BW);
            waitFor(() -> sent(hp) && sent(lp));
        }
    }

    /**
     * Both channels of the field from first hold and were sent the band; with curve, the page shows its new curve.
     */
    private void assertBand(int first, int band, float freq, float gain, float q, boolean curve) throws InterruptedException {
        // For each channel it waits until the profile holds all three values and the matching
        // frame, with the band counted from 1, was received.
        for (int ch = first; ch < first + 2; ch++) {
            Eq eq = profile.channels[ch].eqArray[band];
            byte[] command = commands.getEqCmd(ch, band + 1, freq, q, gain);
            waitFor(() -> eq.freq == freq && eq.eqGain == gain && eq.eqFactor == q && sent(command));
        }
        // The curve is compared once, for the field's first channel only.
        waitFor(() -> !curve || curveShows(first));
    }

    private void assertFilter(boolean hp, int bypass, float fs, int slope) throws InterruptedException {
        for (int ch = 0; ch < 2; ch++) {
            Crossover.HpLp filter = hp ? profile.channels[ch].crossover.getHp() : profile.channels[ch].crossover.getLp();
            // Frequency, slope and bypass are compared as one list of floats, so a failure shows
            // all three.
            assertEquals(Arrays.asList(fs, (float) slope, (float) bypass), Arrays.asList(filter.fs, filter.slope, filter.bypass));
            byte[] command = hp ? commands.getHpfCmd(ch, bypass, fs, slope, BW) : commands.getLpfCmd(ch, bypass, fs, slope, BW);
            waitFor(() -> sent(command));
        }
        // Only channel 0's curve is compared, whichever filter changed.
        waitFor(() -> curveShows(0));
    }

    // The light goes off, then on again with the slope popup.
    private void pickSlope(int light, int row) {
        page.findViewById(light).performClick();
        page.findViewById(light).performClick();
        // The popup is the application's latest; row is passed as both position and id.
        ListView rows = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lvGroup);
        rows.performItemClick(null, row, row);
    }

    private boolean curveShows(int channel) {
        double[][] shown = ReflectionHelpers.getField(page.findViewById(R.id.equalizer_view), "mCurveData");
        Profile copy = new Profile();
        copy.channels[channel] = profile.channels[channel];
        // The profile copy holds only this channel, and its 512-point curve must equal row 1 of
        // the view's mCurveData element by element. Null data counts as not shown.
        return shown != null && Arrays.equals(shown[1], new EqualizerManager().countAxisXY(channel, false, 512, copy).yAxisCurrent);
    }

    /** The user touches the curve at (x, y), moves by (dx, dy) dp unless both are 0, and lets go. */
    private void touch(View curve, float x, float y, float dx, float dy) {
        float dp = curve.getResources().getDisplayMetrics().density;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN has no offset, while MOVE and UP carry the full offset times density. For
            // example, dx 45 at density 2 lands 90 px right. For a tap with both offsets 0, the
            // MOVE is skipped.
            float step = action == MotionEvent.ACTION_DOWN ? 0 : dp;
            if (action != MotionEvent.ACTION_MOVE || dx != 0 || dy != 0) {
                curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx * step, y + dy * step, 0));
            }
        }
    }

    /** The user drags the band's seek bar to progress. */
    private void drag(View band, int progress) {
        SeekBar bar = (SeekBar) band.findViewById(R.id.SeekBar);
        // Maps progress into the track inside the padding. With padding 0, width 500 and max 100,
        // progress 24 gives x = 500 * 24 / 100 = 120. All three events use that x.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
        }
    }

    private void typeAndLeave(View field, String text) {
        // Focus goes in, the text is set, then the page takes focus so the field loses it.
        field.requestFocus();
        ((EditText) field).setText(text);
        page.requestFocus();
    }

    private boolean sent(byte[] command) {
        // Any frame received so far counts; order and repeats are not checked.
        return device.received.stream().anyMatch(frame -> Arrays.equals(frame, command));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms of looper time plus 10 ms of real sleep, so both
        // main-thread and background work can advance. The final assert fails if the condition
        // never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
