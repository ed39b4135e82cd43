package com.cydalin;

/**
 * Polls the printer's status; StatusPollTask runs pollStatus() and keeps busy set while it does.
 */
public class ZQLabelAutoStatusSDK {

	static volatile boolean busy = false;

	private final CydaLin printer;
	/** The last Prn_Status() result. */
	volatile int status;

	public ZQLabelAutoStatusSDK(CydaLin printer) {
		this.printer = printer;
	}

	void pollStatus() {
		status = printer.Prn_Status();
	}
}
