package com.cydalin.port;

/**
 * One printer connection: TCP, Bluetooth, Bluetooth LE, USB, serial line or file. Results follow
 * CydaLin's codes: 0 for success, negative for failures; write returns the bytes sent.
 */
public interface PrinterPort {

	/** True where the port's device needs the other kind of connection (a Bluetooth LE device). */
	boolean requiresPermission();

	/** The addresses this kind of port can open; with detail, each carries a bracketed name. */
	String[] listPorts(boolean detail);

	int open();

	void close();

	int write(byte[] data);

	/** Drops pending input and returns how many bytes were dropped. */
	int discardInput();

	/** Reads up to len bytes into buf within about timeoutMs milliseconds; returns the count read. */
	int read(byte[] buf, int len, int timeoutMs);

	/** 0 while the connection is usable, -1 otherwise. */
	int checkStatus();

	void setOption(int option, String value);
}
