/*
 * Checks the three dithering classes on small pictures: Laplacian sharpening, gamma and
 * custom-curve correction, turning optical densities into order levels, and error diffusion that
 * outputs only those levels while keeping the mean. ErrorDiffusion and ErrorDiffusion2 are held to
 * the same sharpening result, while their gamma rounding differs.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BiConsumer;

import org.junit.Test;

public class ErrorDiffusionTest {
    /**
     * Eleven curve points for inputs 0, 0.1, …, 1.0 of full scale: input 51, which is 0.2, maps to
     * 0.12 × 255 ≈ 31.
     */
    private static final double[] CURVE = {0.0, 0.06, 0.12, 0.21, 0.34, 0.48, 0.60, 0.705, 0.81, 0.908, 1.0};

    /** 8x6 pictures: sharpening with factor 18 touches only columns 2..5 of rows 2..3. */
    private static void checkSharpening(BiConsumer<byte[], byte[]> sharpen) {
        byte[] white = new byte[48];
        Arrays.fill(white, (byte) 255);
        byte[] out = new byte[48];
        sharpen.accept(white, out);
        assertArrayEquals(white, out);

        byte[] edge = new byte[48];
        for (int i = 0; i < edge.length; i++) {
            edge[i] = (byte) (i % 8 < 4 ? 100 : 150);
        }
        sharpen.accept(edge, out);
        int[] border = {100, 100, 100, 100, 150, 150, 150, 150};
        // Across the 100/150 edge between columns 3 and 4, the dark side dips and the light side
        // rises; outer columns and rows 0, 1, 4 and 5 are copied as they were.
        int[] sharpened = {100, 100, 98, 87, 163, 152, 150, 150};
        for (int y = 0; y < 6; y++) {
            int[] row = new int[8];
            for (int x = 0; x < 8; x++) {
                row[x] = out[y * 8 + x] & 0xFF;
            }
            assertArrayEquals("row " + y, (y == 2 || y == 3) ? sharpened : border, row);
        }
    }

    @Test
    public void sharpeningKeepsFlatAreasSteepensEdgesAndCopiesTheBorder() {
        checkSharpening((in, out) -> new ErrorDiffusion().SharpLaplacianCl(in, out, 8, 6, 1, 18.0f));
        checkSharpening((in, out) -> new ErrorDiffusion2().SharpLaplacianCl(in, out, 8, 6, 1, 18.0f));
    }

    @Test
    public void gammaBrightensAndCustomCurvePassesThroughItsPoints() {
        byte[] in = {0, 51, 64, 102, (byte) 255};
        byte[] out = new byte[in.length];
        // Gamma 2.0 takes the square root: 64 is 0.251 of 255, its root 0.501 gives 127.7, rounded
        // to 128; 0 and 255 stay fixed.
        ErrorDiffusion.GammaCorrectiom(in, 5, 1, (byte) 1, 2.0f, out, ErrorDiffusion.NORMAL_GAMMA, CURVE, new double[256]);
        assertEquals(128, out[2] & 0xFF);
        assertEquals(0, out[0]);
        assertEquals(255, out[4] & 0xFF);

        ErrorDiffusion.GammaCorrectiom(in, 5, 1, (byte) 1, 1.0f, out, ErrorDiffusion.CUSTOM_CURVE, CURVE, new double[256]);
        assertEquals(0, out[0]);
        assertEquals(31, out[1] & 0xFF);
        assertEquals(87, out[3] & 0xFF);
        assertEquals(255, out[4] & 0xFF);
    }

    @Test
    public void odTableBecomesDescendingOrdersWithForcedEnds() {
        int[] orders = new int[4];
        // Densities rise while levels fall; the lightest is forced to 255 and the darkest to 0,
        // and each step between them halves the level.
        ErrorDiffusion.PrinterOdToOrder(new double[]{0.5, 1.0, 1.5, 2.0}, 4, orders);
        assertArrayEquals(new int[]{255, 127, 63, 0}, orders);
    }

    @Test
    public void diffusionOutputsOnlyOrderLevelsAndKeepsTheAverage() {
        double[] od = {0.066, 0.117, 0.162, 0.204, 0.252, 0.287, 0.352, 0.415,
                0.467, 0.525, 0.641, 0.754, 0.870, 1.042, 1.184, 1.297};
        int[] orders = new int[16];
        byte[] in = new byte[16 * 16];
        Arrays.fill(in, (byte) 128);
        byte[] out = new byte[in.length];
        // Every output is one of the 16 order levels this call fills in, and over 256 pixels the
        // mean stays within 3 of 128.
        new ErrorDiffusion().PrtErrorDiffusionOrders(in, 16, 16, out, 16, od, orders);
        int sum = 0;
        for (byte b : out) {
            int v = b & 0xFF;
            assertTrue(v + " is no order level", Arrays.stream(orders).anyMatch(o -> o == v));
            sum += v;
        }
        assertEquals(128, sum / out.length, 3);
    }

    @Test
    public void uniformLevelsRoundToTheGrayStep() {
        // With 4 levels the step is 64 and values go to the nearest multiple: 100 / 64 ≈ 1.56
        // gives 128, 200 / 64 ≈ 3.1 gives 192, and 10 gives 0.
        int[] in = {10, 100, 200};
        int[] expected = {0, 128, 192};
        for (int i = 0; i < in.length; i++) {
            byte[] out = new byte[4];
            new ErrorDiffusion1().PrtErrorDiffusionOrders(new byte[]{(byte) in[i]}, 1, 1, out, 4);
            assertEquals(expected[i], out[0] & 0xFF);
        }
    }

    @Test
    public void secondGammaTruncatesAndItsDiffusionPushesTheErrorRight() {
        byte[] out = new byte[1];
        // This gamma truncates, so 127.7 becomes 127 rather than 128.
        ErrorDiffusion2.GammaCorrectiom(new byte[]{64}, 1, 1, (byte) 1, 2.0f, out);
        assertEquals(127, out[0] & 0xFF);

        byte[] in = {100, 100};
        out = new byte[4];
        // Pixel 0, at 100, takes the nearer level 127, and its whole error, −27, is written into
        // in[1], turning 100 into 73, which then takes 63; the input array is changed in place.
        new ErrorDiffusion2().PrtErrorDiffusionOrders(in, 2, 1, out, 4, new double[]{0.5, 1.0, 1.5, 2.0}, new int[4]);
        assertArrayEquals(new byte[]{127, 63, 0, 0}, out);
        assertEquals(73, in[1]);
    }
}
