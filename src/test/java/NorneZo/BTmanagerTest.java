/*
 * Exercises BTmanager's path from picture to printer bytes under Robolectric. Bitmaps or raw gray
 * bytes are turned into gray data, dithered onto the manager's order levels and split into bit
 * planes per print line. Each line is then LZO-compressed and wrapped in a row packet with index,
 * length and CRC. The helpers decode those packets and build expected plane lines, so each stage
 * can be compared byte for byte. The instance and the MaxLevel, History and isLog settings are
 * static fields, so each test starts from a new manager and the settings are put back afterwards.
 */
package NorneZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import utils.ErrorDiffusion;

@RunWith(RobolectricTestRunner.class)
public class BTmanagerTest {
    private BTmanager manager;

    /** A new manager each time: the dithering calls rewrite its order table. */
    @Before
    public void newManager() {
        // Nulling the static instance before getBTmanager keeps order tables rewritten by an
        // earlier test out of this one.
        BTmanager.mBTmanager = null;
        manager = BTmanager.getBTmanager();
    }

    /**
     * MaxLevel, History and isLog are static, so a test that changes one would change every test
     * after it; these are the values the other tests are written against.
     */
    @After
    public void restoreSettings() {
        BTmanager.MaxLevel = 8;
        BTmanager.History = false;
        HPRTPrinterHelper.isLog = false;
    }

