/*
 * Drives MainActivity's profile-file screens end to end on Robolectric. It covers saving the
 * current profile to the app folder, loading a saved file from the share or open list, and
 * fetching a catalogue file through DownloadManager. It also covers sharing and deleting rows, and
 * opening a file from a view intent. Each test starts from catalogue(), connects a device through
 * the inherited harness, and taps views with tap() so queued work runs. It then checks the profile
 * and the frames the device received after a recorded mark.
 */
package zalronia.venom;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.AdServer;
import standin.DspDevice;
import standin.ShadowDspBluetoothDevice;
import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.SharePreferenceUtil;
import zalronia.venom.view.widget.BaseLayout;
import zalronia.venom.view.widget.SeekView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDspBluetoothDevice.class, ProfileFilesTest.LegacyEnvironment.class, ProfileFilesTest.LegacyRequest.class})
public class ProfileFilesTest extends DspHarness {

    // Folder that the save dialog writes to and the file lists read; catalogue() empties it before
    // each test.
    private final File dir = new File(AppUtils.APP_PATH);
    // Used only to build the byte frames and serialized profiles the tests expect, never to talk
    // to the device.
    private final DspCommandManager commands = new DspCommandManager();

    /** Public folders lie under external storage, as Android has it for target SDK 28. */
    @Implements(Environment.class)
    public static class LegacyEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // The type argument is joined as a plain path, so the tests pass a whole sub-path such
            // as "/ExampleDownload/Rock.ceoff" and get a file under external storage.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    /** For target SDK 28 a download makes its public folder, unchecked against the standard ones. */
    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String type, String subPath) {
            // Makes the folder first so the download target exists, then sets the destination from
            // it; the real request is returned so calls on the builder can be chained.
            File dir = Environment.getExternalStoragePublicDirectory(type);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }

    @BeforeClass
    public static void noNetwork() throws IOException {
        // Reuses ScreensTest's proxy setup so ad and catalogue fetches are refused instead of
        // reaching the network.
        ScreensTest.noNetwork();
    }

    /** An empty file folder and the tune-file catalogue as the start keeps it. */
    @Before
    public void catalogue() {
        // mkdirs comes first because listFiles returns null for a folder that does not exist yet.
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        // Both languages get a URL ending in their lower-case code and the same two names, which
        // become the rows of the tune list, Rock.ceoff then Pop.ceoff.
        for (String lang : new String[]{"EN", "CN"}) {
            SharePreferenceUtil.put("TuneFiles" + lang + "_Url", "http://advertise.example/mohawk/tune/" + lang.toLowerCase() + "/");
            SharePreferenceUtil.put("TuneFiles" + lang + "_Values", "Rock.ceoff,Pop.ceoff");
        }
    }

    // Creates missing parent folders so files can be put at download paths that do not exist yet,
    // and returns the written file for later checks.
    private static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    private void tap(View view) throws InterruptedException {
        // Every tap is followed by pump() so what the click posted has run before the test
        // inspects views or frames.
        view.performClick();
        pump();
    }

    /** Taps one of home's left tabs (0 share, 1 open, 3 save). */
    private View leftTab(int index) throws InterruptedException {
        // Returns the content container so the caller can find the page the tab put there, such as
        // the file list.
        tap(((ViewGroup) activity.findViewById(R.id.foot_tab)).getChildAt(index));
        return activity.findViewById(R.id.content_container);
    }

    private void save(String name) throws InterruptedException {
        // The name typed in this dialog becomes the file name with .ceoff added, as the first test
        // checks for mine.ceoff.
        leftTab(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fragment_home_save_file_edit)).setText(name);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private View row(ListView list, int position) {
        // Asks the adapter for a new row view with no recycled view, so clicks on it reach that
        // row's listeners without the list being laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of a file list and confirms the dialog. */
    private void pick(ListView list, int position) throws InterruptedException {
        // The position doubles as the row id; the confirm button of the dialog the click opened is
        // pressed directly, and pump() then lets the load finish.
        list.performItemClick(row(list, position), position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_synced_setting_confirm).performClick();
        pump();
    }

    // seed is the value the loaded file was made from, and mark is the size of device.received
    // before the load. Channel ch is expected at delay seed + ch * 0.5 and its band-7 EQ at 16000,
    // 5.8 and gain 3 + seed; for seed 5 that is delay 7.5 on channel 5 and gain 8.
    private void assertLoaded(int seed, int mark) {
        assertEquals(seed + 2.5f, activity.getCurrentProfile().channels[5].delay, 0f);
        List<byte[]> sent = device.received.subList(mark, device.received.size());
        // Only frames sent after mark count, and at least 70 are required, so a partial upload
        // fails even when the twelve checked frames are present.
        assertTrue(sent.size() >= 70);
        for (int ch = 0; ch < 6; ch++) {
            assertTrue(has(sent, commands.getDelayCmd(ch, seed + ch * 0.5f)));
            assertTrue(has(sent, commands.getEqCmd(ch, 7, 16000, 5.8f, 3 + seed)));
        }
        assertToast(R.string.dialog_synced_setting_success);
    }

    // Compares contents with Arrays.equals because byte arrays have identity equality, so
    // List.contains would never match a rebuilt frame.
    private static boolean has(List<byte[]> frames, byte[] frame) {
        for (byte[] f : frames) {
            if (Arrays.equals(f, frame)) return true;
        }
        return false;
    }

    /** The root page of a bottom tab. */
    private View page(String tab) {
        // The tab's page must have been opened once, or findFragmentByTag returns null and getView
        // throws.
        return activity.getSupportFragmentManager().findFragmentByTag("fragment[" + tab + "]_1").getView();
    }

    private void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheProfileAndNeedsTheStoragePermission() throws Exception {
        // The device is built with ceoff(2.5f) data; the saved file must equal the current profile
        // serialized by the command manager, byte for byte.
        connect(new DspDevice("DSP", 0, ceoff(2.5f)));
        save("mine");
        assertToast(R.string.fragment_home_save_file_success_toast);
        byte[] saved = Files.readAllBytes(new File(dir, "mine.ceoff").toPath());
        assertArrayEquals(commands.convertDspCeoffStructToByteArray(activity.getCurrentProfile().buildWriteStruct()), saved);

        // With write permission denied, the save shows the permission toast and writes nothing;
        // the test switches to the share list and back before the second save.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        leftTab(0);
        activity.onBackPressed();
        save("nope");
        assertToast(R.string.no_external_storage_permission_tip);
        assertFalse(new File(dir, "nope.ceoff").exists());
    }

    @Test
    public void shareLoadsAConfirmedFileIntoEveryPageAndAWrongLengthIsRefused() throws Exception {
        // a.ceoff holds data made with seed 5, and b.ceoff is 809 zero bytes, which the loader
        // refuses.
        write(new File(dir, "a.ceoff"), AdServer.ceoff(5));
        write(new File(dir, "b.ceoff"), new byte[809]);
        connect(new DspDevice("DSP", 0, null));
        // Every bottom tab is opened once so page() can find the equalizer, delay and channel
        // pages later; ending on tabFirst returns to home for the left tabs.
        for (int tab : new int[]{R.id.tabSecond, R.id.tabThird, R.id.tabFourth, R.id.tabFirst}) {
            openTab(tab);
        }
        ListView list = (ListView) leftTab(0).findViewById(R.id.file_list);
        // Both files are listed, including the one that will be refused.
        assertEquals(2, list.getCount());
        int mark = device.received.size();
        pick(list, 0);
        assertLoaded(5, mark);
        // 8 equals the 3 + seed EQ gain that assertLoaded checks for seed 5, and 5 is channel 0's
        // delay, seed + 0 * 0.5.
        assertEquals("8", ((SeekView) page("EQUALIZER").findViewById(R.id.equalizer_frequency_seek_6)).getCenterText());
        assertEquals(5f, ((BaseLayout) page("DELAY").findViewById(R.id.left_view_1)).getDbText(), 0.001f);
        assertEquals(-7f, ((BaseLayout) page("CHANNEL").findViewById(R.id.left_view_1)).getDbText(), 0.001f);

        // The refused file is row 1 of the open list; no frame is sent, and channel 1 keeps 5 +
        // 0.5 from the first load.
        mark = device.received.size();
        pick((ListView) leftTab(1).findViewById(R.id.file_list), 1);
        assertToast(R.string.dialog_synced_setting_failed);
        assertEquals(mark, device.received.size());
        assertEquals(5.5f, activity.getCurrentProfile().channels[1].delay, 0f);
    }

    @Test
    public void openLoadsATuneFileAtItsDownloadPathAndDownloadsAMissingOne() throws Exception {
        // Rock.ceoff is placed at its download path beforehand and Pop.ceoff is not, so only the
        // second pick should create a download request.
        write(Environment.getExternalStoragePublicDirectory("/ExampleDownload/Rock.ceoff"), AdServer.ceoff(4));
        connect(new DspDevice("DSP", 0, null));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Pass 0 picks row 0 (Rock, seed 4) and pass 1 picks row 1 (Pop, seed 2), in the order of
        // the catalogue's Values list.
        for (int i = 0; i < 2; i++) {
            View files = leftTab(1);
            tap(files.findViewById(R.id.tuner_files));
            ListView tunes = (ListView) files.findViewById(R.id.service_list);
            int mark = device.received.size();
            tunes.performItemClick(row(tunes, i), i, i);
            if (i == 1) {
                // The missing one is loaded once its download has ended, even after 8 s.
                shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
                pump();
                // While the request only runs, 8 s of looper time pass without any frame sent;
                // then the file appears and the request is marked successful.
                assertEquals(mark, device.received.size());
                write(Environment.getExternalStoragePublicDirectory("/ExampleDownload/Pop.ceoff"), AdServer.ceoff(2));
                shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
            // Both passes then advance 8 s so the load, after the download in pass 1, completes.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
            pump();
            assertLoaded(i == 0 ? 4 : 2, mark);
            if (i == 0) {
                // The file already present was read without any download request.
                assertEquals(0, downloads.getRequestCount());
                // Switches away and back before the second pass opens tab 1 again.
                leftTab(0);
                activity.onBackPressed();
            }
        }
        // Only Pop was downloaded, from the EN catalogue URL with the name appended, to the same
        // sub-path Rock was read from.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://advertise.example/mohawk/tune/en/Pop.ceoff", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/ExampleDownload/Pop.ceoff"));
    }

    @Test
    public void rowIconsShareToWechatAndByEmailAndTrashDeletes() throws Exception {
        File a = write(new File(dir, "a.ceoff"), AdServer.ceoff(1));
        File b = write(new File(dir, "b.ceoff"), AdServer.ceoff(2));
        connect(new DspDevice("DSP", 0, null));
        // A package with this name is installed so the share panel can target it, as the intent
        // check below requires.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        View files = leftTab(0);
        ListView list = (ListView) files.findViewById(R.id.file_list);
        // Row 0's share icon opens the share panel for a.ceoff, which both share buttons then
        // send.
        tap(row(list, 0).findViewById(R.id.share_button));

        tap(files.findViewById(R.id.shareWechatImage));
        // The first intent goes straight to the installed package, with the file's absolute path
        // and its bytes as extras.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(a.getAbsolutePath(), sent.getStringExtra("filePath"));
        assertArrayEquals(AdServer.ceoff(1), sent.getByteArrayExtra("fileData"));

        tap(files.findViewById(R.id.shareEmailImage));
        // Email goes through a chooser that wraps the real intent, whose stream is a file Uri and
        // whose subject is the file name.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(a), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("a.ceoff", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Trash on row 1 deletes b.ceoff from disk and removes its row from the same list.
        tap(row(list, 1).findViewById(R.id.trash_button));
        assertFalse(b.exists());
        assertEquals(1, list.getCount());
    }

    @Test
    public void viewIntentOnACeoffFileLoadsIt() throws Exception {
        // The app gets the view intent on its first start, so no connect() or taps are involved;
        // write permission is granted first.
        File file = write(new File(dir, "mail.ceoff"), AdServer.ceoff(3));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        activity = controller.get();
        Profile profile = activity.getCurrentProfile();
        // Sleeps for real and idles the looper each round, up to 1000 × 10 ms, until channel 5
        // reaches 5.5, which is seed 3 plus 2.5.
        for (int i = 0; i < 1000 && profile.channels[5].delay != 5.5f; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(5.5f, profile.channels[5].delay, 0f);
        assertEquals(-5f, profile.channels[0].gain, 0f);
    }
}
