/*
 * Stand-in for the outside LZO_Compress library: a small replacement that hands the
 * compression on to lzo-core's LZO1X-1 compressor (org.anarres.lzo).
 */
package LZO_Compress;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

public class LZOCompress {

    /**
     * Compresses in[0..inLen) into out and puts the compressed length in outLen[0]. out must
     * hold LZO's worst case, inLen + inLen/16 + 64 + 3 bytes. lzo-core keeps its own working
     * memory, so wrkmem is not used. Returns LZO's result code, 0 on success.
     */
    public int lzoCompressData(byte[] in, int inLen, byte[] out, int[] outLen, byte[] wrkmem) {
        lzo_uintp length = new lzo_uintp(out.length);
        int result = new LzoCompressor1x_1().compress(in, 0, inLen, out, 0, length);
        outLen[0] = length.value;
        return result;
    }
}
