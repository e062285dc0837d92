/*
 * Static bitmap helpers that build a bitmap from pixel ints or encoded image bytes, save one as a
 * JPEG under external storage, scale to a fixed size, or add a white strip on top. They share no
 * state and can be called in any order.
 */
package NorneZo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapTools {

    /**
     * 说明：由像素数组生成位图
     */
    public static Bitmap setBitmap(int[] pixels, int originalWidth, int originalHeight) {
        // RGB_565 drops alpha and keeps 5 or 6 bits per channel; pixels must hold at least
        // width*height values.
        Bitmap ret = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.RGB_565);
        ret.setPixels(pixels, 0, originalWidth, 0, 0, originalWidth, originalHeight);
        return ret;
    }

    /**
     * 说明：由编码后的图片数据生成位图
     */
    public static Bitmap setBitmap(byte[] bit) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bit, 0, bit.length);
    }

    /**
     * 说明：保存到本地
     */
    public static void setJPG(Bitmap bmp, String name) {
        if (bmp != null) {
            try {
                // Writes HPRTBITMAP/<name>.jpg under external storage at quality 100,
                // replacing any file of that name. Failures are only printed.
                String s = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HPRTBITMAP/";
                File dir = new File(s);
                // mkdirs runs only when the directory is missing; if it fails, nothing is written.
                if (dir.exists() || dir.mkdirs()) {
                    File image = new File(s + name + ".jpg");
                    try (FileOutputStream foutImg = new FileOutputStream(image)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, foutImg);
                        foutImg.flush();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 说明：重置bitMap大小
     */
    public static Bitmap Tobitmap(Bitmap source, int OutW, int OutH) {
        // A null source rectangle stretches the whole source into the target, so aspect ratio is
        // not kept; the target uses the source's config.
        Bitmap target = Bitmap.createBitmap(OutW, OutH, source.getConfig());
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(source, null, new Rect(0, 0, target.getWidth(), target.getHeight()), null);
        return target;
    }

    /**
     * 说明：在图片顶部加24像素白边
     */
    public static Bitmap AddTimeWatermark(Bitmap source) {
        // The result is 24 rows taller; the white fill shows in the top 24 rows, and the source is
        // drawn below them.
        Bitmap saveImg = Bitmap.createBitmap(source.getWidth(), source.getHeight() + 24, Bitmap.Config.ARGB_8888); //建立一个空的BItMap
        saveImg.eraseColor(Color.WHITE);//填充颜色

        Canvas canvas = new Canvas(saveImg);// 初始化画布
        canvas.drawBitmap(source, 0, 24, null);
        canvas.save();
        canvas.restore();

        return saveImg;
    }
}
