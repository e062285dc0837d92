/*
 * Checks BitmapTools under Robolectric: building bitmaps from ARGB arrays and from encoded bytes,
 * stretching to a given size, adding a watermark band above the picture, and saving JPEGs under
 * external storage.
 */
package NorneZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapToolsTest {
    /**
     * Four distinct colours, so a pixel in the wrong place shows.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    /**
     * Reads every pixel row by row, with the stride equal to the width.
     */
    private static int[] pixels(Bitmap bmp) {
        int[] ret = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(ret, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return ret;
    }

    @Test
    public void pixelsAndEncodedPicturesBecomeBitmaps() {
        Bitmap bmp = BitmapTools.setBitmap(COLORS, 2, 2);
        assertArrayEquals(COLORS, pixels(bmp));

        // PNG is lossless, so the decoded pixels must equal the array exactly; bytes that are no
        // picture give null.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertArrayEquals(COLORS, pixels(BitmapTools.setBitmap(png.toByteArray())));
        assertNull(BitmapTools.setBitmap("no picture".getBytes()));
    }

    @Test
    public void tobitmapStretchesToTheSizeAsked() {
        // A 2 by 1 picture stretched to 8 by 2: each source pixel fills four columns, checked on
        // row 1.
        Bitmap stretched = BitmapTools.Tobitmap(BitmapTools.setBitmap(new int[]{Color.BLACK, Color.WHITE}, 2, 1), 8, 2);
        assertEquals(8, stretched.getWidth());
        assertEquals(2, stretched.getHeight());
        assertArrayEquals(new int[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE},
                pixels(Bitmap.createBitmap(stretched, 0, 1, 8, 1)));
    }

    @Test
    public void watermarkAddsTwentyFourWhiteRowsOnTop() {
        // A one-row picture grows to 25 rows: rows 0 to 23 are white and the picture sits in row
        // 24.
        Bitmap marked = BitmapTools.AddTimeWatermark(BitmapTools.setBitmap(new int[]{Color.BLACK, Color.BLACK}, 2, 1));
        assertEquals(25, marked.getHeight());
        assertEquals(Color.WHITE, marked.getPixel(1, 23));
        assertEquals(Color.BLACK, marked.getPixel(1, 24));
    }

    @Test
    public void setJpgSavesAJpegUnderExternalStorage() {
        BitmapTools.setJPG(BitmapTools.setBitmap(COLORS, 2, 2), "photo");
        // The file lands under HPRTBITMAP, with .jpg added to the given name.
        File jpg = new File(Environment.getExternalStorageDirectory(), "HPRTBITMAP/photo.jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, giving type and size without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(2, options.outWidth);
    }
}
