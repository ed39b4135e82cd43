package android.zqcom;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a native serial device. The input and output streams share the one descriptor from _open,
 * and handle stays -1 while no native port is open.
 */
public class zqcom {
	private int handle = -1;
	private FileDescriptor fileDescriptor;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	static {
		System.loadLibrary("zqcom");
	}

	/**
	 * 构造串口对象
	 * 
	 * @param device
	 *            原生串口
	 * @param baudrate
	 *            波特率
	 * @param flags
	 *            串口属性标志
	 * @throws IOException
	 * @throws SecurityException
	 */
	public zqcom(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.canRead() || !device.canWrite()) {// 若缺少讀寫權限
			try {// 嘗試修改讀寫權限
				Process su = Runtime.getRuntime().exec("/system/bin/su");
				// The path is single-quoted for the shell, and each ' becomes '\'' so it closes,
				// escapes and reopens the quoting; a'b becomes 'a'\''b' and stays one argument.
				// The node goes to this app's group (an app's gid is its uid), read and write for
				// owner and group only, so other apps get no access.
				String path = "'" + device.getAbsolutePath().replace("'", "'\\''") + "'";
				String cmd = "chgrp " + android.os.Process.myUid() + " " + path + "\n" + "chmod 660 " + path + "\n" + "exit\n";
				su.getOutputStream().write(cmd.getBytes());
				// su reads commands until its input ends
				su.getOutputStream().close();
				// Any exception in this block, including the one thrown here, is caught and
				// replaced by a new SecurityException, so the cause is only printed.
				if ((su.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
					throw new SecurityException();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SecurityException();
			}
			Log.i("zqcom", "Get serial port read/write   permission");
		}
		if (handle != -1) {// 若是已有連接
			this.close();// 嘗試關閉已有連接
		}
		Log.i("zqcom", device.getAbsolutePath() + "," + baudrate);
		this.fileDescriptor = zqcom._open(device.getAbsolutePath(), baudrate, flags);
		if (this.fileDescriptor == null) {
			Log.e("zqcom", "native open returns null: " + device.getAbsolutePath());
			throw new IOException("native open failed: " + device.getAbsolutePath());
		}
		this.handle = _getHandle();
		this.inputStream = new FileInputStream(fileDescriptor);
		this.outputStream = new FileOutputStream(fileDescriptor);
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public OutputStream getOutputStream() {
		return this.outputStream;
	}

	/**
	 * 关闭连接
	 */
	public void close() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The streams are closed before the native close, and the handle is reset to -1 so a
		// second close skips _close.
		if (this.handle != -1) {
			this._close(handle);
			this.handle = -1;
		}
	}

	/**
	 * 打开原生串口文件对象
	 * 
	 * @param path
	 *            串口路径
	 * @param baudrate
	 *            波特率
	 * @param flags
	 *            串口属性标志
	 * @return 文件对象
	 */
	private static native FileDescriptor _open(String path, int baudrate, int flags);

	/**
	 * 获取原生串口的句柄
	 * 
	 * @return 原生串口句柄
	 */
	private static native int _getHandle();

	/**
	 * 关闭原生串口
	 * 
	 * @param fd
	 *            原生串口句柄
	 */
	private native void _close(int fd);
}
