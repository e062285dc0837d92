/*
 * Turns Android bitmaps into per-row print data for a printer with 16 gray levels, and builds
 * preview bitmaps of the dithered result. Pixels become 8-bit gray, go optionally through
 * Laplacian sharpening, then through gamma correction and error diffusion against a density table
 * picked by width. The framing methods then handle each row in turn: invert it, map each pixel to
 * a level 0..15, and spread it into Max_Level_line bit planes through a width-specific dot pattern
 * table. Each row is then LZO compressed and wrapped with its row index, length and CRC32. The
 * singleton shares mutable static settings: getBTmanager resets Max_Level_line to MaxLevel, and
 * the framing overloads overwrite LineDot with the row width. Multi-byte fields are little-endian.
 */
package NorneZo;

import LZO_Compress.LZOCompress;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import utils.ErrorDiffusion;

public class BTmanager {
    public static BTmanager mBTmanager;

    /**
     * Private so instances come only from getBTmanager; copies the default plane count into the
     * shared Max_Level_line.
     */
    private BTmanager() {
        Max_Level_line = MaxLevel;
        Log.d("test", "maxlevel--->" + Max_Level_line);
    }

    /**
     * Creates the single instance on first call under the class lock, with the second null check
     * stopping a thread that waited on the lock from building another.
     */
    public static BTmanager getBTmanager() {
        if (mBTmanager == null) {
            synchronized (BTmanager.class) {
                if (mBTmanager == null) {
                    mBTmanager = new BTmanager();
                }
            }
        }
        // Runs on every call, not only the first, so any change to Max_Level_line made since is
        // undone; set it after fetching the instance if another plane count is wanted.
        Max_Level_line = MaxLevel;
        return mBTmanager;
    }

    public static byte PRT_SET_CRC_KEY = 0x18;
    public static byte PRT_FIRMWARE_DATA = 2;
    public static byte PRT_PRINT_DATA = 0;
    public static byte PRT_PRINT_START = 1;
    /**
     * Number of bit planes written per row by GrayBitmapLineData and getBitmapData2, each width/8
     * bytes; a value of 1 switches getBitmapData2 to random one-bit output.
     */
    public static int Max_Level_line = 8;
    /**
     * Default plane count that the constructor and getBTmanager copy into Max_Level_line.
     */
    public static int MaxLevel = 8;
    public static int New_Max_Level = 32;
    public static boolean TestProtocol = true;
    public static boolean Sharpen = false;
    /**
     * When true, getBitmapData2 mirrors each row left to right.
     */
    public static boolean History = false;
    public static int SLEEP_TIME = 0;
    public static int data = 0x8F;
    /**
     * Row width in dots; the byte-array getBitmapData overloads overwrite it with w on every call,
     * so its value carries over between calls.
     */
    public static int LineDot = 432;

    /**
     * Little-endian: 0x12345678 gives bytes 78 56 34 12; used for frame lengths and CRCs.
     */
    public byte[] intTo4Bytes(int i) {
        return new byte[]{(byte) (i & 0xff), (byte) (i >> 8 & 0xff),
                (byte) (i >> 16 & 0xff), (byte) (i >> 24 & 0xff)};
    }

    /**
     * Keeps only the low 16 bits, little-endian: 300 gives 2C 01, and a row index of 65536 wraps
     * to 00 00.
     */
    public byte[] intTo2Bytes(int i) {
        return new byte[]{(byte) (i & 0xff), (byte) (i >> 8 & 0xff)};
    }

    /**
     * Level mappings for GrayBitmapLineData: GrayType thresholds the pixel against
     * line_od_to_order_tab, GrayTestType takes its low four bits as the level.
     */
    public final static int GrayType = 0;
    public final static int GrayTestType = 1;

