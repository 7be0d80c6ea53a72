/*
 * Reads a byte range from a file, closing the file on every path and turning any failure into
 * null.
 */
package zalronia.venom.utils;

import java.io.RandomAccessFile;

public class FileUtil {

    /**
     * Reads length bytes from offset, or up to the end when length is -1.
     *
     * @return the bytes, or null when the file cannot be read
     */
    public static byte[] readFromFile(String path, int offset, int length) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (length == -1) {
                // Example: a 100-byte file read from offset 40 gives 60 bytes.
                length = (int) (file.length() - offset);
            }
            byte[] bytes = new byte[length];
            file.seek(offset);
            // If fewer than length bytes remain, readFully throws, so a short file gives null, not
            // a partial array.
            file.readFully(bytes);
            return bytes;
        } catch (Exception e) {
            LogUtil.e("FileUtil", "readFromFile " + path + ": " + e);
            return null;
        }
    }
}
