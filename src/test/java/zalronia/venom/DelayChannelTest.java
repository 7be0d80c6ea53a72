/*
 * Robolectric tests of the delay page (third tab) and the channel page (fourth tab). setUp
 * connects to a DspDevice whose current preset has FL delay 1.5 ms and FR gain -7 dB. Each test
 * then types into, taps or touches fields and checks the last frame sent for the channel
 * concerned. Fields are found by channel layout first, because every channel layout repeats the
 * same field ids; left_view_1, right_view_1, left_view_2 and right_view_2 are channels 0 to 3 in
 * the frames.
 */
package zalronia.venom;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.DspDevice;
import standin.ShadowDspBluetoothDevice;
import zalronia.venom.entity.Phase;
import zalronia.venom.entity.Profile;
import zalronia.venom.view.widget.BaseLayout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDspBluetoothDevice.class)
public class DelayChannelTest extends DspHarness {

    @Before
    public void setUp() throws Exception {
        connect(new DspDevice("DSP-T5", 0, ceoff(0f)));
    }

    private View in(View screen, int layoutId, int viewId) {
        return screen.findViewById(layoutId).findViewById(viewId);
    }

    private void type(View screen, int layoutId, int fieldId, String text) throws InterruptedException {
        ((EditText) in(screen, layoutId, fieldId)).setText(text);
        // pump lets whatever the change triggers reach the device before the assertions read it.
        pump();
    }

    private void tap(View screen, int layoutId, int viewId) throws InterruptedException {
        in(screen, layoutId, viewId).performClick();
        pump();
    }