    /**
     * Sixteen rising optical densities, one per gray level, handed to error diffusion;
     * getOdTableForWidth picks this one for 640-dot rows, printer_od_tab200 for 432 and
     * printer_od_tab_4inch for any other width.
     */
    public double printer_od_tab[] = {//640 dots
            0.066, 0.087, 0.117, 0.156, 0.205, 0.256, 0.296, 0.350,
            0.397, 0.493, 0.588, 0.729, 0.856, 0.979, 1.121, 1.282
    };
    public double printer_od_tab200[] = {//432 dots
            0.068, 0.117, 0.162, 0.204, 0.252, 0.287, 0.352, 0.415,
            0.467, 0.525, 0.641, 0.754, 0.870, 1.042, 1.184, 1.297
    };
    public double printer_od_tab_4inch[] = {//其他宽度
            0.0616, 0.0858, 0.1124, 0.1409, 0.1999, 0.2659, 0.3508, 0.4181,
            0.5311, 0.6162, 0.7107, 0.8265, 0.9924, 1.0220, 1.1457, 1.2837
    };
    /**
     * Sixteen falling values; 255 minus entry k is the inclusive upper bound of level k in the
     * GrayType mapping (0, 23, 46 ... 235, 255). Also passed to error diffusion with the density
     * table.
     */
    public int[] line_od_to_order_tab = {
            255, 232, 209, 187, 171, 150, 142, 124, 109, 96, 76, 56, 46, 28, 20, 0
    };

    //8位打印高度
    private long dotPatterns432[] = {0x00000000L,
            0x00000041L, 0x00000021L, 0x00000011L,
            0x00000009L, 0x00000005L, 0x00000043L,
            0x00000023L, 0x00000045L, 0x00000025L,
            0x0000004BL, 0x00000055L, 0x0000002DL,
            0x0000006DL, 0x0000006FL, 0x0000007FL
    };

    /**
     * Indexed by level 0..15; bit k set means the pixel prints in plane k. Level 0 prints nothing,
     * and the deepest level sets six low bits (0x3F) here against seven (0x7F) in the 432 table.
     */
    private long dotPatterns640[] = {0x00000000L, 0x00000021L, 0x00000011L, 0x00000009L,
            0x00000005L, 0x00000003L, 0x00000016L, 0x0000000EL,
            0x00000031L, 0x00000029L, 0x00000023L, 0x0000000BL,
            0x00000039L, 0x0000002BL, 0x0000003DL, 0x0000003FL
    };

    /**
     * Used for any width other than 432 or 640; unlike the other two tables, level 0 here still
     * prints planes 0 and 4 (0x11).
     */
    private long dotPatterns4inch[] = {0x00000011L, 0x00000009L, 0x00000005L, 0x00000003L,
            0x00000038L, 0x00000026L, 0x00000025L, 0x0000000BL,
            0x00000007L, 0x0000003CL, 0x00000035L, 0x0000001BL,
            0x0000003EL, 0x0000003DL, 0x0000001FL, 0x0000003FL
    };

    private long dotPatternsLevel32[] = {
            0x00000003L,
            0x00000023L, 0x0000000BL, 0x0000000BL, 0x0000100BL,
            0x00000007L, 0x00000807L, 0x00000027L, 0x00000017L,
            0x0000000FL, 0x0000000FL, 0x0000080FL, 0x0000040FL,
            0x0000010FL, 0x0000002FL, 0x0000001FL, 0x0000081FL,
            0x0000005FL, 0x0000003FL, 0x0000803FL, 0x000000BFL,
            0x0000007FL, 0x0000007FL, 0x0000087FL, 0x0000017FL,
            0x000000FFL, 0x000000FFL, 0x000000FFL, 0x000080FFL,
            0x000001FFL, 0x000001FFL, 0x000081FFL,
    };

    private long dotPatternsLevel64[] = {
            0x00000003L,
            0x00000083L, 0x00000023L, 0x00000013L, 0x0000000BL,
            0x0000000BL, 0x00000007L, 0x0000100BL, 0x00000807L,
            0x00000207L, 0x00000087L, 0x00000027L, 0x00000017L,
            0x0000000FL, 0x0000000FL, 0x0000080FL, 0x0000020FL,
            0x0000008FL, 0x0000002FL, 0x0000001FL, 0x0000001FL,
            0x0000201FL, 0x0000081FL, 0x0000021FL, 0x0000009FL,
            0x0000005FL, 0x0000003FL, 0x0000803FL, 0x0000083FL,
            0x000000BFL, 0x0000007FL, 0x0000007FL, 0x0000087FL,
            0x0000017FL, 0x000000FFL, 0x000000FFL, 0x000000FFL,
            0x000080FFL, 0x000010FFL, 0x000001FFL, 0x000001FFL,
            0x000081FFL, 0x000003FFL, 0x000007FFL, 0x00000FFFL,
            0x00001FFFL, 0x00003FFFL, 0x00007FFFL, 0x0000FFFFL,
            0x0000FFFFL
    };

