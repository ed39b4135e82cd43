/*
 * Stand-in for the native serial driver libzqcom, which can't be had here: a Robolectric shadow of
 * zqcom's native methods. _open opens the device path for reading and writing (setting the baud
 * rate with stty where the path is a terminal), _getHandle names what it opened, _close closes it.
 * robolectric.properties names it, for the tests and the README example.
 */
package android.zqcom;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(zqcom.class)
public class ShadowZqcom {

	private static final int S_IFMT = 0170000;
	private static final int S_IFCHR = 0020000;

	private static final Map<Integer, RandomAccessFile> open = new ConcurrentHashMap<>();
	private static int lastHandle = -1;

	@Implementation
	protected static synchronized FileDescriptor _open(String path, int baudrate, int flags) {
		File device = new File(path);
		if (!device.exists())
			return null;
		try {
			int mode = (Integer) Files.getAttribute(device.toPath(), "unix:mode");
			if ((mode & S_IFMT) == S_IFCHR)
				new ProcessBuilder("stty", "-F", path, String.valueOf(baudrate), "raw").inheritIO().start().waitFor();
			RandomAccessFile file = new RandomAccessFile(device, "rw");
			lastHandle = open.size() + 1;
			while (open.containsKey(lastHandle))
				lastHandle++;
			open.put(lastHandle, file);
			return file.getFD();
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Implementation
	protected static synchronized int _getHandle() {
		return lastHandle;
	}

	@Implementation
	protected void _close(int handle) {
		RandomAccessFile file = open.remove(handle);
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
			// already closed with the streams zqcom built on it
		}
	}
}
