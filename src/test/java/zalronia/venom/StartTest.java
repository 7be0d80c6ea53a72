/*
 * Runs the launch flow under Robolectric against a local AdServer: WelcomeActivity opened through
 * the launcher intent, then MainActivity with its AdShowDialog. waitFor lets background fetches
 * finish in real time but only runs main-thread tasks already due. advance moves the main looper's
 * clock and so drives the countdown. Each test checks the 320 px image, the count taken from the
 * server's 3 s timeout, the saved tune lists, and that MainActivity starts exactly once.
 */
package zalronia.venom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AdServer;
import zalronia.venom.utils.SharePreferenceUtil;
import zalronia.venom.view.AdShowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The splash and the ad dialog against the ad server stand-in (advertise.xml: timeout 3 s, a 320 px image). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new test object for each test, so open, delay or timeout set by one test
     * never reach the next.
     */
    private final AdServer server = new AdServer();

    @Before
    public void startServer() throws IOException {
        // From here on the app's HTTP fetches go through the server as proxy, so whatever host
        // their URLs name is answered locally.
        server.start();
    }

    /** Later fetches go to a closed port, never out. */
    @After
    public void stopServer() throws IOException {
        server.stop();
        ScreensTest.noNetwork();
    }

    /**
     * Checks the condition before each idle, every 10 ms of wall time, for up to 30 s. idle only
     * runs tasks already due, so background callbacks land while no countdown tick is spent.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        fail("timed out");
    }

    /**
     * Runs every task that comes due while the clock moves ahead; advance(1) is one countdown
     * tick, turning "3" into "2".
     */
    private static void advance(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets background fetches end, for 2 s with the clock running on. */
    private static void settle() throws InterruptedException {
        // A 1 s advance follows each 10 ms sleep, so a late fetch has its callback run and any
        // timer it sets runs out.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            advance(1);
        }
    }

    /** The ad image and its count, shown in the splash or the ad dialog. */
    private static TextView assertAd(View screen) {
        ImageView image = (ImageView) screen.findViewById(R.id.welcomeImage);
        // 320 is the width of the image the server draws, so the view holds the downloaded ad.
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        TextView count = (TextView) screen.findViewById(R.id.adTimeOutText);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("3", count.getText().toString());
        return count;
    }

    private static void assertOpensMain(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's list, so a later null means
        // there was no second start.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    private static WelcomeActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        return (WelcomeActivity) Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
    }

    @Test
    public void splashShowsTheAdKeepsTheCatalogueAndOpensMainOnSkipOrAtTheEnd() throws Exception {
        for (boolean skip : new boolean[]{true, false}) {
            final WelcomeActivity splash = launch();
            final View skipButton = splash.findViewById(R.id.adSkipBtn);
            // The skip button turning visible marks the ad as shown; waitFor spent no clock time,
            // so the count still reads 3.
            waitFor(() -> skipButton.getVisibility() == View.VISIBLE);
            TextView count = assertAd(splash.getWindow().getDecorView());
            for (String lang : new String[]{"en", "cn"}) {
                String key = "TuneFiles" + lang.toUpperCase();
                // For "en" the keys are TuneFilesEN_Url and TuneFilesEN_Values, holding the url
                // attribute and the name list of the TuneFilesEN element.
                assertEquals("http://venom.example/mohawk/tune/" + lang + "/", SharePreferenceUtil.getString(key + "_Url"));
                assertEquals("Rock.ceoff,Pop.ceoff,Jazz.ceoff", SharePreferenceUtil.getString(key + "_Values"));
            }
            advance(1);
            assertEquals("2", count.getText().toString());
            assertNull(shadowOf(splash).getNextStartedActivity());
            if (skip) {
                skipButton.performClick();
                shadowOf(getMainLooper()).idle();
            } else {
                advance(3);
            }
            assertOpensMain(splash);
        }
    }

    @Test
    public void withoutANetworkOrWithTheAdClosedTheSplashOpensMainAtOnce() throws Exception {
        server.open = "no";
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the splash must open main straight from setup, before any looper
        // run; the saved info is put back below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final WelcomeActivity offline = launch();
        assertOpensMain(offline);
        settle();
        assertNull(shadowOf(offline).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        final WelcomeActivity closed = launch();
        // open="no" only takes effect once the fetched list is read, so this launch finishes later
        // and must be waited for.
        waitFor(closed::isFinishing);
        assertOpensMain(closed);
        assertEquals(View.GONE, closed.findViewById(R.id.adSkipBtn).getVisibility());
    }

    @Test
    public void aSlowAdListOpensMainOnceAfterFiveSecondsAndShowsNoAd() throws Exception {
        // The response is held back 1 s of wall time, but advance(5) runs at once, so the 5 s
        // timer fires before the list arrives.
        server.delay = 1000;
        WelcomeActivity splash = launch();
        advance(5);
        assertOpensMain(splash);
        // Waits until the late list is stored, then settles, to show that its arrival neither
        // reopens main nor shows the ad.
        waitFor(() -> !SharePreferenceUtil.getString("TuneFilesCN_Values").isEmpty());
        settle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(View.GONE, splash.findViewById(R.id.adSkipBtn).getVisibility());
    }

    @Test
    public void mainShowsTheAdDialogUntilSkipOrTheEndOfItsCount() throws Exception {
        // ShadowDialog.getLatestDialog keeps returning the last dialog shown, so each pass waits
        // for one that differs from the previous pass's dialog.
        Dialog previous = null;
        for (String end : new String[]{"skip", "count", "owner"}) {
            Robolectric.buildActivity(MainActivity.class).setup();
            final Dialog before = previous;
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AdShowDialog && ShadowDialog.getLatestDialog() != before);
            Dialog ad = ShadowDialog.getLatestDialog();
            assertTrue(ad.isShowing());
            TextView count = assertAd(ad.getWindow().getDecorView());
            if (end.equals("skip")) {
                ad.findViewById(R.id.adSkipBtn).performClick();
            } else if (end.equals("owner")) {
                // Dismissed from outside, the dialog must stop its count: 4 s later it still reads
                // 3.
                ad.dismiss();
                advance(4);
                assertEquals("the count stops with the dialog", "3", count.getText().toString());
            } else {
                advance(1);
                assertEquals("2", count.getText().toString());
                assertTrue(ad.isShowing());
                // One second plus three passes the 3 s count, which must close the dialog by
                // itself.
                advance(3);
            }
            assertFalse(ad.isShowing());
            previous = ad;
        }
    }
}