    private long grayLevelThresholds[] = {0, 23, 46, 68, 84, 105, 113, 131,//灰阶门限
            146, 159, 179, 199, 209, 227, 235, 255};


    private long seed = 896963873L;

    /**
     * Returns one gray byte per pixel in row-major order, length width*height; the Color accessors
     * ignore alpha.
     */
    public byte[] getBitmapData1(Bitmap bm) { //一张图片的灰度数据
        int grayBufferlen = bm.getWidth() * bm.getHeight();
        int gray[] = new int[grayBufferlen];
        int red = 0;
        int green = 0;
        int blue = 0;
        int pixel = 0;

        bm.getPixels(gray, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());//获取位图像素值
        byte[] PrinterImageData = new byte[gray.length];

        for (int i = 0; i < gray.length; i++) {
            pixel = gray[i];// a*256^3 + r*256^2 + g*256^1 + b*256^0
            red = Color.red(pixel);
            green = Color.green(pixel);
            blue = Color.blue(pixel);
            // The weights sum to 1.0 and +0.5 rounds to nearest, so the result stays within 0..255.
            // Values above 127 are stored as negative bytes and must be read with & 0xFF, so white
            // gives 255 and is stored as -1.
            PrinterImageData[i] = (byte) (0.29891 * red + 0.58661 * green + 0.11448 * blue + 0.5);
        }

        return PrinterImageData;
    }

    /**
     * Builds a preview of Laplacian-sharpened gray data; pixels must hold
     * originalWidth*originalHeight bytes.
     */
    public Bitmap convertToBlackWhite2(byte[] pixels, int originalWidth, int originalHeight, float contrast, int dither) {
        byte[] new_pixels = new byte[pixels.length];
        ErrorDiffusion ed = new ErrorDiffusion();
        ed.SharpLaplacianCl(pixels, new_pixels, originalWidth, originalHeight, 1, 18.0f);
        return createGrayBitmap(originalWidth, originalHeight, new_pixels);
    }

    /**
     * Unpacks one-bit data, most significant bit first: a set bit becomes black 0x00 and a clear
     * one white 0xFF, so 0xA0 gives black, white, black, then five whites. pixels.length*8 must
     * cover originalWidth*originalHeight.
     */
    public Bitmap convertToBWJitter(byte[] pixels, int originalWidth, int originalHeight) {
        byte[] new_pixels = new byte[pixels.length * 8];
        for (int i = 0; i < pixels.length; i++) {
            new_pixels[i * 8 + 0] = (byte) ((pixels[i] & 0x80) == 0x80 ? 0x00 : 0xff);
            new_pixels[i * 8 + 1] = (byte) ((pixels[i] & 0x40) == 0x40 ? 0x00 : 0xff);
            new_pixels[i * 8 + 2] = (byte) ((pixels[i] & 0x20) == 0x20 ? 0x00 : 0xff);
            new_pixels[i * 8 + 3] = (byte) ((pixels[i] & 0x10) == 0x10 ? 0x00 : 0xff);
            new_pixels[i * 8 + 4] = (byte) ((pixels[i] & 0x08) == 0x08 ? 0x00 : 0xff);
            new_pixels[i * 8 + 5] = (byte) ((pixels[i] & 0x04) == 0x04 ? 0x00 : 0xff);
            new_pixels[i * 8 + 6] = (byte) ((pixels[i] & 0x02) == 0x02 ? 0x00 : 0xff);
            new_pixels[i * 8 + 7] = (byte) ((pixels[i] & 0x01) == 0x01 ? 0x00 : 0xff);
        }
        return createGrayBitmap(originalWidth, originalHeight, new_pixels);
    }

