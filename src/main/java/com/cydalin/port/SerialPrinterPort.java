/*
 * Wraps a serial device node as a PrinterPort. The constructor only records a device name and baud
 * rate. open() builds a zqcom on "/dev/" plus that name and keeps its input and output streams,
 * which write, read, discardInput and checkStatus use until close(). listPorts scans /dev by
 * itself and does not touch instance state. When the name contains "MT2" and /dev/sfc exists,
 * write sends in chunks and polls isBusy between them.
 */
package com.cydalin.port;

import android.util.Log;
import android.zqcom.zqcom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPrinterPort implements PrinterPort {

	private String tag = "COM";
	private String path = "";
	private int baudRate = 9600; // ex: 115200
	private int flags = 0;
	/** Each port holds its own zqcom, so close() shuts only the device this port opened. */
	private zqcom serialPort = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	/**
	 * Both checks only log; the values are stored unchanged even when the path is empty or the
	 * rate is not one of the listed ones. Because open() prepends "/dev/", path is expected as a
	 * bare node name such as ttyS1.
	 */
	public SerialPrinterPort(String path, int baudrate) {
		if (path.equals("")) {
			Log.e(tag, "the serial path is null");
		}
		if (baudrate != 2400 && baudrate != 4800 && baudrate != 9600
				&& baudrate != 19200 && baudrate != 38400 && baudrate != 57600
				&& baudrate != 115200) {
			Log.e(tag,
					String.format("the baudrate %d is not supported", baudrate));
		}
		this.path = path;
		this.baudRate = baudrate;

	}

	@Override
	public boolean requiresPermission() {
		return false;
	}

	/**
	 * Counts the matching /dev entries first to size the array, then fills it walking the listing
	 * backwards, so names appear in reverse listFiles order. Returns null when /dev cannot be
	 * listed or nothing matches; detail has no effect.
	 */
	@Override
	public String[] listPorts(boolean detail) {
		String[] ports = null;
		int num = 0;
		int i = 0;
		File deviceDir = new File("/dev");
		File[] dirList = deviceDir.listFiles();
		if (dirList == null) {
			return null;
		}
		for (i = 0; i < dirList.length; i++) {
			if (dirList[i].getAbsolutePath().startsWith("/dev/ttyS")
					|| dirList[i].getAbsolutePath().startsWith("/dev/ttyUSB")
					|| dirList[i].getAbsolutePath().startsWith("/dev/ttyACM")
					|| dirList[i].getAbsolutePath().startsWith("/dev/ttysWK")
					|| dirList[i].getAbsolutePath().startsWith("/dev/ttyMT")
					|| dirList[i].getAbsolutePath().startsWith(
							"/dev/s3c2410_serial")
					|| dirList[i].getAbsolutePath().startsWith("/dev/lp")) {
				num++;
			}
		}

		if (num > 0) {
			ports = new String[num];
			int a = 0;
			for (i = dirList.length - 1; i >= 0; i--) {

				if (dirList[i].getAbsolutePath().startsWith("/dev/ttyS")
						|| dirList[i].getAbsolutePath().startsWith(
								"/dev/ttyUSB")
						|| dirList[i].getAbsolutePath().startsWith(
								"/dev/ttyACM")
						|| dirList[i].getAbsolutePath().startsWith("/dev/ttysWK")
						|| dirList[i].getAbsolutePath().startsWith("/dev/ttyMT")
						|| dirList[i].getAbsolutePath().startsWith(
								"/dev/s3c2410_serial")
						|| dirList[i].getAbsolutePath().startsWith("/dev/lp")) {
					ports[a++] = dirList[i].getAbsolutePath();
				}
			}
		}
		return ports;
	}

	/**
	 * Returns 0 on success, -4 if a SecurityException occurs while opening, and -1 on IOException.
	 */
	@Override
	public int open() {
		try {
			serialPort = new zqcom(new File("/dev/" + path), baudRate, flags);
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream();
			return 0;
		} catch (SecurityException ex) {
			ex.printStackTrace();
			return -4;
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e(tag, String.format("connect to %s:%d failed", path, baudRate));
			return -1;
		}
	}

	@Override
	public void close() {
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (serialPort != null) {
				serialPort.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns -2 when not opened or data is null; otherwise returns data.length on success, or -2
	 * at the first failed write.
	 */
	@Override
	public int write(byte[] data) {
		if (outputStream == null || data == null) {
			return -2;
		}
		File f = new File("/dev/sfc");
		if (path.indexOf("MT2") >= 0 && f.exists()) {
			// send in 512-byte segments, waiting while the device reports busy
			int len = data.length;
			int segment = 0;
			int index = 0;
			// Loops until every byte is sent; a write that throws IOException gives -2.
			while (len > 0) {
				if (!isBusy()) {
					// Example: 1300 bytes go out as 512, 512 and 276; the busy wait has no time
					// limit.
					if (len > 512) {
						segment = 512;
					} else {
						segment = len;
					}
					try {
						byte[] temp = new byte[segment];
						System.arraycopy(data, index, temp, 0, segment);
						outputStream.write(temp);
						len -= segment;
						index += segment;
					} catch (IOException ex) {
						ex.printStackTrace();
						return -2;
					}
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			return data.length;
		} else {
			try {
				outputStream.write(data);
				return data.length;
			} catch (IOException ex) {
				ex.printStackTrace();
				return -2;
			}
		}
	}

	/**
	 * Skips whatever available() reports and returns the count skipped; returns 0 when not opened,
	 * when nothing is waiting, or on IOException.
	 */
	@Override
	public int discardInput() {
		if (inputStream != null) {
			try {
				int availableNumber = inputStream.available();
				if (availableNumber > 0)
					return (int) inputStream.skip(availableNumber);
				else
					return 0;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Polls every 20 ms, reading at most what is available and what still fits. The loop runs
	 * while within timeout or while the previous poll got data, so a steady stream keeps it
	 * reading past timeout until len bytes arrive. Example: with timeout 100 and bytes arriving at
	 * every poll, it reads until the buffer is full. Returns the bytes read, or 0 if not opened;
	 * an interrupt restores the flag and returns early.
	 */
	@Override
	public int read(byte[] buf, int len, int timeout) {
		int total = 0;
		int i = 0;
		if (buf.length < len) {
			Log.e(tag, String.format(
					"the Read buffer is Out of Bound[%d < %d]", buf.length, len));
			len = buf.length;
		}
		if (inputStream != null) {
			int bufpos = 0;
			int maxlen = len;
			long starttime = System.currentTimeMillis();
			long endtime = System.currentTimeMillis();
			boolean needThrough = false;
			try {
				while (bufpos < maxlen
						&& ((endtime - starttime <= timeout) || needThrough)) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						break;
					}
					i = inputStream.available();
					if (i > maxlen - bufpos)
						i = maxlen - bufpos;
					if (i > 0) {
						total += inputStream.read(buf, bufpos, i);
						bufpos = total;
						needThrough = true;
					} else {
						needThrough = false;
					}
					endtime = System.currentTimeMillis();

				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return total;
	}

	/**
	 * Only tells whether open() has set both streams; the device itself is not queried.
	 */
	@Override
	public int checkStatus() {
		if (inputStream == null || outputStream == null) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Option 0 drains pending input; value is ignored and other options do nothing.
	 */
	@Override
	public void setOption(int option, String value) {
		switch (option) {
		case 0:
			discardInput();
			break;
		}
	}

	/**
	 * Reads one byte from /dev/sfc on each call, and the value 1 means busy. Any other value, a
	 * read that returns no byte, or a missing or unreadable file counts as not busy.
	 */
	private boolean isBusy() {
		boolean ret = false;
		try {
			File f = new File("/dev/sfc");
			byte[] buf = new byte[1];
			try (FileInputStream ft = new FileInputStream(f)) {
				ft.read(buf);
			}
			int state = buf[0];
			Log.v(tag, String.format("busy:%d",state));
			if (state == 1) {
				ret = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
