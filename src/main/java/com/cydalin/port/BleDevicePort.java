package com.cydalin.port;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Classic Bluetooth: an RFCOMM socket to the serial port service of the device at the address.
 */
public class BleDevicePort implements PrinterPort {

	private static final String TAG = "BT";
	static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String address;
	private final BluetoothAdapter adapter;
	private BluetoothSocket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;

	public BleDevicePort(Context context, String address) {
		this.address = address;
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			Log.e(TAG, "no Bluetooth adapter");
	}

	/** True when the device at the address is a Bluetooth LE device, to be opened as BluetoothPort. */
	@Override
	public boolean requiresPermission() {
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return false;
		return adapter.getRemoteDevice(address).getType() == BluetoothDevice.DEVICE_TYPE_LE;
	}

	/** The bonded devices' addresses, as [name]address with detail; null when there are none. */
	@Override
	public String[] listPorts(boolean detail) {
		if (adapter == null)
			return null;
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (detail)
				names.add(String.format("[%s]%s", device.getName(), device.getAddress()));
			else
				names.add(device.getAddress());
		}
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	@Override
	public int open() {
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
			return -1;
		try {
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			adapter.cancelDiscovery();
			socket.connect();
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
			return 0;
		} catch (IOException e) {
			Log.e(TAG, String.format("connect to %s failed", address));
			close();
			return -1;
		}
	}

	@Override
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		outputStream = null;
		inputStream = null;
	}

	@Override
	public int write(byte[] data) {
		return WifiPort.write(outputStream, data);
	}

	@Override
	public int discardInput() {
		return WifiPort.discardInput(inputStream);
	}

	@Override
	public int read(byte[] buf, int len, int timeoutMs) {
		return WifiPort.read(inputStream, buf, len, timeoutMs);
	}

	@Override
	public int checkStatus() {
		return socket != null && socket.isConnected() ? 0 : -1;
	}

	/** Option 0 drops pending input, as SerialPrinterPort does. */
	@Override
	public void setOption(int option, String value) {
		if (option == 0)
			discardInput();
	}
}
