/*
 * Drives a USB printer through Android's UsbManager with bulk transfers. findDevice scans attached
 * devices against a built-in id table or a caller-given vendor/product pair. It either selects the
 * match at deviceIndex or, with -1, records names for listPorts. open() selects the device, waits
 * for permission, takes interface 0 with fixed endpoints and claims it; write and read then use
 * that connection until close(). The manager and the selected device are static, so instances
 * share them, while each instance keeps its own connection and setOption flags.
 */
package com.cydalin.port;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UsbPrinterPort implements PrinterPort {
	static private String tag = "USB";

	/**
	 * Static, so every instance shares the UsbManager and the selected device; selecting or
	 * closing through one instance changes what the others see.
	 */
	static UsbManager usbManager = null;
	static UsbDevice device = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;
	private UsbDeviceConnection connection = null;
	private PendingIntent permissionIntent = null;
	/**
	 * Zero-based position among matching devices in enumeration order; findDevice also takes -1 to
	 * enumerate all.
	 */
	private int deviceIndex = 0;
	private Context context = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	/**
	 * Filled only when findDevice runs with -1, with one hex "productId-vendorId" entry per match,
	 * in the order listPorts numbers them.
	 */
	private ArrayList<String> deviceNames = new ArrayList<>();
	/**
	 * When true, write first sends a single zero byte and also writes a 0 to the file copy.
	 */
	private boolean appendZero = false;
	private int timeout = 5 * 1000;
	/**
	 * productId and vendorId both 0 select the built-in device table; otherwise findDevice matches
	 * this exact pair.
	 */
	private int productId = 0;
	private int vendorId = 0;
	/**
	 * When true, write sends each byte as its own bulk transfer. Only three table entries set it,
	 * so other matches keep the previous value.
	 */
	private boolean sendOneByOne = false;
	private boolean saveToFile = false;

	public UsbPrinterPort(Context context, int deviceIndex) {
		init(context, deviceIndex);
	}

	public UsbPrinterPort(Context context, int deviceIndex, int timeout) {
		this.timeout = timeout;
		init(context, deviceIndex);
	}

	public UsbPrinterPort(Context context, int deviceIndex, int productId,
			int vendorId) {
		this.productId = productId;
		this.vendorId = vendorId;
		init(context, deviceIndex);
	}

	public UsbPrinterPort(Context context, int deviceIndex, int timeout,
			int productId, int vendorId) {
		this.timeout = timeout;
		this.productId = productId;
		this.vendorId = vendorId;
		init(context, deviceIndex);
	}

	/**
	 * A null context is only logged; findDevice and open then return -5. The PendingIntent is
	 * passed to requestPermission so the grant result arrives as that broadcast.
	 */
	private void init(Context context, int deviceIndex) {
		if (context == null) {
			Log.e(tag, "context is null");
		}
		this.context = context;
		this.deviceIndex = deviceIndex;
		if (context != null)
			permissionIntent = PendingIntent
					.getBroadcast(
							context,
							0,
							new Intent(
									"com.google.android.DemoKit.action.USB_PERMISSION"),
							0);
	}

	@Override
	public boolean requiresPermission() {
		return false;
	}

	/**
	 * if the deviceid >=0,than find the matched device , else enumrate all of
	 * the printers.
	 */
	private int findDevice(int deviceIndex) {
		// Returns -5 without a context and -1 if the USB service lookup throws. With deviceIndex
		// >= 0 it returns that index once the match at that position is stored in the static
		// device; otherwise it returns the number of matches. Example: with two matches,
		// deviceIndex 3 returns 2 and leaves device null, which open() treats as not found.
		int deviceNumber = 0;
		if (this.context == null)
			return -5;
		try {
			usbManager = (UsbManager) this.context
					.getSystemService(Context.USB_SERVICE);
		} catch (Exception e) {
			Log.v(tag, e.getMessage());
			return -1;
		}
		//close the device , if the deviceIndex >= 0
		if (deviceIndex >= 0 && device != null) {
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
			}
			// Clearing the static field deselects the device for every instance, even when another
			// instance opened it.
			device = null;
		}
		deviceNames.clear();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			//find all display the device info
			Log.v(tag,
					"Device:VID="+ device.getVendorId()
									+ ","
									+ "PID="+ device.getProductId()
									+ ","
									+ device.getDeviceId()
									+ ","
									+ device.getDeviceName()
									+ ","
									+ device.getDeviceClass()
									+ ","
									+ device.getDeviceSubclass()
									+ ","
									+ device.getDeviceProtocol());
			boolean matched = false;
			// Each built-in entry fixes appendZero. The first group also requires exact class,
			// subclass and protocol values, while the later pairs match on ids alone.
			if (this.productId == 0 && this.vendorId == 0) {
				if (device.getVendorId() == 0x1CBE
						&& device.getProductId() == 0x0003
						&& device.getDeviceClass() == 0xFF
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x0525
						&& device.getProductId() == 0xa702
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x0583
						&& device.getProductId() == 0x5740
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = false;
				}  else if (device.getVendorId() == 0x0483
						&& device.getProductId() == 0x5740
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x0583
						&& device.getProductId() == 0x5740
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = true;
				}  else if (device.getVendorId() == 0x10C4
						&& device.getProductId() == 0x0000
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = true;
				} else if (device.getVendorId() == 0x0471
						&& device.getProductId() == 0x0055
						&& device.getDeviceClass() == 0x0
						&& device.getDeviceSubclass() == 0x0
						&& device.getDeviceProtocol() == 0x0) {
					matched = true;
					appendZero = false;
				}else if (device.getVendorId() == 0x28E9
						&& device.getProductId() == 0x5812) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x1FC9
						&& device.getProductId() == 0x2055) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x2776
						&& device.getProductId() == 0x0265) {
					matched = true;
					appendZero = false;
				} else if (device.getVendorId() == 0x8866
						&& device.getProductId() == 0x0100) {
					matched = true;
					appendZero = false;
					sendOneByOne = true;
				} else if (device.getVendorId() == 0x1fc9
						&& device.getProductId() == 0x0105) {
					matched = true;
					appendZero = false;
					sendOneByOne = false;
				} else if (device.getVendorId() == 0x0400
						&& device.getProductId() == 0xc35a) {
					matched = true;
					appendZero = false;
					sendOneByOne = false;
				}

			} else {
				// A caller-given pair matches on ids only and always clears appendZero.
				if (device.getVendorId() == this.vendorId
						&& device.getProductId() == this.productId) {
					matched = true;
					appendZero = false;
				}
			}
			if (!matched)
				continue;
			// Permission is only requested here; the request is asynchronous and the method
			// returns without waiting for the grant.
			if (deviceIndex == deviceNumber) {
				this.device = device;
				if (!usbManager.hasPermission(this.device)) {
					usbManager.requestPermission(this.device, permissionIntent);
					Log.v(tag, "requestPermission");
				}
				return deviceNumber;
			} else if (deviceIndex == -1) {
				if (!usbManager.hasPermission(device)) {
					usbManager.requestPermission(device, permissionIntent);
				}
				// Product id comes first, in lowercase hex without padding: product 0x5740 with
				// vendor 0x0483 gives "5740-483".
				deviceNames.add(String.format("%x-%x", device.getProductId(),
						device.getVendorId()));
			}
			deviceNumber++;
		}
		return deviceNumber;
	}

	/**
	 * Names are positional, as USB0, USB1 and so on, or with detail "[5740-483]USB0" using the ids
	 * recorded by the scan. Returns null when nothing matches or findDevice fails.
	 */
	@Override
	public String[] listPorts(boolean detail) {
		int num = findDevice(-1);
		String[] ports = null;
		if (num > 0) {
			ports = new String[num];
			for (int i = 0; i < num; i++) {
				if (detail)
					ports[i] = String.format("[%s]USB%d", deviceNames.get(i),
							i);
				else
					ports[i] = String.format("USB%d", i);
			}
			return ports;
		} else {
			return null;
		}
	}

	/**
	 * Runs PermissionTask on a worker thread and treats a result of 1 within 11000 ms as granted.
	 * A timeout, an interruption or a task exception gives false; the task is then cancelled with
	 * interruption and the executor is shut down.
	 */
	static boolean waitForPermission() {
		int IFACE_LOCK_TIMEOUT = 11000;
		boolean ret = false;
		ExecutorService executor = Executors.newFixedThreadPool(2);

		Future<Integer> future;
		future = executor.submit(new PermissionTask());
		try {
			if (future.get(IFACE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS) == 1)
				ret = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		future.cancel(true);
		executor.shutdown();
		return ret;
	}

	/**
	 * return 0 for open printer successfully.
	 */
	@Override
	public int open() {
		// Returns -5 without a context and -4 when permission is not held after waiting. Returns
		// -1 when the device is not found or when any interface, endpoint, connection or claim
		// step fails.
		int deviceNumber = 0;
		if (context == null) {
			return -5;
		}
		deviceNumber = findDevice(this.deviceIndex);
		if (deviceNumber != this.deviceIndex || device == null) {
			return -1;
		}

		if (!usbManager.hasPermission(this.device)) {
			if (!waitForPermission())
				return -4;
		}
		// Rechecked so that 0 is returned only when UsbManager itself reports the permission.
		if (!usbManager.hasPermission(this.device)) {
			return -4;
		}
		// Endpoint roles are fixed by index rather than by direction: endpoint 1 writes and
		// endpoint 0 reads.
		usbInterface = this.device.getInterface(0);
		if (usbInterface == null) {
			Log.e(tag, "intf is null");
			return -1;
		}
		writeEndpoint = usbInterface.getEndpoint(1);
		if (writeEndpoint == null) {
			Log.e(tag, "endpoint1 is null");
			return -1;
		}
		readEndpoint = usbInterface.getEndpoint(0);
		if (readEndpoint == null) {
			Log.e(tag, "endpoint0 is null");
			return -1;
		}
		connection = usbManager.openDevice(device);
		if (connection == null) {
			Log.e(tag, "connection is null");
			return -1;
		}
		// Passing true lets Android detach a kernel driver holding the interface; on failure the
		// connection is closed and nulled so a later open() starts fresh.
		if (!connection.claimInterface(usbInterface, true)) {
			Log.e(tag, "claimInterface failed");
			connection.close();
			connection = null;
			return -1;
		}
		return 0;
	}

	/**
	 * close the printer
	 * 
	 */
	@Override
	public void close() {
		// Clearing the static device makes write, read and checkStatus of every instance return
		// early; nothing happens if open() never connected.
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			this.device = null;
		}
	}

	@Override
	public int write(byte[] data) {
		// Returns 0 when no device is selected and -1 when open() did not finish. Otherwise
		// returns the number of bytes the device accepted, which can be less than data.length.
		int totalret = 0;
		int bytenum = 16384;
		if (this.device == null)
			return 0;
		if (usbInterface == null) {
			Log.e(tag, "intf is null");
			return -1;
		}
		if (writeEndpoint == null) {
			Log.e(tag, "endpoint is null");
			return -1;
		}
		if (connection == null) {
			Log.e(tag, "connection is null");
			return -1;
		}

		if (saveToFile) {
			// The copy is appended on every write, and failures there are only printed; sending
			// goes ahead regardless.
			File file = new File("/sdcard/save123.txt");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try (FileOutputStream fileWriter = new FileOutputStream("/sdcard/save123.txt",
						true)) {
				int len = data.length;
				if (appendZero) {
					fileWriter.write(0);
				}
				for (int i = 0; i < len; i++) {
					fileWriter.write(data[i]);
				}
				fileWriter.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (appendZero) {
			byte[] zero = new byte[1];
			// The result of this transfer is neither checked nor counted in the return value.
			connection.bulkTransfer(writeEndpoint, zero, 1, timeout);
		}
		if (sendOneByOne) { // send one by one byte
			for (int j = 0; j < data.length; j++) {
				byte[] tmp = new byte[1];
				tmp[0] = data[j];
				// A return of 0 skips the byte without counting it; a negative return stops the
				// loop and leaves the rest unsent.
				int ret = connection.bulkTransfer(writeEndpoint, tmp, 1,
						timeout);
				if (ret > 0)
					totalret += ret;
				else {
					if (ret < 0) {
						break;
					}
				}
			}
		} else {
			byte[] buf = new byte[bytenum];
			int ret = 0;
			int fragment = 0;
			int datalen = data.length;
			int pos = 0;
			while (datalen > 0) {
				// Sends up to 16384 bytes per transfer and advances by what was accepted. Example:
				// 40000 bytes go as 16384, 16384 and 7232 when each transfer completes; a short
				// first return of 10000 would resend from offset 10000.
				if (datalen > bytenum) {
					fragment = bytenum;
				} else {
					fragment = datalen;
				}
				System.arraycopy(data, pos, buf, 0, fragment);
				ret = connection.bulkTransfer(writeEndpoint, buf, fragment,
						timeout);
				if (ret > 0) {
					datalen -= ret;
					totalret += ret;
					pos += ret;
				} else {
					// A zero or negative result ends the loop, returning what was sent so far.
					break;
				}
			}
		}
		return totalret;

	}

	/**
	 * Always returns 0; no input is read or dropped.
	 */
	@Override
	public int discardInput() {
		return 0;
	}

	@Override
	public int read(byte[] buf, int len, int timeout) {
		// Each bulk read waits up to 50 ms for the remaining bytes, and the loop then sleeps 20
		// ms. The loop keeps going past timeout while the previous poll returned data, and stops
		// once len bytes arrive. Returns the bytes read, 0 with no device, or -1 when open() did
		// not finish; an interrupt restores the flag and returns early.
		int bufpos = 0;
		int maxlen = 0;
		int ret = 0;
		long starttime, cuTime;
		boolean needThrough;

		if (buf.length < len) {
			Log.e(tag, String.format(
					"the Read buffer is Out of Bound[%d < %d]", buf.length, len));
			len = buf.length;
		}
		if (this.device == null) {
			return 0;
		} else {
			if (usbInterface == null) {
				Log.e(tag, "Read,intf is null");
				return -1;
			}
			if (readEndpoint == null) {
				Log.e(tag, "Read,endpoint is null");
				return -1;
			}
			if (connection == null) {
				Log.e(tag, "connection is null");
				return -1;
			}
			bufpos = 0;
			maxlen = len;
			starttime = System.currentTimeMillis();
			cuTime = System.currentTimeMillis();
			ret = 0;
			needThrough = false;
			byte[] tmp = new byte[len];
			while (bufpos < maxlen
					&& ((cuTime - starttime <= timeout) || needThrough)) {
				ret = connection.bulkTransfer(readEndpoint, tmp, maxlen
						- bufpos, 50);// 50ms查一次buffer。
				if (ret > 0) {
					for (int i = 0; i < ret; i++) {
						buf[bufpos + i] = tmp[i];
					}
					bufpos += ret;
					needThrough = true;
				} else {
					needThrough = false;
				}
				cuTime = System.currentTimeMillis();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			return bufpos;
		}
	}

	@Override
	public int checkStatus() {
		if (this.device == null) {
			return -1;
		} else {
			// Healthy when a fresh scan still finds a matching device at deviceIndex; the scan may
			// also issue permission requests.
			if (findDevice(-1) > this.deviceIndex)
				return 0;
			else
				return -1;
		}
	}

	@Override
	public void setOption(int type, String value) {
		// Values go through Boolean.parseBoolean, so anything but "true" in any letter case, null
		// included, turns the option off. Unknown types are ignored. The next findDevice scan,
		// including the one checkStatus runs, can reset appendZero and sendOneByOne.
		switch (type) {
		case 0:
			sendOneByOne = Boolean.parseBoolean(value);
			Log.i(tag, String.format("SendOneByone:%s", value));
			break;
		case 1:
			appendZero = Boolean.parseBoolean(value);
			Log.i(tag, String.format("AutoAddZeroToUSB:%s", value));
			break;
		case 2:
			saveToFile = Boolean.parseBoolean(value);
			Log.i(tag, String.format("SaveToFile:%s", value));
			break;
		}
	}
}
