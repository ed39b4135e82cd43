package com.cydalin;

import static org.junit.Assert.assertEquals;

import com.cydalin.standin.PrinterStandIn;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A CydaLin connected over TCP to the printer stand-in, for the tests that print on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	PrinterStandIn printer;
	CydaLin cydaLin;

	@Before
	public void connect() throws Exception {
		printer = new PrinterStandIn(0, new File(tmp.getRoot(), "received.bin")).start();
		cydaLin = new CydaLin();
		assertEquals(0, cydaLin.Prn_Connect("127.0.0.1:" + printer.port(), null));
	}

	@After
	public void disconnect() throws Exception {
		cydaLin.SetCharacterSet("GBK");
		cydaLin.Prn_Disconnect();
		printer.stop();
	}

	/** Waits until the stand-in holds n bytes, then returns them. */
	byte[] received(int n) throws Exception {
		byte[] got = printer.received();
		for (int i = 0; i < 100 && got.length < n; i++) {
			Thread.sleep(20);
			got = printer.received();
		}
		return got;
	}
}
