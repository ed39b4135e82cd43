/*
 * Stand-in for a network ESC/POS printer, for tests and the README example; not part of the
 * library. It listens on a TCP port, appends every byte it receives to a file, and answers what
 * CydaLin asks: the status query DLE EOT 4 with one status byte, the power query GS I b with four
 * bytes carrying a level '0'-'4', a magnetic card read ESC M x ESC M I with that track's length
 * of card data, and the UDP discovery probe on port 988 with "+OK=".
 *
 * Run: java stubs/com/cydalin/standin/PrinterStandIn.java PORT FILE
 */
package com.cydalin.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PrinterStandIn {

	public static final int DISCOVERY_PORT = 988;

	/** The status byte sent for DLE EOT 4; 0x72 is what CydaLin reads as offline. */
	public volatile byte statusByte = 0x12;
	/** The power level character, '0' to '4'. */
	public volatile byte powerLevel = '4';
	/** Sends the power reply in the form led by 0x11, the level in its fourth byte. */
	public volatile boolean powerLedBy0x11 = false;
	/** False: queries get no answer at all. */
	public volatile boolean answering = true;
	/** Card data is sent one byte short of the track's length. */
	public volatile boolean shortTracks = false;

	private final ServerSocket server;
	private final File file;
	private volatile OutputStream client;
	private DatagramSocket discovery;

	public PrinterStandIn(int port, File file) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.file = file;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Everything received so far. */
	public byte[] received() throws IOException {
		return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
	}

	/** Sends bytes to the connected client, as a printer sends unasked data. */
	public void send(byte[] data) throws IOException {
		client.write(data);
		client.flush();
	}

	public PrinterStandIn start() {
		Thread t = new Thread(this::acceptLoop, "printer-stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Answers the discovery probe on UDP port 988. */
	public PrinterStandIn startDiscovery() throws IOException {
		discovery = new DatagramSocket(DISCOVERY_PORT);
		Thread t = new Thread(this::discoveryLoop, "printer-stand-in-discovery");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() throws IOException {
		server.close();
		if (discovery != null)
			discovery.close();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				client = socket.getOutputStream();
				serve(socket.getInputStream(), client);
			} catch (IOException e) {
				// closed by stop(), or the client went away
			}
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		byte[] tail = new byte[6];
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			try (FileOutputStream log = new FileOutputStream(file, true)) {
				log.write(buf, 0, n);
			}
			for (int i = 0; i < n; i++) {
				System.arraycopy(tail, 1, tail, 0, 5);
				tail[5] = buf[i];
				byte[] reply = answering ? replyTo(tail) : null;
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		}
	}

	/** The answer to a query that ends the last six bytes received, or null. */
	private byte[] replyTo(byte[] t) {
		if (t[3] == 0x10 && t[4] == 0x04 && t[5] == 0x04)
			return new byte[] { statusByte };
		if (t[3] == 0x1D && t[4] == 0x49 && t[5] == 0x62)
			return powerLedBy0x11 ? new byte[] { 0x11, 0, 0, powerLevel } : new byte[] { 0, 0, powerLevel, 0 };
		if (t[0] == 0x1B && t[1] == 0x4D && t[3] == 0x1B && t[4] == 0x4D && t[5] == 0x49) {
			int length = trackLength(t[2]);
			if (length == 0)
				return null;
			byte[] card = new byte[shortTracks ? length - 1 : length];
			for (int i = 0; i < card.length; i++)
				card[i] = (byte) ('0' + i % 10);
			return card;
		}
		return null;
	}

	private static int trackLength(byte track) {
		switch (track) {
		case 'F': return 84;
		case 'G': return 45;
		case 'D': return 112;
		case 'H': return 122;
		case 'E': return 150;
		default: return 0;
		}
	}

	private void discoveryLoop() {
		byte[] buf = new byte[128];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket probe = new DatagramPacket(buf, buf.length);
				discovery.receive(probe);
				byte[] answer = "+OK=PrinterStandIn".getBytes(StandardCharsets.US_ASCII);
				discovery.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java PrinterStandIn.java PORT FILE");
			System.exit(2);
		}
		PrinterStandIn printer = new PrinterStandIn(Integer.parseInt(args[0]), new File(args[1])).start();
		try {
			printer.startDiscovery();
		} catch (IOException e) {
			System.err.println("no discovery answers: UDP port 988 is not free to this user");
		}
		System.out.println("printer stand-in on 127.0.0.1:" + printer.port() + ", writing to " + args[1]);
		Thread.currentThread().join();
	}
}
