package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** LabelJsonTask and StatusPollTask on the printer stand-in; busy is read from inside the work. */
public class LabelTaskTest extends StandInTestBase {

	private boolean busyDuring;

	@Test
	public void labelTaskPrintsEachLine() throws Exception {
		new LabelJsonTask(new LabelJSONSDK(cydaLin, "[\"line one\",\"line two\"]") {
			@Override
			void process() {
				busyDuring = busy;
				super.process();
			}
		}).run();
		assertTrue(busyDuring);
		assertFalse(LabelJSONSDK.busy);
		assertArrayEquals("line one\nline two\n".getBytes(StandardCharsets.US_ASCII), received(18));
	}

	@Test
	public void statusTaskKeepsThePrintersStatus() throws Exception {
		printer.statusByte = 0x72;
		ZQLabelAutoStatusSDK sdk = new ZQLabelAutoStatusSDK(cydaLin) {
			@Override
			void pollStatus() {
				busyDuring = busy;
				super.pollStatus();
			}
		};
		new StatusPollTask(sdk).run();
		assertTrue(busyDuring);
		assertFalse(ZQLabelAutoStatusSDK.busy);
		assertEquals(-2, sdk.status);
		assertArrayEquals(new byte[] { 0x10, 0x04, 0x04 }, received(3));
	}
}
