package com.cydalin.port;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the print to CydaLin.dat in a directory, appending to what is there; a file gives no
 * input.
 */
public class FilePort implements PrinterPort {

	private static final String TAG = "FILE";
	private final String dir;
	private FileOutputStream outputStream = null;

	public FilePort(String dir) {
		this.dir = dir;
	}

	@Override
	public boolean requiresPermission() {
		return false;
	}

	/** The one place a file port suggests: the external storage directory. */
	@Override
	public String[] listPorts(boolean detail) {
		return new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() };
	}

	@Override
	public int open() {
		try {
			outputStream = new FileOutputStream(new File(dir, "CydaLin.dat"), true);
			return 0;
		} catch (IOException e) {
			Log.e(TAG, String.format("open %s failed", dir));
			return -1;
		}
	}

	@Override
	public void close() {
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		outputStream = null;
	}

	@Override
	public int write(byte[] data) {
		return WifiPort.write(outputStream, data);
	}

	@Override
	public int discardInput() {
		return 0;
	}

	@Override
	public int read(byte[] buf, int len, int timeoutMs) {
		return 0;
	}

	@Override
	public int checkStatus() {
		return outputStream == null ? -1 : 0;
	}

	/** A file has no input to drop and no other options. */
	@Override
	public void setOption(int option, String value) {
	}
}
