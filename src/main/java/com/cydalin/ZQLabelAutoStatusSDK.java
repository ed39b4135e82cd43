package com.cydalin;

/**
 * Polls the printer's status: poll() starts a StatusPollTask, which runs pollStatus() and keeps
 * busy set while it does; one poll at a time.
 */
public class ZQLabelAutoStatusSDK {

	static volatile boolean busy = false;

	private final CydaLin printer;
	/** The last Prn_Status() result. */
	volatile int status;

	public ZQLabelAutoStatusSDK(CydaLin printer) {
		this.printer = printer;
	}

	/** Starts a status poll on a new thread; false while a poll is still running. */
	public boolean poll() {
		if (busy)
			return false;
		new Thread(new StatusPollTask(this)).start();
		return true;
	}

	/** The last Prn_Status() result that a poll kept. */
	public int getStatus() {
		return status;
	}

	void pollStatus() {
		status = printer.Prn_Status();
	}
}