    /**
     * Fills a w by h bitmap row by row, cycling through grays; when w equals the count of grays,
     * as in picture(16, 2, sixteen values), every row gets the same pattern.
     */
    private static Bitmap picture(int w, int h, int... grays) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < w * h; i++) {
            int g = grays[i % grays.length];
            bmp.setPixel(i % w, i / w, Color.rgb(g, g, g));
        }
        return bmp;
    }

    /**
     * Integer mean of the bytes read unsigned, truncated; an empty array would divide by zero.
     */
    private static int average(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return sum / data.length;
    }

    /**
     * True only if every byte equals some entry of the manager's current order table, meaning the
     * dither produced no in-between values.
     */
    private boolean onOrderLevels(byte[] data) {
        return Arrays.stream(Tools.byteTOInt(data)).allMatch(v -> Arrays.stream(manager.line_od_to_order_tab).anyMatch(o -> o == v));
    }

    /** Checks one row packet's header, row index, length and CRC, and returns its data decompressed. */
    private static byte[] rowOf(byte[] packet, char type, int row, int rowLength) {
        // Packet layout: three header bytes 0x12, type, 0x07, then a little-endian 2-byte row
        // index at offset 3, a 4-byte data length at 5, the LZO data from 9 and a 4-byte CRC after
        // it.
        ByteBuffer buf = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(new byte[]{0x12, (byte) type, 0x07}, Arrays.copyOf(packet, 3));
        assertEquals(row, buf.getShort(3));
        int length = buf.getInt(5);
        // Header 3 + index 2 + length 4 + data + CRC 4, so 20 data bytes make a 33-byte packet.
        assertEquals(packet.length, 3 + 2 + 4 + length + 4);
        CRC32 crc = new CRC32();
        // The CRC covers index, length and data, 6 + length bytes from offset 3, but not the three
        // header bytes.
        crc.update(packet, 3, 6 + length);
        // getInt is signed, so the long CRC is cast to int to compare the same 32 bits.
        assertEquals((int) crc.getValue(), buf.getInt(9 + length));
        // The buffer is exactly rowLength long, so a row that decompresses to more or fewer bytes
        // fails here or in the length check below; 0 is LZO's success code.
        byte[] out = new byte[rowLength];
        lzo_uintp outLength = new lzo_uintp(out.length);
        assertEquals(0, new LzoDecompressor1x().decompress(packet, 9, length, out, 0, outLength));
        assertEquals(rowLength, outLength.value);
        return out;
    }

    /** A plane line of the given number of planes, each `bytes` long, full (0xFF) where set. */
    private static byte[] planes(int bytes, int count, int fullPlanes) {
        byte[] ret = new byte[bytes * count];
        for (int k = 0; k < count; k++) {
            if ((fullPlanes >> k & 1) != 0) {
                Arrays.fill(ret, k * bytes, (k + 1) * bytes, (byte) 0xFF);
            }
        }
        return ret;
    }

    @Test
    public void pictureBecomesPrintGrayOnOrderLevels() {
        // 432 dots wide, eight rows of mid-gray 128.
        Bitmap gray = picture(432, 8, 128);
        // Gamma 1.0 with NORMAL_GAMMA should keep the mean within 3 of the input while every byte
        // lands on an order level.
        byte[] gamma = manager.getBitmapData(gray, 1.0f, ErrorDiffusion.NORMAL_GAMMA, false);
        assertEquals(432 * 8, gamma.length);
        assertTrue(onOrderLevels(gamma));
        assertEquals(128, average(gamma), 3);
        // The custom curve darkens mid-gray to about 0.48 * 255.
        assertEquals(122, average(manager.getBitmapData(gray, 1.0f, ErrorDiffusion.CUSTOM_CURVE, false)), 3);
        // White prints no dot, sharpened or not.
        assertTrue(Arrays.stream(Tools.byteTOInt(manager.getBitmapData(picture(432, 8, 255), 1.0f, ErrorDiffusion.NORMAL_GAMMA, true))).allMatch(v -> v == 255));

        // With isLog on, the conversion logs under the tag "Print"; clearing first makes get(0)
        // this call's message: sixteen bytes in bytetoString's format, starting FF and ending 00.
        HPRTPrinterHelper.isLog = true;
        ShadowLog.clear();
        manager.getBitmapData(gray, 1.0f, ErrorDiffusion.NORMAL_GAMMA, false);
        assertTrue(ShadowLog.getLogsForTag("Print").get(0).msg.matches("getBitmapData: FF( [0-9A-F]{2}){14} 00"));
    }

    @Test
    public void grayBytesCanBeDitheredDirectly() {
        // An 8 by 8 block of gray 200 given as bytes, with no Bitmap involved.
        byte[] gray = new byte[64];
        Arrays.fill(gray, (byte) 200);
        byte[] out = manager.getBitmapDataTest(gray, 8, 8, 1.0f, ErrorDiffusion.NORMAL_GAMMA);
        assertEquals(200, average(out), 3);
        assertTrue(onOrderLevels(out));
    }

    @Test
    public void pixelsBecomeWeightedGray() {
        // Equal channels keep their value, so white, black and gray 100 come back as 255, 0 and
        // 100 from both methods.
        Bitmap bmp = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        bmp.setPixel(0, 0, Color.WHITE);
        bmp.setPixel(1, 0, Color.BLACK);
        bmp.setPixel(2, 0, Color.rgb(100, 100, 100));
        assertArrayEquals(new int[]{255, 0, 100}, Tools.byteTOInt(manager.getBitmapData1(bmp)));
        assertArrayEquals(new int[]{255, 0, 100}, Tools.byteTOInt(BTmanager.getGrayData(bmp)));
        // Red and green alone give 76 and 150, matching the usual luma weights 0.299 and 0.587
        // applied to 255.
        bmp.setPixel(0, 0, Color.RED);
        bmp.setPixel(1, 0, Color.GREEN);
        assertArrayEquals(new int[]{76, 150, 100}, Tools.byteTOInt(manager.getBitmapData1(bmp)));
    }

    @Test
    public void previewsShowDitherSharpeningAndPackedDots() {
        // Left half white, right half black, both rows alike; the preview must keep pure white and
        // pure black as they are on either side of the edge.
        Bitmap preview = manager.convertToBlackWhite(picture(16, 2, 255, 255, 255, 255, 255, 255, 255, 255, 0, 0, 0, 0, 0, 0, 0, 0));
        for (int x = 0; x < 16; x++) {
            assertEquals(x < 8 ? Color.WHITE : Color.BLACK, preview.getPixel(x, 1));
        }

        // Sharpened gray: the dark side of the edge darker, the flat light area as it was.
        byte[] edge = new byte[12 * 6];
        // A 12 by 6 gray picture whose edge lies between columns 3 and 4.
        for (int i = 0; i < edge.length; i++) {
            edge[i] = (byte) (i % 12 < 4 ? 100 : 200);
        }
        // convertToBlackWhite2 sharpens and corrects the gray bytes and returns them as a gray
        // preview.
        Bitmap sharp = manager.convertToBlackWhite2(edge, 12, 6, 1.0f, ErrorDiffusion.NORMAL_GAMMA);
        // Beside the edge 100 darkens to about 73, while row 0, a border row, is copied unchanged.
        assertEquals(73, Color.red(sharp.getPixel(3, 2)), 6);
        assertEquals(200, Color.red(sharp.getPixel(7, 2)), 6);
        assertEquals(100, Color.red(sharp.getPixel(3, 0)), 6);

        // Dots are packed eight per byte, most significant bit first: 0x80 sets dot 0 and 0x01
        // sets dot 15, and a set bit shows black.
        Bitmap dots = manager.convertToBWJitter(new byte[]{(byte) 0x80, 0x01}, 16, 1);
        assertEquals(Color.BLACK, dots.getPixel(0, 0));
        assertEquals(Color.WHITE, dots.getPixel(1, 0));
        assertEquals(Color.WHITE, dots.getPixel(14, 0));
        assertEquals(Color.BLACK, dots.getPixel(15, 0));
    }

    @Test
    public void rowPacketsCarryCompressedPlanesWithIndexLengthAndCrc() {
        // Row 0 black: level 15, 432-dot pattern 0x7F. Row 1 white: level 0, no dots.
        byte[] gray = new byte[432 * 2];
        Arrays.fill(gray, 432, gray.length, (byte) 255);
        // With GrayType each 432-dot gray row becomes one 'x' packet whose data decompresses to
        // eight 54-byte planes, 432 bytes.
        List<byte[]> packets = manager.getBitmapData(gray, 432, 2, BTmanager.GrayType);
        assertEquals(2, packets.size());
        assertArrayEquals(planes(54, 8, 0x7F), rowOf(packets.get(0), 'x', 0, 432));
        assertArrayEquals(new byte[432], rowOf(packets.get(1), 'x', 1, 432));

        // Inverted 128 is 127: eight entries of this table lie below it, 640-dot pattern 0x31.
        int[] od = new int[16];
        for (int i = 0; i < 16; i++) {
            od[i] = i * 17;
        }
        // 640 dots give 80-byte planes, so the row decompresses to 8 × 80 = 640 bytes.
        byte[] mid = new byte[640];
        Arrays.fill(mid, (byte) 128);
        packets = manager.getBitmapData(mid, 640, 1, od);
        assertArrayEquals(planes(80, 8, 0x31), rowOf(packets.get(0), 'x', 0, 640));
    }

    @Test
    public void streamedRowsArePackedAsGiven() {
        // Streamed rows are taken as finished bytes: each becomes a 'v' packet as it is, even a
        // 3-byte row in a 432-dot job; seed 7 keeps the random row the same on every run.
        byte[] row = new byte[432];
        new Random(7).nextBytes(row);
        List<byte[]> packets = manager.getBitmapData(Arrays.asList(new byte[]{1, 2, 3}, row), 432, 2);
        assertArrayEquals(new byte[]{1, 2, 3}, rowOf(packets.get(0), 'v', 0, 3));
        assertArrayEquals(row, rowOf(packets.get(1), 'v', 1, 432));
    }

    @Test
    public void compressedDataAndLittleEndianNumbers() {
        // 432 zeros compress to under 40 bytes and decompress back to all 432.
        byte[] zeros = new byte[432];
        byte[] packed = manager.getCompressData(zeros);
        assertTrue(packed.length < 40);
        byte[] out = new byte[432];
        lzo_uintp outLength = new lzo_uintp(out.length);
        new LzoDecompressor1x().decompress(packed, 0, packed.length, out, 0, outLength);
        assertEquals(432, outLength.value);

        // Little-endian: 300 is 0x012C, so 2C 01; 65536 keeps only its low 16 bits, giving 0 0.
        assertArrayEquals(new byte[]{0x2C, 0x01}, manager.intTo2Bytes(300));
        assertArrayEquals(new byte[]{0, 0}, manager.intTo2Bytes(65536));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, manager.intTo4Bytes(0x12345678));
    }

    @Test
    public void planeDataForA448DotLineAndMirrored() {
        // Only the first dot black: 4-inch pattern 0x3F for it, 0x11 (planes 0 and 4) for white.
        byte[] gray = new byte[448];
        // 448 dots make 56-byte planes, and dot 0 is the top bit of each plane's first byte.
        Arrays.fill(gray, (byte) 255);
        gray[0] = 0;
        byte[] expected = planes(56, 8, 0x11);
        // Planes 0 and 4 are already full from the white pattern, so adding dot 0 to planes 1 to 5
        // gives it the black pattern 0x3F.
        for (int k = 1; k < 6; k++) {
            expected[k * 56] |= (byte) 0x80;
        }
        assertArrayEquals(expected, manager.getBitmapData2(gray, 448, 1));

        // History mirrors the line: dot 0 moves to dot 447, the low bit of each plane's last byte,
        // here plane 1's byte 55, and plane 1's first byte is left clear.
        BTmanager.History = true;
        byte[] mirrored = manager.getBitmapData2(gray, 448, 1);
        assertEquals((byte) 0x01, mirrored[56 + 55]);
        assertEquals(0, mirrored[56]);

        // The patterns follow the line width, not the picture's height.
        byte[] black = new byte[448 * 432];
        // A 448 by 432 all-black picture, so a pattern chosen by height would show in the first
        // line.
        byte[] planes = manager.getBitmapData2(black, 448, 432);
        assertArrayEquals(planes(56, 8, 0x3F), Arrays.copyOf(planes, 448));

        // A 432-dot picture is centred in the 448-dot line, 8 blank dots on each side.
        byte[] narrow = manager.getBitmapData2(new byte[432], 432, 1);
        // In plane 0, byte 0 holds the blank dots 0 to 7, byte 54 the picture's last eight dots
        // 432 to 439, and byte 55 the blank dots 440 to 447.
        assertEquals(448, narrow.length);
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 0}, new byte[]{narrow[0], narrow[54], narrow[55]});
    }

    @Test
    public void oneLevelModeGivesOnePlanePerRow() {
        // With MaxLevel 1 the line has a single 56-byte plane: the black left half, 224 dots,
        // fills bytes 0 to 27.
        BTmanager.MaxLevel = 1;
        BTmanager.getBTmanager();
        byte[] gray = new byte[448];
        Arrays.fill(gray, 224, 448, (byte) 255);
        byte[] expected = new byte[56];
        Arrays.fill(expected, 0, 28, (byte) 0xFF);
        assertArrayEquals(expected, manager.getBitmapData2(gray, 448, 1));
    }

    @Test
    public void lineDataByTypeAndByThresholdTable() {
        // Pixel 100 passes five steps (level 5, pattern 0x05); test type takes 0x3A's low nibble (level 10, 0x4B).
        byte[] line = new byte[8];
        // An 8-pixel line gives one byte per plane, whatever the width argument says.
        Arrays.fill(line, (byte) 100);
        assertArrayEquals(planes(1, 8, 0x05), manager.GrayBitmapLineData(line, 432, BTmanager.GrayType));
        Arrays.fill(line, (byte) 0x3A);
        assertArrayEquals(planes(1, 8, 0x4B), manager.GrayBitmapLineData(line, 432, BTmanager.GrayTestType));
        // The same 0x3A line through an explicit 16-entry threshold table gives pattern 0x43
        // instead of the test type's 0x4B.
        int[] od = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 255};
        assertArrayEquals(planes(1, 8, 0x43), manager.GrayBitmapLineData(line, 432, od));
    }
}
