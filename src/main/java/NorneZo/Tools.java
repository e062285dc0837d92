/*
 * Small byte helpers used around print data: unsigned widening, concatenation, and a CRC-32 over a
 * prefix of an array.
 */
package NorneZo;

import java.util.zip.CRC32;

public class Tools {

    /**
     * Each byte read unsigned, 0..255.
     */
    public static int[] byteTOInt(byte[] data) {
        int[] ret = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            // The mask undoes sign extension, so byte -1 becomes 255.
            ret[i] = data[i] & 0xff;
        }
        return ret;
    }

    /**
     * a followed by b.
     */
    public static byte[] mergeBytes(byte[] a, byte[] b) {
        byte[] ret = new byte[a.length + b.length];
        System.arraycopy(a, 0, ret, 0, a.length);
        System.arraycopy(b, 0, ret, a.length, b.length);
        return ret;
    }

    /**
     * Standard CRC-32 of the first len bytes.
     */
    public static long crc32(byte[] data, int len) {
        CRC32 crc = new CRC32();
        // A len past the array's end makes CRC32.update throw.
        crc.update(data, 0, len);
        return crc.getValue();
    }
}
