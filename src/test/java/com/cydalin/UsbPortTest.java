/*
 * Exercises CydaLin's USB connection through Robolectric's USB classes, extended by two shadows.
 * Conn serves IN bulk transfers from a byte queue and records each OUT transfer's length and
 * timeout. Mgr records permission requests and the last device opened. Each test starts with the
 * printer registered as device 1 with permission granted, and ends with a disconnect. Helpers
 * build more devices, drain the bytes sent since the previous drain, and run a whole
 * connect-print-disconnect cycle for one address string. Conn.last is set only when CydaLin claims
 * an interface, so out() works only after a successful connect.
 */
package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/** CydaLin over USB; Robolectric's USB shadows stand for the printer (extended below). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPortTest.Conn.class, UsbPortTest.Mgr.class})
public class UsbPortTest {

	/** IN transfers take what writeIncomingData queued (the stock shadow sends every transfer out). */
	@Implements(UsbDeviceConnection.class)
	public static class Conn extends ShadowUsbDeviceConnection {
		/**
		 * Static so tests can reach the connection CydaLin opened; each claimInterface overwrites
		 * it, so after a reconnect it names the newer connection.
		 */
		static Conn last;
		/**
		 * Filled by writeIncomingData and drained front first by IN transfers.
		 */
		final ArrayDeque<Byte> in = new ArrayDeque<>();
		/**
		 * One entry per OUT transfer, in order, so tests see how a write was split; it is never
		 * cleared, so it holds the whole history of its connection.
		 */
		final List<Integer> sizes = new ArrayList<>();
		/**
		 * Timeout of the latest OUT transfer, compared in open() with the one the address selects.
		 */
		int timeout;

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			last = this;
			return super.claimInterface(intf, force);
		}

		@Override
		public void writeIncomingData(byte[] data) {
			for (byte b : data)
				in.add(b);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
			// OUT transfers go on to the stock shadow, which keeps the bytes for
			// getOutgoingDataStream. IN transfers copy up to len queued bytes and return how many,
			// without waiting: with {7, 8} queued and len 4 the result is 2, and buf[2..3] keep
			// their old values.
			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
				sizes.add(len);
				this.timeout = timeout;
				return super.bulkTransfer(ep, buf, len, timeout);
			}
			int n = 0;
			while (n < len && !in.isEmpty())
				buf[n++] = in.poll();
			return n;
		}
	}

	/** Keeps the devices asked permission for and the one last opened. */
	@Implements(UsbManager.class)
	public static class Mgr extends ShadowUsbManager {
		/**
		 * Static across tests, so attach clears it; opened is reset by open() instead.
		 */
		static final List<UsbDevice> asked = new ArrayList<>();
		static UsbDevice opened;

		@Implementation
		protected void requestPermission(UsbDevice d, PendingIntent pi) {
			// Only recorded; the permission state stays as addOrUpdateUsbDevice or grantPermission
			// left it.
			asked.add(d);
		}

		@Implementation
		protected UsbDeviceConnection openDevice(UsbDevice d) {
			opened = d;
			return super.openDevice(d);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager manager = app.getSystemService(UsbManager.class);
	private UsbDevice printer;
	private CydaLin lin;

	@Before
	public void attach() {
		Mgr.asked.clear();
		printer = device(1, 0x0483, 0x5740, true);
		lin = new CydaLin();
	}

	@After
	public void detach() {
		lin.Prn_Disconnect();
	}

	// Each device has one interface of USB class 7 (printer) with a 64-byte bulk IN endpoint 0x81
	// and a bulk OUT endpoint 0x01; n only varies the device path, and granted is its permission
	// state in the shadow manager.
	private UsbDevice device(int n, int vid, int pid, boolean granted) {
		UsbInterface intf = new UsbInterface(0, 0, null, 7, 1, 2);
		intf.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
		UsbConfiguration conf = new UsbConfiguration(1, null, 0, 0);
		conf.setInterfaces(new UsbInterface[] {intf});
		UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vid, pid, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] {conf}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(d, granted);
		return d;
	}

	/** All the bytes sent since the last call. */
	private static byte[] out() throws Exception {
		// available() covers every byte written since the last read and read consumes them, so
		// consecutive calls return separate slices.
		InputStream s = Conn.last.getOutgoingDataStream();
		byte[] b = new byte[s.available()];
		s.read(b);
		return b;
	}

	/** Connects, prints "x" with the given write timeout, disconnects; the device opened or null. */
	private UsbDevice open(String address, int timeout) throws Exception {
		// Cleared first so an address that fails to connect can't return the device from an
		// earlier call.
		Mgr.opened = null;
		if (lin.Prn_Connect(address, app) != 0)
			return null;
		assertEquals(0, lin.Prn_PrintString("x"));
		assertArrayEquals(new byte[] {'x'}, out());
		// The write timeout must be the one the address chose, 5000 when it names none.
		assertEquals(timeout, Conn.last.timeout);
		lin.Prn_Disconnect();
		return Mgr.opened;
	}

	@Test
	public void connectPrintRead() throws Exception {
		assertEquals(0, lin.Prn_Connect("USB0", app));
		assertEquals(0, lin.Prn_PrintString("abc"));
		assertArrayEquals("abc".getBytes(), out());
		Conn.last.writeIncomingData(new byte[] {7, 8});
		byte[] buf = new byte[4];
		// Two bytes are queued, so a 4-byte read with a 100 ms timeout returns 2 and leaves the
		// rest of buf at 0.
		assertEquals(2, lin.Prn_ReadData(buf, 4, 100));
		assertArrayEquals(new byte[] {7, 8, 0, 0}, buf);
		((ShadowUsbManager) Shadow.extract(manager)).removeUsbDevice(printer);
		// Once the device is removed, status reports -4.
		assertEquals(-4, lin.Prn_Status());
	}

	@Test
	public void longerFormsSelectDevice() throws Exception {
		// b and c share vendor id 0x1234, which is 4660 in decimal, and product id 1.
		UsbDevice b = device(2, 0x1234, 1, true), c = device(3, 0x1234, 1, true);
		// Three devices are attached, yet USB1 with no ids finds none, so the index counts only
		// devices carrying the printer's ids. The fields read as "USBn:timeout", "USBn:pid:vid"
		// and "USBn:timeout:pid:vid".
		assertEquals(printer, open("USB0", 5000));
		assertEquals(printer, open("USB0:1000", 1000));
		assertNull(open("USB1:1000", 1000));
		UsbDevice first = open("USB0:1:4660", 5000);
		// b and c can come in either order, so the two picks are compared as a set.
		assertEquals(Set.of(b, c), Set.of(first, open("USB1:1:4660", 5000)));
		assertNull(open("USB2:1:4660", 5000));
		assertEquals(first, open("USB0:300:1:4660", 300));
		// Ids given vendor first do not match, since the expected order is product id, then vendor
		// id.
		assertNull(open("USB0:4660:1", 5000));
	}

	@Test
	public void connectWaitsForPermission() throws Exception {
		((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(printer, false);
		long t = System.currentTimeMillis();
		assertEquals(-4, lin.Prn_Connect("USB0", app));
		// A connect without permission asks once, waits at least 11 seconds, then fails with -4.
		assertTrue(System.currentTimeMillis() - t >= 11000);
		assertEquals(List.of(printer), Mgr.asked);
		ScheduledExecutorService grant = Executors.newSingleThreadScheduledExecutor();
		// Granted from another thread 300 ms in, while Connect is still waiting, which must then
		// succeed.
		grant.schedule(() -> manager.grantPermission(printer), 300, TimeUnit.MILLISECONDS);
		assertEquals(0, lin.Prn_Connect("USB0", app));
		grant.shutdown();
		assertEquals(0, lin.Prn_PrintString("ok"));
		assertArrayEquals("ok".getBytes(), out());
	}

	@Test
	public void portOptionsAndSaveMarker() throws Exception {
		// The marker must not exist beforehand, since finally deletes it; made records whether
		// /sdcard was created here, and only then is it removed.
		File sdcard = new File("/sdcard"), marker = new File(sdcard, "save123.txt");
		assertFalse(marker.exists());
		boolean made = sdcard.mkdir();
		try {
			assertEquals(0, lin.Prn_Connect("USB0", app));
			// Option 0 sends each byte in its own transfer: "ab" goes as lengths 1 and 1.
			lin.SetPortParam(0, "true");
			lin.Prn_PrintString("ab");
			assertEquals(List.of(1, 1), Conn.last.sizes);
			lin.SetPortParam(0, "false");
			// Option 1 sends a single 0 byte in its own transfer ahead of the text, which then
			// goes whole: lengths 1 and 2 for "cd".
			lin.SetPortParam(1, "true");
			lin.Prn_PrintString("cd");
			assertArrayEquals(new byte[] {'a', 'b', 0, 'c', 'd'}, out());
			assertEquals(List.of(1, 1, 1, 2), Conn.last.sizes);
			lin.SetPortParam(1, "false");
			// Option 2 leaves the sent bytes unchanged, 0xb0 included, and also appends them to
			// the marker file.
			lin.SetPortParam(2, "true");
			lin.Prn_SendData(new byte[] {'e', (byte) 0xb0});
			assertArrayEquals(new byte[] {'e', (byte) 0xb0}, out());
			lin.Prn_Disconnect();
			// After a reconnect without setting option 2 again, "f" still reaches the marker, so
			// the option outlasts Disconnect.
			assertEquals(0, lin.Prn_Connect("USB0", app));
			lin.Prn_PrintString("f");
			assertArrayEquals(new byte[] {'e', (byte) 0xb0, 'f'}, Files.readAllBytes(marker.toPath()));
		} finally {
			marker.delete();
			if (made)
				sdcard.delete();
		}
	}

	@Test
	public void attachBroadcastAsksPermission() {
		UsbDevice d = device(2, 0x0483, 0x5740, false);
		// The broadcast's receiver runs on the main looper, hence the idle; only the new device
		// lacks permission, so it alone is asked.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(d), Mgr.asked);
	}

	@Test
	public void portList() {
		device(2, 0x0483, 0x5740, true);
		device(3, 0x1234, 1, true);
		// Device 3 has other ids and is not listed. CydaLin(true) prefixes each name with the
		// product and vendor ids in hex without leading zeros. A null context gives null.
		assertArrayEquals(new String[] {"USB0", "USB1"}, lin.Prn_GetPortList(2, app));
		assertArrayEquals(new String[] {"[5740-483]USB0", "[5740-483]USB1"},
				new CydaLin(true).Prn_GetPortList(2, app));
		assertNull(lin.Prn_GetPortList(2, null));
	}
}
