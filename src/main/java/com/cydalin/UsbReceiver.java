package com.cydalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.lang.ref.WeakReference;

/**
 * Registered by CydaLin for USB attach events: a printer plugged in refreshes the USB list, which
 * asks permission for it.
 */
class UsbReceiver extends BroadcastReceiver {

	/** Weak, so the registration keeps no CydaLin alive and its finalize() can unregister this. */
	private final WeakReference<CydaLin> printer;

	UsbReceiver(CydaLin printer) {
		this.printer = new WeakReference<>(printer);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		CydaLin cydaLin = printer.get();
		if (cydaLin != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
			cydaLin.refreshPortList();
	}
}
