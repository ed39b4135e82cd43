package com.cydalin.port;

import java.util.concurrent.Callable;

/**
 * Waits until the user grants UsbPrinterPort's selected device; returns 1 then. The caller gives
 * up after its own timeout and interrupts the wait, which returns 0.
 */
class PermissionTask implements Callable<Integer> {

	private static final int POLL_MS = 100;

	@Override
	public Integer call() {
		try {
			while (UsbPrinterPort.usbManager == null || UsbPrinterPort.device == null
					|| !UsbPrinterPort.usbManager.hasPermission(UsbPrinterPort.device)) {
				Thread.sleep(POLL_MS);
			}
			return 1;
		} catch (InterruptedException e) {
			return 0;
		}
	}
}
