package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CydaLin to a serial device (a file the test makes under /dev, through ShadowZqcom) and to a directory. */
@RunWith(RobolectricTestRunner.class)
public class SerialFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

	private CydaLin cydaLin;
	/** A /dev/ttyUSBn that did not exist; the test deletes it only if it made it. */
	private File device;
	private boolean made;

	@Before
	public void setUp() {
		cydaLin = new CydaLin();
		for (int n = 9; device == null && n >= 0; n--)
			if (!new File("/dev/ttyUSB" + n).exists())
				device = new File("/dev/ttyUSB" + n);
		assertNotNull("no free /dev/ttyUSB0-9", device);
	}

	@After
	public void tearDown() {
		cydaLin.Prn_Disconnect();
		if (made)
			device.delete();
	}

	private void makeDevice() throws Exception {
		made = device.createNewFile();
		assertTrue(made);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void serialPrintReachesTheDevice() throws Exception {
		makeDevice();
		assertEquals(0, cydaLin.Prn_Connect(device.getName() + ":115200", null));
		assertEquals(0, cydaLin.Prn_PrintString("abc"));
		cydaLin.Prn_Disconnect();
		assertArrayEquals(ascii("abc"), Files.readAllBytes(device.toPath()));
	}

	/** ttyMT2 with /dev/sfc present writes in 512-byte pieces: 0 once all is written, -2 when the device fails. */
	@Test
	public void mt2WritesInPiecesWhileSfcExists() throws Exception {
		File mt2 = new File("/dev/ttyMT2"), sfc = new File("/dev/sfc");
		assertFalse("/dev/ttyMT2 or /dev/sfc exists", mt2.exists() || sfc.exists());
		try {
			assertTrue(sfc.createNewFile() && mt2.createNewFile());
			byte[] data = new byte[1000];
			Arrays.fill(data, (byte) 'x');
			assertEquals(0, cydaLin.Prn_Connect("ttyMT2:9600", null));
			assertEquals(0, cydaLin.Prn_SendData(data));
			cydaLin.Prn_Disconnect();
			assertArrayEquals(data, Files.readAllBytes(mt2.toPath()));
			mt2.delete();
			Files.createSymbolicLink(mt2.toPath(), Paths.get("/dev/full"));
			assertEquals(0, cydaLin.Prn_Connect("ttyMT2:9600", null));
			FutureTask<Integer> print = new FutureTask<>(() -> cydaLin.Prn_PrintString("abc"));
			Thread thread = new Thread(print);
			thread.setDaemon(true);
			thread.start();
			assertEquals(-2, (int) print.get(5, TimeUnit.SECONDS));
		} finally {
			mt2.delete();
			sfc.delete();
		}
	}

	@Test
	public void serialDeviceAbsentGivesMinus4() {
		assertEquals(-4, cydaLin.Prn_Connect(device.getName() + ":9600", null));
	}

	@Test
	public void fileHoldsBothPrintsInOrder() throws Exception {
		File dir = tmp.newFolder("Receipts");
		assertEquals(0, cydaLin.Prn_Connect(dir.getPath(), null));
		assertEquals(0, cydaLin.Prn_PrintString("one"));
		assertEquals(0, cydaLin.Prn_PrintString("two"));
		cydaLin.Prn_Disconnect();
		assertArrayEquals(ascii("onetwo"), Files.readAllBytes(new File(dir, "CydaLin.dat").toPath()));
	}

	@Test
	public void fileInAbsentDirectoryGivesMinus5() {
		assertEquals(-5, cydaLin.Prn_Connect(new File(tmp.getRoot(), "absent").getPath(), null));
	}

	@Test
	public void portListsNameSerialDevicesAndStorage() throws Exception {
		makeDevice();
		Set<String> serial = new HashSet<>();
		for (String name : new File("/dev").list())
			if (name.matches("(ttyS|ttyUSB|ttyACM|ttysWK|ttyMT|s3c2410_serial|lp).*"))
				serial.add("/dev/" + name);
		assertTrue(serial.contains(device.getPath()));
		assertEquals(serial, new HashSet<>(Arrays.asList(cydaLin.Prn_GetPortList(3, null))));
		assertArrayEquals(new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() },
				cydaLin.Prn_GetPortList(4, null));
	}
}
