package NorneZo;

public class HPRTPrinterHelper {
    public static boolean isLog = false;

    /**
     * The values as two-digit upper-case hex, space-separated: 255, 232 gives "FF E8".
     */
    static String bytetoString(int[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }
}
