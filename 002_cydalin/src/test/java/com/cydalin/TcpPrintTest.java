package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cydalin.standin.PrinterStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CydaLin over TCP to the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TcpPrintTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PrinterStandIn printer;
	private CydaLin cydaLin;

	@Before
	public void connect() throws Exception {
		printer = new PrinterStandIn(0, new File(tmp.getRoot(), "received.bin")).start();
		cydaLin = new CydaLin();
		assertEquals(0, cydaLin.Prn_Connect("127.0.0.1:" + printer.port(), null));
	}

	@After
	public void disconnect() throws Exception {
		cydaLin.Prn_Disconnect();
		printer.stop();
	}

	/** Waits until the stand-in holds n bytes, then returns them. */
	private byte[] received(int n) throws Exception {
		byte[] got = printer.received();
		for (int i = 0; i < 100 && got.length < n; i++) {
			Thread.sleep(20);
			got = printer.received();
		}
		return got;
	}

	@Test
	public void connectPrintDisconnect() throws Exception {
		assertEquals("3.05", CydaLin.SDK_GetVersion());
		assertEquals(0, cydaLin.Prn_PrintString("abc"));
		assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), received(3));
	}
}