    /** Touches each channel's field in turn, 600 ms apart, then lets the waves run 1300 ms more. */
    private void selectInTurn(View screen, int... layoutIds) {
        // Advances only the looper clock, not pump(), whose quiet rounds each add 50 ms and would
        // spoil the 600 ms spacing.
        for (int id : layoutIds) {
            in(screen, id, R.id.text_db).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1300));
    }

    @Test
    public void aChannelLeftWithin1200MsStopsWaving() throws Exception {
        View delay = openTab(R.id.tabThird);
        // Touches fall at 0, 600, 1200 and 1800 ms, and the looper stops at 3700 ms; the first
        // three were each left 600 ms after their touch, while left_view_2 keeps its wave.
        selectInTurn(delay, R.id.left_view_1, R.id.right_view_1, R.id.left_view_3, R.id.left_view_2);
        assertNull(in(delay, R.id.left_view_1, R.id.wave).getAnimation());
        assertNull(in(delay, R.id.right_view_1, R.id.wave).getAnimation());
        assertNull(in(delay, R.id.left_view_3, R.id.wave).getAnimation());
        assertNotNull(in(delay, R.id.left_view_2, R.id.wave).getAnimation());
        View channel = openTab(R.id.tabFourth);
        // Only the two channels left before the last touch are checked here.
        selectInTurn(channel, R.id.left_view_1, R.id.right_view_1, R.id.left_view_2);
        assertNull(in(channel, R.id.left_view_1, R.id.wave).getAnimation());
        assertNull(in(channel, R.id.right_view_1, R.id.wave).getAnimation());
    }

    @Test
    public void typedMillisecondsOrCentimetresSendTheDelay() throws Exception {
        View delay = openTab(R.id.tabThird);
        type(delay, R.id.left_view_1, R.id.text_db, "2.5");
        assertSent(0x38, to(0, 2.5f));
        // text_angle takes centimetres: 68 cm giving 2 ms fits 34 cm per ms.
        type(delay, R.id.right_view_1, R.id.text_angle, "68");
        assertSent(0x38, to(1, 2f));
    }

    @Test
    public void delayStepsSendTheSteppedDelay() throws Exception {
        View delay = openTab(R.id.tabThird);
        // Channel 2 starts at 0 ms, so one plus step gives 0.02 ms and a minus step returns it to
        // 0.
        tap(delay, R.id.left_view_2, R.id.button_plus);
        assertSent(0x38, to(2, 0.02f));
        tap(delay, R.id.left_view_2, R.id.button_minus);
        assertSent(0x38, to(2, 0f));
    }

    @Test
    public void delayMuteSendsTheChannelGainMuted() throws Exception {
        View delay = openTab(R.id.tabThird);
        // Channel 3's speaker sends a gain frame, not a delay frame; its first flag goes to 0,
        // then back to 1.
        tap(delay, R.id.right_view_2, R.id.speaker_icon);
        assertSent(0x37, to(3, 0f, 0, 1));
        tap(delay, R.id.right_view_2, R.id.speaker_icon);
        assertSent(0x37, to(3, 0f, 1, 1));
    }

    @Test
    public void autoCalculateSetsDelaysFromTheSavedDistances() throws Exception {
        ((VenomApplication) activity.getApplication()).getDefaultSharedPfs().edit()
                .putInt("FL_auto_delay", 170).putInt("FR_auto_delay", 102).commit();
        View delay = openTab(R.id.tabThird);
        click(delay, R.id.delay_auto);
        // The delay_auto click starts AutoCalculateActivity for a result; the test builds that
        // activity from the same intent and feeds its result back by hand.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        final ActivityController<AutoCalculateActivity> auto = Robolectric.buildActivity(AutoCalculateActivity.class, request).setup();
        // Waits until the screen has loaded FL's saved 170 before calculating.
        pumpUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ((BaseLayout) auto.get().findViewById(R.id.left_view_1)).getDbText() == 170;
            }
        });
        auto.get().findViewById(R.id.calculate_btn).performClick();
        shadowOf(activity).receiveResult(request, shadowOf(auto.get()).getResultCode(), shadowOf(auto.get()).getResultIntent());
        pump();
        // The sent delays fit (170 − distance) / 34 ms: FL 0, FR 68 / 34 = 2, and channel 5, which
        // has no saved distance, 170 / 34 = 5.
        assertSent(0x38, to(0, 0f));
        assertSent(0x38, to(1, 2f));
        assertSent(0x38, to(5, 5f));
        auto.destroy();
    }

    @Test
    public void delayAndDistanceFieldsRewriteLettersSignsAndExtraDecimals() throws Exception {
        View delay = openTab(R.id.tabThird);
        final ActivityController<AutoCalculateActivity> auto = Robolectric.buildActivity(AutoCalculateActivity.class).setup();
        // Pairs of typed and shown text: a letter and a minus sign show 0, and extra decimals are
        // cut to three on the delay page.
        String[][] typedShown = {{"z", "0"}, {"-5", "0"}, {"1.23456", "1.234"}};
        for (String[] t : typedShown) {
            // The centimetres shown follow the milliseconds, so a typed fraction gives way to theirs.
            for (int field : t[0].contains(".") ? new int[]{R.id.text_db} : new int[]{R.id.text_db, R.id.text_angle}) {
                type(delay, R.id.left_view_1, field, t[0]);
                assertEquals(t[1], ((EditText) in(delay, R.id.left_view_1, field)).getText().toString());
            }
            View distance = auto.get().getWindow().getDecorView();
            type(distance, R.id.left_view_1, R.id.text_db, t[0]);
            // The distance field keeps two decimals, so the expected 1.234 becomes 1.23 there.
            assertEquals(t[1].replace("1.234", "1.23"), ((EditText) in(distance, R.id.left_view_1, R.id.text_db)).getText().toString());
        }
        auto.destroy();
    }

    @Test
    public void channelGainPhaseAndMuteSendTheGainCommand() throws Exception {
        View channel = openTab(R.id.tabFourth);
        // On this page text_db is the gain in dB.
        type(channel, R.id.left_view_1, R.id.text_db, "-10");
        assertSent(0x37, to(0, -10f, 1, 1));
        // Tapping text_angle flips channel 1's second flag from 1 to 0 and keeps its -7 dB.
        tap(channel, R.id.right_view_1, R.id.text_angle);
        assertSent(0x37, to(1, -7f, 1, 0));
        tap(channel, R.id.left_view_2, R.id.speaker_icon);
        assertSent(0x37, to(2, 0f, 0, 1));
    }

    @Test
    public void aGainOfMinusPointReadsAsZero() throws Exception {
        View channel = openTab(R.id.tabFourth);
        type(channel, R.id.left_view_1, R.id.text_db, "-.");
        type(channel, R.id.right_view_1, R.id.text_db, "-.");
        // A bare "-." reads as gain 0 rather than failing to parse.
        assertSent(0x37, to(1, 0f, 1, 1));
    }

    @Test
    public void openingTheChannelPageKeepsAnInvertedPhase() throws Exception {
        Profile profile = activity.getCurrentProfile();
        profile.channels[3].phase = Phase.NEGATIVE_PHASE;
        // Frames are counted before opening: the page must show 180° for the inverted phase
        // without sending anything.
        int sent = device.received.size();
        View channel = openTab(R.id.tabFourth);
        assertEquals(180f, ((BaseLayout) channel.findViewById(R.id.right_view_2)).getAngleText(), 0);
        assertEquals(Phase.NEGATIVE_PHASE, profile.channels[3].phase);
        assertEquals(sent, device.received.size());
    }

    @Test
    public void groupedChannelsTakeTheGainTypedIntoEither() throws Exception {
        View channel = openTab(R.id.tabFourth);
        // With the channels grouped, the last typed value wins for both: -20, not -12.
        click(channel, R.id.channel_group);
        type(channel, R.id.left_view_1, R.id.text_db, "-12");
        type(channel, R.id.right_view_1, R.id.text_db, "-20");
        assertSent(0x37, to(0, -20f, 1, 1));
        assertSent(0x37, to(1, -20f, 1, 1));
    }

    @Test
    public void resetSendsEveryChannelAtMinusFiveUnmutedAndInverted() throws Exception {
        View channel = openTab(R.id.tabFourth);
        // Muting channel 2 first shows that reset also unmutes it: every channel then has first
        // flag 1 and second flag 0.
        tap(channel, R.id.left_view_2, R.id.speaker_icon);
        click(channel, R.id.channel_rest);
        for (int i = 0; i < 6; i++) {
            assertSent(0x37, to(i, -5f, 1, 0));
        }
    }
}
