/*
 * Uses a plain file as the serial device: bytes written through the output stream land in the
 * file, and a fresh instance reads them back from the start. A path inside a missing folder fails
 * with NullPointerException.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerialPortTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesThroughTheOpenedDeviceAndReadsBack() throws Exception {
        File device = folder.newFile("ttyS1");
        byte[] data = {0x12, 'x', 0x07, (byte) 0xFF};
        // A null context is accepted when a File is given.
        new SerialPort(device, 115200, null).getOutputStream().write(data);
        assertArrayEquals(data, Files.readAllBytes(device.toPath()));

        byte[] read = new byte[data.length];
        new SerialPort(device, 115200, null).getInputStream().read(read);
        assertArrayEquals(data, read);
    }

    @Test
    public void missingDeviceCannotBeOpened() {
        File missing = new File(folder.getRoot(), "missing/ttyS1");
        assertThrows(NullPointerException.class, () -> new SerialPort(missing, 115200, null));
    }
}
