/*
 * Opens a serial device through native code in the prt_serial_port library and wraps the returned
 * descriptor in one input stream and one output stream that share it.
 */
package utils;

import android.content.Context;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	public SerialPort(File device, int baudrate, Context context) {

		/* Check access permission; the results are not used */
		try {
			if (device.canRead()) {
				device.canWrite();
			}
		} catch (Exception e) {
		}
		// The path and baudrate go to the native open with flags 0.
		FileDescriptor fd = open(device.getAbsolutePath(), baudrate, 0);
		inputStream = new FileInputStream(fd);
		outputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public native static FileDescriptor open(String path, int baudrate,int flags);
	public native static int clear();

	public native static int close();


	static {
		// The library loads when the class initializes, before any native method can run.
		System.loadLibrary("prt_serial_port");
	}
	
}
