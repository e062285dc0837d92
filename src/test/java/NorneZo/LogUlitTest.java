/*
 * Checks LogUlit.writeFileToSDCard against Robolectric's external storage: appending and
 * overwriting, the optional line feed, the default folder and file names, and no output while
 * storage is unmounted.
 */
package NorneZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogUlitTest {
    private File root;

    @Before
    public void mountStorage() {
        // Storage is reported mounted before each test, since the writer leaves files alone
        // otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(root, path).toPath()));
    }

    @Test
    public void appendsWithOrWithoutLineFeedAndOverwrites() throws Exception {
        // The fourth argument appends when true and overwrites when false; the fifth adds a line
        // feed, as the "a\nb" result shows.
        LogUlit.writeFileToSDCard("a".getBytes(), "logs", "print.txt", true, true);
        LogUlit.writeFileToSDCard("b".getBytes(), "logs", "print.txt", true, false);
        assertEquals("a\nb", read("logs/print.txt"));
        LogUlit.writeFileToSDCard("c".getBytes(), "logs", "print.txt", false, true);
        assertEquals("c", read("logs/print.txt"));
    }

    @Test
    public void defaultFolderAndFileName() throws Exception {
        // An empty or null folder in the two-argument form goes to HPRT_SDK/SDK_log.txt, appending
        // with no line feed.
        LogUlit.writeFileToSDCard("x".getBytes(), "");
        LogUlit.writeFileToSDCard("y".getBytes(), null);
        assertEquals("xy", read("HPRT_SDK/SDK_log.txt"));
        // An empty folder and a null name in the full form write SDK_log.txt at the storage root.
        LogUlit.writeFileToSDCard("z".getBytes(), "", null, false, false);
        assertEquals("z", read("SDK_log.txt"));
    }

    @Test
    public void writesNothingWhileStorageIsNotMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        LogUlit.writeFileToSDCard("x".getBytes(), "off", "log.txt", true, false);
        // Not even the folder is created.
        assertFalse(new File(root, "off").exists());
    }
}
