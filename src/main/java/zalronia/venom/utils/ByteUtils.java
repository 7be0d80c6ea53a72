/*
 * Byte-array joining and two-digit hex formatting; AppUtils.getHexString builds its dumps from the
 * formatter.
 */
package zalronia.venom.utils;

public class ByteUtils {

    /**
     * @return first followed by second; a null first counts as empty
     */
    public static byte[] appendByteArray(byte[] first, byte[] second) {
        int length = first == null ? 0 : first.length;
        // Only first may be null; a null second throws here.
        byte[] result = new byte[length + second.length];
        if (first != null) {
            System.arraycopy(first, 0, result, 0, length);
        }
        System.arraycopy(second, 0, result, length, second.length);
        return result;
    }

    public static String getHexString(byte value) {
        // The mask keeps negative bytes unsigned, so (byte) 0xAB formats as "AB".
        return String.format("%02X", value & 0xFF);
    }
}