    private Bitmap createGrayBitmap(int width, int height, byte[] pixels) {
        int[] pix_int = Tools.byteTOInt(pixels);
        int[] pixels_new = new int[pix_int.length];
        for (int i = 0; i < pix_int.length; i++) {
            // The gray value goes into red, green and blue with full alpha; RGB_565 keeps only 5
            // or 6 bits per channel, so the preview shows fewer shades.
            pixels_new[i] = 0xff000000 | pix_int[i] << 16 | pix_int[i] << 8 | pix_int[i];
        }
        Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        ret.setPixels(pixels_new, 0, width, 0, 0, width, height);
        return ret;
    }

    /*
     * 函数名:黑白处理函数
     * */
    public Bitmap convertToBlackWhite(Bitmap bmp) {
        // Returns a preview of the dithered result: the same luminance weights as getBitmapData1,
        // then error diffusion to 16 levels.
        byte[] pixelData;
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        int array[] = new int[width * height];  //原始数据
        bmp.getPixels(array, 0, width, 0, 0, width, height);

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = array[width * i + j];

                int red = ((grey & 0x00FF0000) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);
                // Adding 0.5 rounds to nearest; the result fits 0..255 and replaces the packed
                // color in place.
                grey = (int) (green * 0.58661 + red * 0.29891 + blue * 0.11448 + 0.5);
                array[width * i + j] = grey;
            }
        }
        pixelData = new byte[array.length];
        for (int i = 0; i < pixelData.length; i++) {
            // Narrowing keeps the low eight bits, so 200 is stored as -56 and must be read back
            // with & 0xFF.
            pixelData[i] = (byte) array[i];
        }
        byte[] pixels_dither = new byte[pixelData.length];
        ErrorDiffusion ed = new ErrorDiffusion();
        // Uses printer_od_tab whatever the width, unlike getBitmapData, which picks the table by
        // width.
        ed.PrtErrorDiffusionOrders(pixelData, width, height, pixels_dither, 16, printer_od_tab, line_od_to_order_tab);

        return createGrayBitmap(width, height, pixels_dither);
    }

    /**
     * Produces dithered 8-bit gray for a bitmap: gray conversion, optional sharpening, gamma
     * correction with contrast, then error diffusion to 16 levels; the result has one byte per
     * pixel.
     */
    public byte[] getBitmapData(Bitmap bmp, float contrast, int dither, boolean sharpen) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        byte[] tmp = getBitmapData1(bmp);
        byte[] pixels_dither = new byte[tmp.length];
        byte[] pixels_sharp = new byte[tmp.length];
        byte[] pixels_gammal = new byte[tmp.length];
        ErrorDiffusion ed = new ErrorDiffusion();
        byte[] input;
        if (sharpen)
            ed.SharpLaplacianCl(tmp, pixels_sharp, w, h, 1, 18.0f);
        if (sharpen)
            input = pixels_sharp;
        else
            input = tmp;

        // Eleven points of the gamma curve passed to GammaCorrectiom along with contrast and
        // dither; getBitmapDataTest uses the same curve.
        double[] gamma = {0.0, 0.06, 0.12, 0.21, 0.34, 0.48, 0.60, 0.705, 0.81, 0.908, 1.0};
        ErrorDiffusion.GammaCorrectiom(input, w, h, (byte) 0x01, contrast, pixels_gammal, dither, gamma, new double[256]);
        // The density table follows the bitmap width through getOdTableForWidth.
        ed.PrtErrorDiffusionOrders(pixels_gammal, w, h, pixels_dither, 16, getOdTableForWidth(w), line_od_to_order_tab);
        if (HPRTPrinterHelper.isLog) {
            Log.d("Print", "getBitmapData: " + HPRTPrinterHelper.bytetoString(line_od_to_order_tab));
        }
        return pixels_dither;
    }

    /**
     * Same gamma and error diffusion path as getBitmapData on caller-supplied gray bytes, without
     * sharpening; any width other than 640 uses printer_od_tab200, so the 4-inch table is not
     * picked here.
     */
    public byte[] getBitmapDataTest(byte[] pixels, int w, int h, float contrast, int dither) {
        byte[] pixels_dither = new byte[pixels.length];
        byte[] pixels_gammal = new byte[pixels.length];
        ErrorDiffusion ed = new ErrorDiffusion();

        double[] gamma = {0.0, 0.06, 0.12, 0.21, 0.34, 0.48, 0.60, 0.705, 0.81, 0.908, 1.0};
        ErrorDiffusion.GammaCorrectiom(pixels, w, h, (byte) 0x01, contrast, pixels_gammal, dither, gamma, new double[256]);
        ed.PrtErrorDiffusionOrders(pixels_gammal, w, h, pixels_dither, 16, (w == 640 ? printer_od_tab : printer_od_tab200), line_od_to_order_tab);
        return pixels_dither;
    }

    /**
     * Builds one frame per row: 0x12 'x' 0x07, 2-byte row index, 4-byte compressed length, the
     * LZO-compressed plane data, then a 4-byte CRC32. pixelData holds w*h gray bytes row-major,
     * and each frame is 13 bytes longer than its compressed data.
     */
    public List<byte[]> getBitmapData(byte[] pixelData, int w, int h, int type) {
        LineDot = w;
        List<byte[]> listByte = new ArrayList<byte[]>();
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < h; i++) {
            // The list is reused for every row, so it must be cleared before the header is added.
            list.clear();
            list.add((byte) 0x12);
            list.add((byte) 'x');
            list.add((byte) 0x07);
            byte[] buffer = new byte[w];
            // LineDot was just set to w, so Bstart is 0 and the row fills the buffer exactly.
            int Bstart = (LineDot - w) / 2;
            for (int j = 0; j < w; j++) {
                // Inverts so higher values give more dots: gray 200 (stored as -56) gives
                // 255+56=311, narrowed to 55, and white 255 gives 0.
                buffer[Bstart + j] = (byte) (0xff - pixelData[w * i + j]);
            }
            // Yields Max_Level_line planes of w/8 bytes each.
            byte[] pixels = GrayBitmapLineData(buffer, w, type);
            PrinterDataCore pdc = new PrinterDataCore();
            byte[] buff = pdc.lzoCompressData(pixels);
            byte[] indexBytes = intTo2Bytes(i);
            for (int j = 0; j < indexBytes.length; j++) {
                list.add(indexBytes[j]);
            }
            byte[] lengthBytes = intTo4Bytes(buff.length);
            for (int k = 0; k < lengthBytes.length; k++) {
                list.add(lengthBytes[k]);
            }
            for (int k = 0; k < buff.length; k++) {
                list.add(buff[k]);
            }
            // The CRC covers index, length and compressed data but not the three header bytes.
            byte[] crcInput = Tools.mergeBytes(indexBytes, lengthBytes);
            crcInput = Tools.mergeBytes(crcInput, buff);
            // The value from Tools.crc32 is cast to int and written little-endian.
            buff = intTo4Bytes((int) Tools.crc32(crcInput, crcInput.length));
            for (int m = 0; m < buff.length; m++) {
                list.add(buff[m]);
            }
            listByte.add(byteListToByteArray(list));
        }
        return listByte;
    }

    /**
     * Same framing as the type overload, but levels come from the caller's threshold table OD
     * instead of line_od_to_order_tab.
     */
    public List<byte[]> getBitmapData(byte[] pixelData, int w, int h, int[] OD) {
        LineDot = w;
        List<byte[]> listByte = new ArrayList<byte[]>();
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < h; i++) {
            list.clear();
            list.add((byte) 0x12);
            list.add((byte) 'x');
            list.add((byte) 0x07);
            byte[] buffer = new byte[w];
            int Bstart = (LineDot - w) / 2;
            for (int j = 0; j < w; j++) {
                buffer[Bstart + j] = (byte) (0xff - pixelData[w * i + j]);
            }
            byte[] pixels = GrayBitmapLineData(buffer, w, OD);
            PrinterDataCore pdc = new PrinterDataCore();
            byte[] buff = pdc.lzoCompressData(pixels);
            byte[] indexBytes = intTo2Bytes(i);
            for (int j = 0; j < indexBytes.length; j++) {
                list.add(indexBytes[j]);
            }
            byte[] lengthBytes = intTo4Bytes(buff.length);
            for (int k = 0; k < lengthBytes.length; k++) {
                list.add(lengthBytes[k]);
            }
            for (int k = 0; k < buff.length; k++) {
                list.add(buff[k]);
            }
            byte[] crcInput = Tools.mergeBytes(indexBytes, lengthBytes);
            crcInput = Tools.mergeBytes(crcInput, buff);
            buff = intTo4Bytes((int) Tools.crc32(crcInput, crcInput.length));
            for (int m = 0; m < buff.length; m++) {
                list.add(buff[m]);
            }
            listByte.add(byteListToByteArray(list));
        }
        return listByte;
    }


    /**
     * 说明：流式打印数据逐行压缩，并加上行号、长度和CRC
     */
    public List<byte[]> getBitmapData(List<byte[]> PrintData, int w, int h) {
        // Frames rows that are already plane data, with header 0x12 'v' 0x07 and then index,
        // length, LZO data and CRC as in the other overloads; the row count comes from
        // PrintData.size() and each index from its list position.
        List<byte[]> listByte = new ArrayList<byte[]>();
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < PrintData.size(); i++) {
            list.clear();
            list.add((byte) 0x12);
            list.add((byte) 'v');
            list.add((byte) 0x07);
            PrinterDataCore pdc = new PrinterDataCore();
            byte[] buff = pdc.lzoCompressData(PrintData.get(i));
            byte[] indexBytes = intTo2Bytes(i);
            for (int j = 0; j < indexBytes.length; j++) {
                list.add(indexBytes[j]);
            }
            byte[] lengthBytes = intTo4Bytes(buff.length);
            for (int k = 0; k < lengthBytes.length; k++) {
                list.add(lengthBytes[k]);
            }
            for (int k = 0; k < buff.length; k++) {
                list.add(buff[k]);
            }
            byte[] crcInput = Tools.mergeBytes(indexBytes, lengthBytes);
            crcInput = Tools.mergeBytes(crcInput, buff);
            buff = intTo4Bytes((int) Tools.crc32(crcInput, crcInput.length));
            for (int m = 0; m < buff.length; m++) {
                list.add(buff[m]);
            }
            listByte.add(byteListToByteArray(list));
        }
        return listByte;
    }

    /**
     * Unboxes into a new array, so clearing the shared list for the next row leaves returned rows
     * intact.
     */
    private byte[] byteListToByteArray(List<Byte> byteArrayList) {
        int n = byteArrayList.size();
        byte[] byteArray = new byte[n];
        for (int j = 0; j < byteArray.length; j++) {
            byteArray[j] = byteArrayList.get(j);
        }
        return byteArray;
    }

    /**
     * Builds uncompressed, unframed plane data for all rows, each centred in a 448-dot line.
     */
    public byte[] getBitmapData2(byte[] pixelData, int w, int h)//u8转PIX值，
    {
        List<Byte> list = new ArrayList<Byte>();
        for (int i = 0; i < h; i++) {
            byte[] buffer = new byte[448];
            // w=432 gives Bstart 8, leaving 8 blank dots on each side.
            int Bstart = (448 - w) / 2;
            for (int j = 0; j < w; j++) {
                // History mirrors the row: output dot j reads source column w-1-j.
                if (History)
                    buffer[Bstart + j] = (byte) (0xff - pixelData[w * i + w - 1 - j]);//修改成颠倒数据
                else
                    buffer[Bstart + j] = (byte) (0xff - pixelData[w * i + j]);//修改成颠倒数据
                // With one plane, a dot turns fully on when its value exceeds a random number in
                // 0..254, so a value of 128 prints about half the time.
                if (Max_Level_line == 1) {
                    if ((buffer[Bstart + j] & 0xff) > new Random().nextInt(0xff))
                        buffer[Bstart + j] = (byte) (0xff);
                    else
                        buffer[Bstart + j] = (byte) (0x00);
                }
            }
            byte[] pixelsbuffer;
            if (Max_Level_line == 1) {
                // Only the first 56 bytes of this result are copied below.
                pixelsbuffer = Data_change_2_denstiny_one_level(buffer, h);
            } else {
                // The buffer is 448 wide, but w still picks the dot pattern table.
                pixelsbuffer = GrayBitmapLineData(buffer, w, GrayType);
            }
            if (Max_Level_line == 1) {
                // One-level output is a single plane of 56 bytes (448 dots) per row. Otherwise it
                // is Max_Level_line planes of 56 bytes each, with plane k starting at 56*k.
                for (int j = 0; j < buffer.length / 8; j++) {
                    list.add(pixelsbuffer[j]);
                }
            } else {
                for (int k = 0; k < Max_Level_line; k++)
                {
                    for (int j = 0; j < buffer.length / 8; j++) {
                        // Planes follow one another within each row, so a row takes
                        // 56*Max_Level_line bytes.
                        list.add(pixelsbuffer[buffer.length * k / 8 + j]);
                    }
                }
            }
        }
        return byteListToByteArray(list);
    }

    //灰度值转成PIX数据
    public byte[] GrayBitmapLineData(final byte[] GrayData, int w, int type)//一根灰度数据
    {
        // Spreads one row of gray values into Max_Level_line bit planes, each GrayData.length/8
        // bytes, with plane k starting at byte length*k/8. The pixel's level picks a dot pattern,
        // and bit k of that pattern sets the pixel in plane k.
        byte PrinterImageData[];

        PrinterImageData = new byte[GrayData.length / 8 * Max_Level_line];//bit[8*MaxLevel_line]
        long dotPattern = 0;
        for (int j = 0; j < GrayData.length; j++)
        {
            int pixel = GrayData[j] & 0xFF;
            int LevelCount = 0;

            if (type == GrayType) {
                // Counts thresholds 255-tab[k] below the pixel: 100 passes 0, 23, 46, 68 and 84
                // but not 105, giving level 5; 0 gives level 0 and 255 gives 15, so the index
                // stays in 0..15.
                while (LevelCount < line_od_to_order_tab.length && (255 - line_od_to_order_tab[LevelCount]) < pixel) {
                    LevelCount++;
                }
            } else if (type == GrayTestType) {
                LevelCount = pixel & 0x0F;
            }
            // 432 and 640 have their own tables, and every other width uses dotPatterns4inch;
            // level 5 at 432 dots is 0x05, so the pixel prints in planes 0 and 2.
            dotPattern = (w == 432) ? dotPatterns432[LevelCount] : ((w == 640) ? dotPatterns640[LevelCount] : dotPatterns4inch[LevelCount]);
            long planeBit = 1L;
            int byteIndex = j / 8;
            // The leftmost dot is the most significant bit: pixel 10 goes to byte 1 with mask
            // 0x20.
            long bitMask = 0x80 >>> j % 8;
            // Only the low Max_Level_line bits of the pattern take effect; higher bits are
            // dropped.
            for (int CurrentLevel = 0; CurrentLevel < Max_Level_line; CurrentLevel++) {
                if ((dotPattern & planeBit) != 0) {
                    PrinterImageData[GrayData.length * CurrentLevel / 8 + byteIndex] |= bitMask;
                }
                planeBit <<= 1;
            }
        }
        return PrinterImageData;
    }

    //按给定的门限表把一行灰度数据转成多级点阵数据
    public byte[] GrayBitmapLineData(byte[] pixelData, int w, int[] od_tab) {
        // Same plane layout as the type overload, but the level is the number of leading od_tab
        // entries below the pixel, so the table must leave at most 15 of them under any value to
        // stay inside the 16-entry pattern tables.
        long dotPattern = 0;
        byte[] planeData = new byte[pixelData.length / 8 * Max_Level_line];
        for (int j = 0; j < pixelData.length; j++) {
            int pixel = pixelData[j] & 0xFF;
            int levelCount = 0;
            while (levelCount < od_tab.length && od_tab[levelCount] < pixel) {
                levelCount++;
            }
            dotPattern = (w == 432) ? dotPatterns432[levelCount] : ((w == 640) ? dotPatterns640[levelCount] : dotPatterns4inch[levelCount]);
            long planeBit = 1L;
            int byteIndex = j / 8;
            long bitMask = 0x80 >>> j % 8;
            for (int CurrentLevel = 0; CurrentLevel < Max_Level_line; CurrentLevel++) {
                if ((dotPattern & planeBit) != 0) {
                    planeData[pixelData.length * CurrentLevel / 8 + byteIndex] |= bitMask;
                }
                planeBit <<= 1;
            }
        }

        return planeData;
    }

    /**
     * Sets one bit per nonzero byte, most significant bit first, in the first pixelData.length/8
     * bytes; the array is sized for 32 planes but only plane 0 is written.
     */
    public byte[] Data_change_2_denstiny_one_level(byte[] pixelData, int w) {
        byte[] planeData = new byte[pixelData.length / 8 * 32];

        for (int j = 0; j < pixelData.length; j++) {
            int pixel = pixelData[j] & 0xFF;
            if (pixel != 0x00) pixel = 1;
            else pixel = 0;
            int byteIndex = j / 8;
            int bitMask = 0x80 >> j % 8;
            if ((pixel & 1) != 0) {
                planeData[byteIndex] |= bitMask;
            }


        }
        return planeData;
    }

    /**
     * Compresses pixelData with LZOCompress and returns a copy trimmed to the compressed length.
     */
    public byte[] getCompressData(byte[] pixelData) {
        byte[] outputByte = new byte[pixelData.length + pixelData.length / 16 + 64 + 3];
        int[] outputSize = new int[1];
        byte[] wrkmem = new byte[64000];
        byte[] tmp;
        LZOCompress lzo = new LZOCompress();

        // The output buffer holds LZO's worst case for data that does not shrink. outputSize[0]
        // receives the compressed length, and wrkmem is scratch space.
        lzo.lzoCompressData(pixelData,
                pixelData.length,
                outputByte,
                outputSize,
                wrkmem);
        tmp = new byte[outputSize[0]];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = outputByte[i];
        }
        return tmp;
    }

    /**
     * Weights the first three bytes of each 4-byte pixel by 11, 59 and 30 percent, adding 50 to
     * round: bytes 100, 200, 50 give (1100+11800+1500+50)/100 = 144. The output length is
     * getByteCount()/4, which matches the pixel count only for 4-byte formats.
     */
    public static byte[] getGrayData(Bitmap bitmap) {
        int bitmapLen = bitmap.getByteCount();
        //输入缓冲区
        ByteBuffer buffer = ByteBuffer.allocate(bitmapLen);
        //将Bitmap的像素复制到缓冲区中
        bitmap.copyPixelsToBuffer(buffer);
        //将position置为0
        ((Buffer) buffer).flip();
        // flip also sets the limit to the number of bytes copied, so remaining() is exactly that
        // count.
        int capacity = buffer.remaining();
        byte[] byteArray = new byte[capacity];
        buffer.get(byteArray, 0, byteArray.length);

        byte[] graydata = new byte[bitmap.getByteCount() / 4];

        for (int i = 0; i < bitmap.getByteCount() / 4; i++) {
            graydata[i] = (byte) (((byteArray[i * 4] & 0xFF) * 11 + (byteArray[i * 4 + 1] & 0xFF) * 59 + (byteArray[i * 4 + 2] & 0xFF) * 30 + 50) / 100);
        }
        return graydata;
    }

    //根据打印机宽度获取od_tab
    private double[] getOdTableForWidth(int width) {
        // Same width rule as the dot pattern choice: 640, 432, then any other width.
        if (width == 640) {
            return printer_od_tab;
        } else if (width == 432) {
            return printer_od_tab200;
        } else {
            return printer_od_tab_4inch;
        }
    }

}
