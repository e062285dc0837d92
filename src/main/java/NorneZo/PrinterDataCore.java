/*
 * Compresses one print line through the shared BTmanager's LZO compressor.
 */
package NorneZo;

public class PrinterDataCore {

    /**
     * 说明：LZO压缩一行打印数据
     */
    public byte[] lzoCompressData(byte[] data) {
        return BTmanager.mBTmanager.getCompressData(data);
    }
}
