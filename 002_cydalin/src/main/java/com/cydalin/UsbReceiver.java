package com.cydalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Registered by CydaLin for USB attach events: a printer plugged in refreshes the USB list, which
 * asks permission for it.
 */
class UsbReceiver extends BroadcastReceiver {

	private final CydaLin printer;

	UsbReceiver(CydaLin printer) {
		this.printer = printer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
			printer.refreshPortList();
	}
}
