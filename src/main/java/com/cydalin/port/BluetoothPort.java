package com.cydalin.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE: prints through the first characteristic that can be written and reads what the
 * first notifying characteristic sends.
 */
public class BluetoothPort implements PrinterPort {

	private static final String TAG = "BLE";
	private static final int PIECE = 20;
	private static final int OPEN_TIMEOUT_MS = 5000;
	private static final int WRITE_TIMEOUT_MS = 2000;
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final String address;
	private BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic writeCharacteristic = null;
	private volatile boolean connected = false;
	private CountDownLatch ready = null;
	/** One permit: a GATT write waits for the callback of the one before it. */
	private final Semaphore writeDone = new Semaphore(1);
	private final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<Byte>();

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			connected = newState == BluetoothProfile.STATE_CONNECTED;
			if (connected)
				g.discoverServices();
			else
				ready.countDown();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattCharacteristic notify = null;
			for (BluetoothGattService service : g.getServices()) {
				for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
					int p = c.getProperties();
					if (writeCharacteristic == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
							| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						writeCharacteristic = c;
					if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						notify = c;
				}
			}
			if (notify != null && g.setCharacteristicNotification(notify, true)) {
				BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
				if (config != null && writeDone.tryAcquire()) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (!g.writeDescriptor(config))
						writeDone.release();
				}
			}
			ready.countDown();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			writeDone.release();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			writeDone.release();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			queueInput(c.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			queueInput(value);
		}
	};

	public BluetoothPort(Context context, String address) {
		this.context = context;
		this.address = address;
	}

	private void queueInput(byte[] value) {
		if (value != null)
			for (byte b : value)
				input.add(b);
	}

	/** This port is the Bluetooth LE one. */
	@Override
	public boolean requiresPermission() {
		return true;
	}

	/** The bonded devices, as the classic port lists them. */
	@Override
	public String[] listPorts(boolean detail) {
		return new BleDevicePort(context, address).listPorts(detail);
	}

	/** Connects GATT and waits a few seconds at most for a characteristic to write to. */
	@Override
	public int open() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return -1;
		ready = new CountDownLatch(1);
		gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
		try {
			ready.await(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (gatt == null || !connected || writeCharacteristic == null) {
			Log.e(TAG, String.format("connect to %s failed", address));
			close();
			return -1;
		}
		return 0;
	}

	@Override
	public void close() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		gatt = null;
		connected = false;
		writeCharacteristic = null;
	}

	/** Sends the data in pieces of 20 bytes, each after the last one's write callback. */
	@Override
	public int write(byte[] data) {
		if (gatt == null || writeCharacteristic == null)
			return -2;
		int sent = 0;
		try {
			while (sent < data.length) {
				int n = Math.min(PIECE, data.length - sent);
				byte[] piece = new byte[n];
				System.arraycopy(data, sent, piece, 0, n);
				if (!writeDone.tryAcquire(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS))
					break;
				writeCharacteristic.setValue(piece);
				if (!gatt.writeCharacteristic(writeCharacteristic)) {
					writeDone.release();
					break;
				}
				sent += n;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sent == data.length ? sent : -2;
	}

	@Override
	public int discardInput() {
		int n = input.size();
		input.clear();
		return n;
	}

	@Override
	public int read(byte[] buf, int len, int timeoutMs) {
		len = Math.min(len, buf.length);
		int count = 0;
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (count < len) {
				Byte b = input.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (b == null)
					break;
				buf[count++] = b;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return count;
	}

	@Override
	public int checkStatus() {
		return connected ? 0 : -1;
	}

	/** Option 0 drops pending input, as SerialPrinterPort does. */
	@Override
	public void setOption(int option, String value) {
		if (option == 0)
			discardInput();
	}
}
