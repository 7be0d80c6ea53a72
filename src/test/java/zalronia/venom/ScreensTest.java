/*
 * Smoke-tests the screens on Robolectric without a DSP device. It covers the splash handing over
 * to MainActivity, every bottom and left tab opening its page, and custom widgets built from a
 * layout reporting taps. noNetwork, start, shown and click are shared helpers, and
 * ProfileFilesTest reuses noNetwork. shown() idles the main looper before looking, so work that a
 * click or replaceFragment posted has run before the page is checked.
 */
package zalronia.venom;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import zalronia.venom.entity.DspSource;
import zalronia.venom.fragments.ChannelFragment;
import zalronia.venom.fragments.EqualizerFragment;
import zalronia.venom.fragments.EqualizerNewFragment;
import zalronia.venom.fragments.FileListFragment;
import zalronia.venom.fragments.FragmentIds;
import zalronia.venom.fragments.HomeFragment;
import zalronia.venom.fragments.ProfileBurnFragment;
import zalronia.venom.utils.SharePreferenceUtil;
import zalronia.venom.view.listener.DspMainSubSwitchListener;
import zalronia.venom.view.listener.DspSourceSwitchListener;
import zalronia.venom.view.listener.OnCircleTouchListener;
import zalronia.venom.view.widget.CircleViewGroup;
import zalronia.venom.view.widget.SwitchButton;
import zalronia.venom.view.widget.SwitchView;
import zalronia.venom.view.widget.VolumeView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The ad fetches go to a closed local port instead of the network. */
    @BeforeClass
    public static void noNetwork() throws IOException {
        // Binding port 0 picks a free port, and closing it leaves nothing listening there. HTTP
        // requests through the proxy properties set below are therefore refused at once.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    /** MainActivity as after a start whose ad fetch stored the tune-file catalogue. */
    static MainActivity start() {
        SharePreferenceUtil.put("TuneFilesEN_Url", "http://tune.example/");
        SharePreferenceUtil.put("TuneFilesCN_Url", "http://tune.example/");
        // setup() takes the activity through create, start and resume, so it is already showing
        // its first page.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment shown(MainActivity a) {
        // The looper is idled first so pending fragment transactions have run; more than one
        // visible fragment fails the test.
        shadowOf(getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("one page at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    static void click(View v) {
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void welcomeOpensMainOnHomeWhenTheAdFails() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = null;
        // The ad fetch fails against the closed proxy. The splash is polled for up to 800 × 25 ms,
        // with real sleeps and looper idles, until it starts its next activity.
        for (int i = 0; next == null && i < 800; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The main activity is built from the very intent the splash sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void everyPageOpensInsideMain() {
        MainActivity main = start();
        // The second tab asks for a password first; confirming it opens the equalizer page.
        click(main.findViewById(R.id.tabSecond));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password_edit)).setText("666666");
        click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(shown(main) instanceof EqualizerFragment);
        View curve = main.findViewById(R.id.equalizer_view);
        // curLP is read by reflection: 20000 on the first preset tab, 100 after tab 2 is selected.
        assertEquals(20000, (int) ReflectionHelpers.getField(curve, "curLP"));
        ((TabLayout) main.findViewById(R.id.tab_layout_pr)).getTabAt(2).select();
        assertEquals(100, (int) ReflectionHelpers.getField(curve, "curLP"));
        // replaceFragment swaps in the other equalizer page, and only that page is visible
        // afterwards.
        main.replaceFragment(FragmentIds.EQUALIZER, new EqualizerNewFragment());
        assertTrue(shown(main) instanceof EqualizerNewFragment);

        click(main.findViewById(R.id.tabThird));
        // The delay page's auto button starts AutoCalculateActivity, and building it from that
        // intent checks that it can start.
        click(shown(main).getView().findViewById(R.id.delay_auto));
        Intent auto = shadowOf(main).getNextStartedActivity();
        assertEquals(AutoCalculateActivity.class.getName(), auto.getComponent().getClassName());
        Robolectric.buildActivity(AutoCalculateActivity.class, auto).setup();

        click(main.findViewById(R.id.tabFourth));
        assertTrue(shown(main) instanceof ChannelFragment);
        click(main.findViewById(R.id.tabFirst));
        assertTrue(shown(main) instanceof HomeFragment);
        // Foot tab 1 opens the file list and tab 2 the burn page; these are the same indices
        // ProfileFilesTest uses for its left tabs.
        VerticalTabLayout foot = (VerticalTabLayout) main.findViewById(R.id.foot_tab);
        click(foot.getChildAt(1));
        assertTrue(shown(main) instanceof FileListFragment);
        click(foot.getChildAt(2));
        assertTrue(shown(main) instanceof ProfileBurnFragment);
    }

    @Test
    public void unusedControlsBuildFromLayoutAndReportTaps() {
        // A bare Activity hosts the widget layout, so the controls are checked without
        // MainActivity.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setContentView(R.layout.widget_controls);
        shadowOf(getMainLooper()).idle();
        // Every listener appends here, so the final assertion checks both what each control
        // reported and in what order.
        final List<Object> heard = new ArrayList<>();

        int[] ids = {R.id.text_view0, R.id.text_view1, R.id.text_view2, R.id.text_view3, R.id.left_view, R.id.right_view};
        String labels = "";
        for (int id : ids) {
            labels += ((TextView) a.findViewById(id)).getText() + " ";
        }
        // Each label is followed by a space, hence the trailing one.
        assertEquals("BT AUX 4CH 2CH Main Sub ", labels);
        SwitchView source = (SwitchView) a.findViewById(R.id.switch_view);
        source.setDspSourceSwitchListener(new DspSourceSwitchListener() {
            @Override
            public void onDspSourceSwitch(DspSource dspSource) {
                heard.add(dspSource);
            }
        });
        // Item 0 is selected first so that tapping the third label is a change; that tap reports
        // CH_4.
        source.setItemSelected(0, false);
        source.findViewById(R.id.text_view2).performClick();

        SwitchButton mainSub = (SwitchButton) a.findViewById(R.id.switch_button);
        mainSub.setDspMainSubSwitchListener(new DspMainSubSwitchListener() {
            @Override
            public void onDspMainSubSwitch(MainSub side) {
                heard.add(side);
            }
        });
        mainSub.setItemSelected(0, false);
        // Tapping the right label reports SUB.
        mainSub.findViewById(R.id.right_view).performClick();

        VolumeView volume = (VolumeView) a.findViewById(R.id.volume_view);
        TextView title = (TextView) volume.findViewById(R.id.vol_title);
        assertEquals("Volume", title.getText().toString());
        // The volume view starts with text 20, a white title and a background set.
        assertEquals("20", volume.getText());
        assertEquals(a.getResources().getColor(R.color.white), title.getCurrentTextColor());
        assertNotNull(volume.getBackground());
        volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heard.add(v);
            }
        });
        volume.performClick();

        CircleViewGroup dial = (CircleViewGroup) a.findViewById(R.id.circle_view_group);
        dial.setOnMenuItemClickListener(new OnCircleTouchListener() {
            @Override
            public void itemClick(View view, float angle) {
                heard.add(Math.round(angle));
            }
        });
        // The handle starts at 0 degrees; a drag must start on it, 40..90 dp inside the edge.
        float c = dial.getHeight() / 2f, r = c - 65 * a.getResources().getDisplayMetrics().density;
        // c is used for both axes, so it is the center only for a square dial, and r = c - 65 dp
        // is the middle of the 40 to 90 dp band. The press at 5° lands on the handle, and the move
        // to 200° is reported as 200.
        assertTrue(dial.dispatchTouchEvent(at(MotionEvent.ACTION_DOWN, c, r, 5)));
        assertTrue(dial.dispatchTouchEvent(at(MotionEvent.ACTION_MOVE, c, r, 200)));

        assertEquals(Arrays.<Object>asList(DspSource.CH_4, DspMainSubSwitchListener.MainSub.SUB,
                volume, 200), heard);
    }

    private static MotionEvent at(int action, float c, float r, double degrees) {
        // Turns an angle into a point on a circle of radius r around (c, c). Screen y grows
        // downward, so 0° is right of center and angles increase clockwise.
        double rad = Math.toRadians(degrees);
        return MotionEvent.obtain(0, 0, action, (float) (c + r * Math.cos(rad)), (float) (c + r * Math.sin(rad)), 0);
    }
}
