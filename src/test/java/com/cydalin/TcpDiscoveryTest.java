package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.cydalin.standin.PrinterStandIn;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TCP printer discovery broadcasts to every local subnet, so this test runs only inside the
 * network namespace that .ci/run makes (loopback, 10.9.9.1/24 and 10.9.8.1/24, and fd00:9::1/64,
 * which gives no guess); the main run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpDiscoveryTest {

	@Test
	public void listsThePrinterThatAnswers() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nif.getInetAddresses()))
				assertTrue("run inside the test namespace, not beside " + address,
						!(address instanceof Inet4Address) || address.isLoopbackAddress()
								|| address.getHostAddress().matches("10\\.9\\.[89]\\.1"));
		File received = File.createTempFile("discovery", ".bin");
		PrinterStandIn printer = new PrinterStandIn(0, received).startDiscovery();
		try {
			String[] found = new CydaLin(true).Prn_GetPortList(0, null);
			Arrays.sort(found);
			assertArrayEquals(new String[] { "10.9.8.1", "10.9.9.1" }, found);
		} finally {
			printer.stop();
			received.delete();
		}
	}
}
