package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The label tasks through their public calls, on the printer stand-in. */
public class LabelTaskTest extends StandInTestBase {

	@Test
	public void printSendsEachLine() throws Exception {
		assertTrue(new LabelJSONSDK(cydaLin, "[\"SKU 4711\",\"Milk 1L\"]").print());
		assertArrayEquals("SKU 4711\nMilk 1L\n".getBytes(StandardCharsets.US_ASCII), received(17));
	}

	@Test
	public void pollKeepsThePrintersStatus() throws Exception {
		printer.statusByte = 0x72;
		ZQLabelAutoStatusSDK sdk = new ZQLabelAutoStatusSDK(cydaLin);
		assertTrue(sdk.poll());
		assertArrayEquals(new byte[] { 0x10, 0x04, 0x04 }, received(3));
		for (int i = 0; i < 100 && ZQLabelAutoStatusSDK.busy; i++)
			Thread.sleep(20);
		assertEquals(-2, sdk.getStatus());
	}

	@Test
	public void busyRefusesNewWork() throws Exception {
		LabelJSONSDK.busy = true;
		ZQLabelAutoStatusSDK.busy = true;
		try {
			assertFalse(new LabelJSONSDK(cydaLin, "[\"x\"]").print());
			assertFalse(new ZQLabelAutoStatusSDK(cydaLin).poll());
			Thread.sleep(200);
			assertEquals(0, printer.received().length);
		} finally {
			LabelJSONSDK.busy = false;
			ZQLabelAutoStatusSDK.busy = false;
		}
	}
}
