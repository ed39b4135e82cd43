package com.cydalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntSupplier;

import org.junit.Test;

/** CydaLin over TCP to the printer stand-in: each call's bytes as they arrive, and the replies. */
public class TcpPrintTest extends StandInTestBase {

	/**
	 * Each int is cast to its low 8 bits, so 0xFF becomes the byte -1 and a char such as 'a' keeps
	 * its code.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** The call returns 0 and the printer receives exactly the expected bytes. */
	private void sends(IntSupplier call, byte[] expected) throws Exception {
		int before = printer.received().length;
		assertEquals(0, call.getAsInt());
		received(before + expected.length);
		// The extra wait lets any stray trailing bytes arrive, so the comparison below fails on
		// them instead of missing them.
		Thread.sleep(50);
		byte[] got = printer.received();
		assertArrayEquals(expected, Arrays.copyOfRange(got, before, got.length));
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	/** A 1-bit BMP, all black, palette black then white. */
	private File blackBmp(int bitsPerPixel) throws Exception {
		// The pixel data starts at offset 62, and an 8-pixel row is padded to 4 bytes, so 8 rows
		// take 32 bytes. All of them are zero, so every pixel uses palette entry 0.
		byte[] bmp = new byte[62 + 4 * 8];
		bmp[0] = 'B';
		bmp[1] = 'M';
		bmp[10] = 62;
		bmp[14] = 40;
		bmp[18] = 8;
		bmp[22] = 8;
		bmp[26] = 1;
		// A value other than 1, such as 8, gives a file the library turns down with -5.
		bmp[28] = (byte) bitsPerPixel;
		// Palette entry 0 at offsets 54 to 57 stays zero, which is black. Entry 1 gets 0xFF blue,
		// green and red, which is white.
		Arrays.fill(bmp, 58, 61, (byte) 0xFF);
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bmp);
		}
		return f;
	}

	@Test
	public void connectPrintDisconnect() throws Exception {
		assertEquals("3.05", CydaLin.SDK_GetVersion());
		assertEquals(0, cydaLin.Prn_PrintString("abc"));
		assertArrayEquals(ascii("abc"), received(3));
	}

	@Test
	public void content() throws Exception {
		sends(cydaLin::Prn_PrinterInit, bytes(0x1B, 0x40));
		sends(() -> cydaLin.Prn_PrintText("ab", 1, 1, 2), bytes(0x1B, 0x4D, 1, 0x1D, 0x21, 0x12, 'a', 'b'));
		sends(() -> cydaLin.Prn_PrintEscText("1b 21 08"), bytes(0x1B, 0x21, 0x08));
		sends(() -> cydaLin.Prn_PrintBarcode("12345678", 68, 2, 80, 2), bytes(0x1D, 0x68, 80, 0x1D, 0x77, 2,
				0x1D, 0x48, 2, 0x1D, 0x66, 0, 0x1D, 0x6B, 68, 8, '1', '2', '3', '4', '5', '6', '7', '8'));
		// With type 73 the data "AB1" gets the prefix "{B", so the length byte is 3 + 2 = 5.
		sends(() -> cydaLin.Prn_PrintBarcode("AB1", 73, 2, 80, 0), bytes(0x1D, 0x68, 80, 0x1D, 0x77, 2,
				0x1D, 0x48, 0, 0x1D, 0x66, 0, 0x1D, 0x6B, 73, 5, '{', 'B', 'A', 'B', '1'));
		// Each GS ( k block gives its length as pL pH. The store block has 3 bytes of function
		// header plus the 2 data bytes "hi", so pL is 5.
		sends(() -> cydaLin.Prn_PrintQRCode(4, "hi"), bytes(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 4,
				0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, 'h', 'i', 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30));
		Bitmap black = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		// The bitmap is 8 pixels wide and 2 rows high. Each row goes out as 4 bytes, with one 0xFF
		// byte for the black pixels and three zero bytes. Both bitmap calls must send this same
		// raster.
		byte[] raster = bytes(0x1D, 0x76, 0x30, 0, 4, 0, 2, 0, 0xFF, 0, 0, 0, 0xFF, 0, 0, 0);
		sends(() -> cydaLin.Prn_PrintBitmap(black, 0), raster);
		sends(() -> cydaLin.Prn_PrintBitmap1B2A(black, 0), raster);
		// ESC * 0 with nL 32 and nH 0 announces 32 columns of 8 dots each. Only the first 8
		// columns, the black image width, are 0xFF.
		byte[] band = new byte[5 + 32];
		System.arraycopy(bytes(0x1B, 0x2A, 0, 32, 0), 0, band, 0, 5);
		Arrays.fill(band, 5, 13, (byte) 0xFF);
		String bmp = blackBmp(1).getPath();
		sends(() -> cydaLin.Prn_PrintBMP(bmp, 0), band);
	}

	@Test
	public void badParametersSendNothing() throws Exception {
		String notOneBit = blackBmp(8).getPath();
		int[] results = { cydaLin.Prn_PrintBarcode("123", 99, 2, 80, 0),
				cydaLin.Prn_PrintBarcode("12AB", 68, 2, 80, 0),
				cydaLin.Prn_PrintQRCode(0, "x"), cydaLin.Prn_PrintQRCode(17, "x"), cydaLin.Prn_PrintQRCode(4, ""),
				cydaLin.Prn_SetInterCharacterSet(16), cydaLin.Prn_SetInterCharacterSet(-1),
				cydaLin.Prn_PrintBitmap(null, 0), cydaLin.Prn_PrintBMP(notOneBit, 0),
				cydaLin.Prn_PrintBMP(new File(tmp.getRoot(), "missing.bmp").getPath(), 0) };
		for (int r : results)
			assertEquals(-5, r);
		// A zero line feed returns 0, yet it still sends nothing.
		assertEquals(0, cydaLin.Prn_LineFeed(0));
		cydaLin.Prn_PrintEscText("zz");
		sends(() -> cydaLin.Prn_PrintString("end"), ascii("end"));
		// The whole log is checked, not just the tail, which proves that none of the rejected
		// calls above wrote anything.
		assertArrayEquals(ascii("end"), printer.received());
	}

	@Test
	public void paperAndDrawer() throws Exception {
		sends(cydaLin::Prn_CutPaper, bytes(0x1D, 0x56, 0));
		sends(() -> cydaLin.Prn_CutPaper(40), bytes(0x1D, 0x56, 66, 40));
		sends(() -> cydaLin.Prn_LineFeed(3), bytes(0x1B, 0x64, 3));
		sends(cydaLin::Prn_MarkFeed, bytes(0x1D, 0x0C));
		sends(cydaLin::Prn_OpenCashbox, bytes(0x1B, 0x70, 0, 25, 250));
		sends(() -> cydaLin.Prn_OpenCashbox(1), bytes(0x1B, 0x70, 1, 25, 250));
	}

	@Test
	public void settings() throws Exception {
		// The default character set is GBK, and the base class restores it after each test because
		// this test switches to UTF-8.
		sends(() -> cydaLin.Prn_PrintString("中"), bytes(0xD6, 0xD0));
		assertEquals(0, cydaLin.SetCharacterSet("UTF-8"));
		sends(() -> cydaLin.Prn_PrintString("中"), bytes(0xE4, 0xB8, 0xAD));
		sends(() -> cydaLin.Prn_SetInterCharacterSet(15), bytes(0x1B, 0x52, 15));
		sends(() -> cydaLin.Prn_SetLineSpacing(30), bytes(0x1B, 0x33, 30));
		sends(() -> cydaLin.Prn_SetFontSize(0x11), bytes(0x1D, 0x21, 0x11));
		sends(() -> cydaLin.Prn_SetFontStyle(8), bytes(0x1B, 0x21, 8));
		sends(() -> cydaLin.Prn_SetAlignment(1), bytes(0x1B, 0x61, 1));
	}

	@Test
	public void rawSendAndRead() throws Exception {
		sends(() -> cydaLin.Prn_SendData(ascii("whole")), ascii("whole"));
		// A count of 2 sends only the first two bytes, while a count of 0 sends the whole array.
		sends(() -> cydaLin.Prn_SendData(ascii("first"), 2), ascii("fi"));
		sends(() -> cydaLin.Prn_SendData(ascii("zero"), 0), ascii("zero"));
		// SDK_SendData returns the number of bytes sent, so subtracting 3 lets sends expect 0.
		sends(() -> cydaLin.SDK_SendData(ascii("sdk")) - 3, ascii("sdk"));
		printer.send(ascii("reply"));
		byte[] buf = new byte[8];
		assertEquals(5, cydaLin.Prn_ReadData(buf, 8, 1000));
		assertArrayEquals(ascii("reply"), Arrays.copyOf(buf, 5));
	}

	@Test
	public void transactions() throws Exception {
		// Ending with no open transaction gives -5, and ending one with nothing queued gives -2.
		assertEquals(-5, cydaLin.Prn_EndTransaction());
		assertEquals(0, cydaLin.Prn_BeginTransaction());
		assertEquals(-2, cydaLin.Prn_EndTransaction());
		sends(() -> cydaLin.Prn_PrintString("c"), ascii("c"));
		assertEquals(0, cydaLin.Prn_BeginTransaction());
		assertEquals(0, cydaLin.Prn_PrintString("ab"));
		assertEquals(0, cydaLin.Prn_CutPaper());
		Thread.sleep(200);
		// Only the "c" from before is logged, because "ab" and the cut are held until the
		// transaction ends.
		assertEquals(1, printer.received().length);
		sends(cydaLin::Prn_EndTransaction, bytes('a', 'b', 0x1D, 0x56, 0));
		assertEquals(-5, cydaLin.Prn_EndTransaction());
	}

	@Test
	public void status() throws Exception {
		assertEquals(0, cydaLin.Prn_Status());
		printer.statusByte = 0x72;
		assertEquals(-2, cydaLin.Prn_Status());
		printer.answering = false;
		assertEquals(-3, cydaLin.Prn_Status());
		printer.stop();
		CydaLin closed = new CydaLin(false);
		assertEquals(-1, closed.Prn_Connect("127.0.0.1:" + printer.port(), null));
		assertEquals(-4, closed.Prn_Status());
	}

	@Test
	public void power() throws Exception {
		for (char level = '0'; level <= '4'; level++) {
			printer.powerLevel = (byte) level;
			// The level character becomes the low digit, so '3' gives 0x2b3.
			assertEquals(0x2b0 + level - '0', cydaLin.Prn_PowerStatus());
		}
		printer.powerLedBy0x11 = true;
		printer.powerLevel = '2';
		assertEquals(0x2b2, cydaLin.Prn_PowerStatus());
		// A level outside '0' to '4' is treated like no answer and gives -3.
		printer.powerLevel = '9';
		assertEquals(-3, cydaLin.Prn_PowerStatus());
		printer.answering = false;
		assertEquals(-3, cydaLin.Prn_PowerStatus());
		assertArrayEquals(bytes(0x1D, 0x49, 0x62), Arrays.copyOf(printer.received(), 3));
	}

	@Test
	public void magneticTracks() throws Exception {
		int[] lengths = { 84, 45, 112, 122, 150 };
		for (int track = 1; track <= 5; track++)
			assertEquals(lengths[track - 1], cydaLin.Prn_GetMsrTrack(track, 1000).length);
		assertArrayEquals(bytes(0x1B, 0x4D, 'F', 0x1B, 0x4D, 'I'), Arrays.copyOf(printer.received(), 6));
		printer.send(ascii("card"));
		// The 4 bytes the printer sent unasked come back at the head of track 6's 242-byte result.
		byte[] six = cydaLin.Prn_GetMsrTrack(6, 1000);
		assertEquals(242, six.length);
		assertArrayEquals(ascii("card"), Arrays.copyOf(six, 4));
		assertNull(cydaLin.Prn_GetMsrTrack(7, 100));
		// A reply one byte short of the track length makes the read return null.
		printer.shortTracks = true;
		assertNull(cydaLin.Prn_GetMsrTrack(2, 500));
	}

	@Test
	public void everyCallBeforeAConnect() {
		// This CydaLin never connects, so every call returns -1 and the track read returns null.
		CydaLin idle = new CydaLin(false);
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		int[] results = { idle.Prn_PrinterInit(), idle.Prn_PrintText("a", 0, 0, 0), idle.Prn_PrintEscText("1B40"),
				idle.Prn_PrintString("a"), idle.Prn_PrintBarcode("12345678", 68, 2, 80, 0),
				idle.Prn_PrintQRCode(4, "a"), idle.Prn_PrintBitmap(bmp, 0), idle.Prn_PrintBitmap1B2A(bmp, 0),
				idle.Prn_PrintBMP("a.bmp", 0), idle.Prn_CutPaper(), idle.Prn_CutPaper(1), idle.Prn_OpenCashbox(),
				idle.Prn_LineFeed(1), idle.Prn_MarkFeed(), idle.Prn_SetInterCharacterSet(0),
				idle.Prn_SetLineSpacing(1), idle.Prn_SetFontSize(0), idle.Prn_SetFontStyle(0),
				idle.Prn_SetAlignment(0), idle.Prn_SendData(new byte[1]), idle.Prn_SendData(new byte[1], 1),
				idle.Prn_EndTransaction(), idle.Prn_ReadData(new byte[1], 1, 10), idle.Prn_PowerStatus() };
		for (int r : results)
			assertEquals(-1, r);
		assertNull(idle.Prn_GetMsrTrack(1, 10));
	}
}
