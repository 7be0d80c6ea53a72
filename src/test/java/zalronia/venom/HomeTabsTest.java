/*
 * Checks Home's source strip, preset strip and vertical left tab bar with no DSP connected, using
 * the start, click and shown helpers of ScreensTest. Each test starts a fresh MainActivity and
 * clicks the strips' child views the way a user would. It then asserts the Profile fields, the
 * fragment shown, the dialogs raised or the files written. Network access is cut once for the
 * class before any test runs.
 */
package zalronia.venom;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.Profile;
import zalronia.venom.fragments.EqualizerFragment;
import zalronia.venom.fragments.FileListFragment;
import zalronia.venom.fragments.HomeFragment;
import zalronia.venom.utils.AppUtils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalronia.venom.ScreensTest.click;
import static zalronia.venom.ScreensTest.shown;

/** Home's source, preset and left tabs with no DSP linked (the bytes sent are DspLinkTest's). */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Activity of the running test; each test assigns it from ScreensTest.start before the helpers
     * below use it.
     */
    private MainActivity a;

    @BeforeClass
    public static void noNetwork() throws IOException {
        ScreensTest.noNetwork();
    }

    private TabLayout strip(int id) {
        return (TabLayout) a.findViewById(id);
    }

    private void tap(int stripId, int position) {
        // A TabLayout's first child holds the tab views, so position indexes the tabs directly.
        click(((ViewGroup) strip(stripId).getChildAt(0)).getChildAt(position));
    }

    private View leftTab(int position) {
        click(((ViewGroup) a.findViewById(R.id.foot_tab)).getChildAt(position));
        // Returns the root view of whichever fragment is shown after the tap.
        return shown(a).getView();
    }

    @Test
    public void sourceAndPresetTabsSetTheProfileAndReturningHomeShowsIt() {
        a = ScreensTest.start();
        Profile p = a.getCurrentProfile();
        // Position 1 gives AUX and 3 gives CH_2; position 2 is checked below as CH_4.
        tap(R.id.source_switch, 1);
        assertEquals(DspSource.AUX, p.dspSource);
        tap(R.id.source_switch, 3);
        assertEquals(DspSource.CH_2, p.dspSource);
        tap(R.id.tablayout_pr, 3);
        // Tapping preset tab 3 must not change currentPrIndex yet.
        assertEquals("no profile shown yet", 0, p.currentPrIndex);

        // The profile is edited directly, then Home is left and shown again, so both strips must
        // be rebuilt from these values.
        p.dspSource = DspSource.CH_4;
        p.currentPrIndex = 1;
        p.presentOccupy[1] = 1;
        leftTab(0);
        a.onBackPressed();
        assertTrue(shown(a) instanceof HomeFragment);
        assertEquals(2, strip(R.id.source_switch).getSelectedTabPosition());
        assertEquals(DspSource.CH_4, p.dspSource);
        TabLayout presets = strip(R.id.tablayout_pr);
        assertEquals(1, presets.getSelectedTabPosition());
        // Tab 0 gets the not-saved label. Tab 1, whose presentOccupy entry is 1, gets the saved
        // label followed by its number, 2.
        assertEquals(a.getString(R.string.fragment_home_tablayout_pr_config_not_saved), presets.getTabAt(0).getText());
        assertEquals(a.getString(R.string.fragment_home_tablayout_pr_config_saved) + 2, presets.getTabAt(1).getText());
        // After the return, preset taps update currentPrIndex again.
        tap(R.id.tablayout_pr, 5);
        assertEquals(5, p.currentPrIndex);
    }

    @Test
    public void shareAndOpenPushTheFileListInTheirModesAndSaveAsksTheName() {
        a = ScreensTest.start();
        View share = leftTab(0);
        assertTrue(shown(a) instanceof FileListFragment);
        // Share opens the file list with its title bar gone; open, below, shows it.
        assertEquals(View.GONE, share.findViewById(R.id.title_bar).getVisibility());
        a.onBackPressed();
        View open = leftTab(1);
        assertTrue(shown(a) instanceof FileListFragment);
        assertEquals(View.VISIBLE, open.findViewById(R.id.title_bar).getVisibility());
        a.onBackPressed();

        leftTab(3);
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(name.isShowing());
        ((EditText) name.findViewById(R.id.fragment_home_save_file_edit)).setText("cancelled");
        click(name.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(name.isShowing());
        // Cancel must write no file under the typed name.
        assertFalse(new File(AppUtils.APP_PATH, "cancelled.ceoff").exists());
        assertTrue(shown(a) instanceof HomeFragment);
    }

    @Test
    public void aTapOnTheCheckedLeftTabRunsItsActionAgain() {
        a = ScreensTest.start();
        leftTab(0);
        a.onBackPressed();
        leftTab(0);
        assertTrue(shown(a) instanceof FileListFragment);
        a.onBackPressed();
        leftTab(3);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        click(first.getButton(AlertDialog.BUTTON_NEGATIVE));
        leftTab(3);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // A tap on the already checked tab must raise a new dialog rather than be ignored.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
    }

    @Test
    public void anEmptyFileNameWritesNoFile() {
        // Storage permission is granted so that a missing file can only come from the empty name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = ScreensTest.start();
        leftTab(3);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(new File(AppUtils.APP_PATH, ".ceoff").exists());
    }

    /**
     * Starts a fresh activity, opens the password prompt from left tab 2, types the password and
     * presses the given button.
     */
    private AlertDialog write(String password, int button) {
        a = ScreensTest.start();
        leftTab(2);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password_edit)).setText(password);
        click(prompt.getButton(button));
        return prompt;
    }

    @Test
    public void writeAsksThePasswordAndModifyTakesOnlyTheDefault() {
        // A wrong password is refused under both the positive and the neutral button, leaving Home
        // shown and the activity not authed.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            ShadowToast.reset();
            write("123456", button);
            assertTrue(ShadowToast.showedToast(a.getString(R.string.dialog_password_error)));
            assertTrue(shown(a) instanceof HomeFragment);
            assertFalse(a.getAuthed());
        }
        // The default password with the neutral button opens a second dialog for changing it.
        AlertDialog prompt = write("666666", AlertDialog.BUTTON_NEUTRAL);
        AlertDialog modify = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(prompt, modify);
        assertTrue(modify.isShowing());
        click(modify.getButton(AlertDialog.BUTTON_NEGATIVE));
        // After cancelling, the equalizer tab opens with no further prompt.
        click(a.findViewById(R.id.tabSecond));
        assertTrue("authed once for every page", shown(a) instanceof EqualizerFragment);
    }

    @Test
    public void sharingToWechatWithoutWechatAsksToInstallIt() throws Exception {
        File file = new File(AppUtils.APP_PATH, "tabs.ceoff");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 810 zero bytes give the list one entry to share; the file is deleted in finally even
            // if an assertion fails.
            out.write(new byte[810]);
        }
        try {
            a = ScreensTest.start();
            View files = leftTab(0);
            ListView list = (ListView) files.findViewById(R.id.file_list);
            // The adapter is set only once loading finishes, so this polls for up to about ten
            // seconds.
            for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            }
            click(list.getAdapter().getView(0, null, list).findViewById(R.id.share_button));
            click(files.findViewById(R.id.shareWechatImage));
            assertEquals("please install wechat first!", ShadowToast.getTextOfLatestToast());
            // No activity started during the share may target that package.
            for (Intent sent; (sent = shadowOf(a).getNextStartedActivity()) != null; ) {
                assertNotEquals("com.tencent.mm", sent.getPackage());
            }
        } finally {
            file.delete();
        }
    }
}
