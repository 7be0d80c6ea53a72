/*
 * Helpers for the app's storage folder, the DSP link and activities. DSP_ParseRespone walks a
 * received buffer frame by frame and leaves the outcome of its last A5 frame in the caller's
 * ReceiveReport. getHexString renders bytes through ByteUtils.
 */
package zalronia.venom.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import zalronia.venom.VenomApplication;
import zalronia.venom.dsp.ReceiveReport;

public class AppUtils {

    /**
     * The app's folder on external storage; profiles are kept here as .ceoff files.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Venom";

    /**
     * @return false without the storage permission; else makes the file's folder and the file when
     * they are missing and answers whether the file can be read and written
     */
    public static boolean createFileAndCheckPermission(String path) {
        // A missing permission returns before anything on disk is touched.
        if (ContextCompat.checkSelfPermission(VenomApplication.getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // If the folder cannot be made, createNewFile throws and the catch returns false.
                parent.mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LogUtil.e("AppUtils", "createFile " + path + ": " + e);
            return false;
        }
        return file.canRead() && file.canWrite();
    }

    /**
     * Reads the DSP frames in data in turn, skipping bytes before an A5 header, and describes the
     * last one: iType its code and iSignal 1 once it is whole with a right sum, else both 0;
     * file.file_dat its payload. A 22 frame has a two-byte length, the others one.
     */
    public static ReceiveReport DSP_ParseRespone(byte[] data, ReceiveReport report) {
        if (report == null) {
            report = new ReceiveReport();
        }
        report.iSignal = 0;
        report.iType = 0;
        int i = 0;
        while (i < data.length) {
            if (data[i] != (byte) 0xA5) {
                i++;
                continue;
            }
            // Cleared at every A5, so a later frame with a bad sum, or one cut short, leaves 0
            // here; file_dat keeps any earlier payload.
            report.iSignal = 0;
            report.iType = 0;
            // If the A5 is the last byte, the 3-byte header check below ends the loop.
            int header = i + 1 < data.length && data[i + 1] == 0x22 ? 4 : 3;
            if (i + header > data.length) {
                break;
            }
            int length = data[i + 2] & 0xFF;
            // Little-endian: length bytes 02 01 give 258.
            if (header == 4) {
                length |= (data[i + 3] & 0xFF) << 8;
            }
            int end = i + header + length;
            // end indexes the checksum byte after the payload; without that byte the frame is
            // incomplete and parsing stops.
            if (end >= data.length) {
                break;
            }
            int sum = 0;
            // Sums the code, length and payload bytes but not the A5, and compares the low 8 bits:
            // A5 07 01 05 0D passes since 07 + 01 + 05 = 0D, giving iType 7 and payload {05}.
            for (int k = i + 1; k < end; k++) {
                sum += data[k] & 0xFF;
            }
            if ((byte) sum == data[end]) {
                report.iType = data[i + 1] & 0xFF;
                report.iSignal = 1;
                report.file.file_dat = Arrays.copyOfRange(data, i + header, end);
            }
            // A frame with a bad sum is skipped whole too, so its bytes are never rescanned for an
            // A5.
            i = end + 1;
        }
        return report;
    }

    public static String getHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // Trim drops the last space: {0x0A, 0xFF} gives "0A FF".
            builder.append(ByteUtils.getHexString(b)).append(' ');
        }
        return builder.toString().trim();
    }

    public static void hideFromForeground(Activity activity) {
        activity.moveTaskToBack(true);
    }
}
