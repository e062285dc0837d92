import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import NorneZo.BTmanager;
import NorneZo.BitmapTools;
import utils.ErrorDiffusion;
import utils.SerialPort;

/**
 * Example: prints a picture to a serial device, the way an app does, with Robolectric as its
 * Android host. The device is a file standing in for the printer's serial port, and the
 * device's external storage lies in target/sdcard.
 *
 * mvn -B test -Dtest=PrintExample -Dpicture=src/test/resources/example.png -Ddevice=target/printer.bin
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void print() throws Exception {
        String picture = System.getProperty("picture");
        File device = new File(System.getProperty("device", "target/printer.bin"));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("target/sdcard").toAbsolutePath());

        Bitmap photo = picture == null ? null : BitmapFactory.decodeFile(picture);
        if (photo == null) {
            System.out.println("Not a picture that can be decoded: " + picture);
            return;
        }
        int w = 432;
        int h = photo.getHeight() * w / photo.getWidth();
        Bitmap bitmap = BitmapTools.Tobitmap(photo, w, h);

        BTmanager manager = BTmanager.getBTmanager();
        byte[] gray = manager.getBitmapData(bitmap, 1.0f, ErrorDiffusion.NORMAL_GAMMA, false);
        List<byte[]> rows = manager.getBitmapData(gray, w, h, BTmanager.GrayType);

        new FileOutputStream(device).close();
        OutputStream out = new SerialPort(device, 115200, RuntimeEnvironment.getApplication()).getOutputStream();
        long bytes = 0;
        for (byte[] row : rows) {
            out.write(row);
            bytes += row.length;
        }
        SerialPort.close();

        BitmapTools.setJPG(manager.convertToBlackWhite(bitmap), "preview");
        System.out.println("Wrote " + rows.size() + " rows, " + bytes + " bytes to " + device);
        System.out.println("Preview: " + new File(Environment.getExternalStorageDirectory(), "HPRTBITMAP/preview.jpg"));
    }
}
