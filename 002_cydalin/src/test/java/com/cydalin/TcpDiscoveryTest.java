package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.cydalin.standin.PrinterStandIn;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * TCP printer discovery broadcasts to every local subnet, so this test runs only inside the
 * network namespace that .ci/run makes (loopback and 10.9.9.1/24); the main run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpDiscoveryTest {

	@Test
	public void listsThePrinterThatAnswers() throws Exception {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nif.getInetAddresses()))
				assertTrue("run inside the test namespace, not beside " + address,
						!(address instanceof Inet4Address) || address.isLoopbackAddress()
								|| address.getHostAddress().startsWith("10.9.9."));
		File received = File.createTempFile("discovery", ".bin");
		PrinterStandIn printer = new PrinterStandIn(0, received).startDiscovery();
		try {
			assertArrayEquals(new String[] { "10.9.9.1" }, new CydaLin(true).Prn_GetPortList(0, null));
		} finally {
			printer.stop();
			received.delete();
		}
	}
}
