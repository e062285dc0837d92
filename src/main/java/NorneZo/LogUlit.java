/*
 * Writes a byte array to a file on external storage, either appending after its current end or
 * replacing its contents. The short overload fixes the folder and turns on append mode without a
 * newline, then hands off to the full method. IO errors are printed and not thrown, so callers
 * cannot tell whether the write happened.
 */
package NorneZo;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LogUlit {
    public static void writeFileToSDCard(byte[] dataByte, String path, String fileName, boolean append, boolean crlf) {
        FileOutputStream outputStream = null;
        RandomAccessFile raf = null;
        try {
            String SDCard = Environment.getExternalStorageState();
            // If external storage is not mounted, nothing is written and the method returns
            // silently.
            if (SDCard.equals(Environment.MEDIA_MOUNTED)) {
                String dirPath;
                // A null or empty path puts the file directly in the storage root; path "logs"
                // gives root/logs/ instead.
                if (TextUtils.isEmpty(path)) {
                    dirPath = Environment.getExternalStorageDirectory() + File.separator;
                } else {
                    dirPath = Environment.getExternalStorageDirectory() + File.separator + path + File.separator;
                }
                File dir = new File(dirPath);
                // Missing folders are created; if creation fails, the write is skipped.
                if (dir.exists() || dir.mkdirs()) {
                    File file;
                    if (TextUtils.isEmpty(fileName)) {
                        file = new File(dirPath + "SDK_log.txt");
                    } else {
                        file = new File(dirPath + fileName);
                    }
                    if (append) {
                        raf = new RandomAccessFile(file, "rw");
                        // Seeking to the current length puts new bytes after the existing ones; a
                        // new file has length 0, so writing starts at the beginning.
                        raf.seek(file.length());
                        raf.write(dataByte);
                        if (crlf) {
                            // The crlf flag adds only a single "\n" byte, and only in append mode.
                            raf.write("\n".getBytes());
                        }
                    } else {
                        // Opening without append truncates any existing file.
                        outputStream = new FileOutputStream(file);
                        outputStream.write(dataByte);
                        outputStream.flush();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeFileToSDCard(byte[] dataByte, String fileName) {
        // Appends with no trailing newline, into a fixed folder under the storage root.
        writeFileToSDCard(dataByte, "HPRT_SDK", fileName, true, false);
    }
}
