/*
 * Checks that RasterImageEncoder and PrinterBitmapUtil encode the same picture into the same
 * printer bytes. setUp draws the picture as a bitmap and also writes it as a 1-bit BMP file, so
 * the bitmap and file-path entry points are held to one expected array. That array is RASTER for
 * GS v 0, or bands built by band and concat for ESC * modes. Further tests decode generated QR
 * codes back with ZXing, check overlay centring and byte array concatenation, and run a root
 * command through an su script the test writes.
 */
package com.cydalin.common;

import static android.graphics.Color.BLACK;
import static android.graphics.Color.WHITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** RasterImageEncoder and PrinterBitmapUtil on a 10x2 image: column 9 black in both rows, column 0 in row 0. */
@RunWith(RobolectricTestRunner.class)
public class ImageEncoderTest {

	/**
	 * Holds the BMP files, removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The ESC * m byte for each mode taken modulo 4: 0 and 1 give 8-dot bands of 1 byte a column,
	 * 32 and 33 give 24-dot bands of 3 bytes a column.
	 */
	private static final int[] TYPES = { 0, 1, 32, 33 };
	/** GS v 0, mode 5 taken as 1, 4 bytes by 2 rows; dots 0 and 9 are bits 0x80 and 0x40. */
	private static final byte[] RASTER = { 0x1D, 0x76, 0x30, 1, 4, 0, 2, 0, -128, 0x40, 0, 0, 0, 0x40, 0, 0 };

	private Bitmap image;
	private String bmp;

	@Before
	public void setUp() throws Exception {
		image = blank(10, 2, WHITE);
		image.setPixel(0, 0, BLACK);
		image.setPixel(9, 0, BLACK);
		image.setPixel(9, 1, BLACK);
		bmp = bmpFile(1);
	}

	private static Bitmap blank(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** The image as a BMP file: palette 0 black, 1 white; rows bottom-up, padded with 0 bits to 4 bytes. */
	private String bmpFile(int bitsPerPixel) throws Exception {
		// 70 bytes: a 14-byte file header, a 40-byte info header, an 8-byte two-colour palette,
		// then 2 rows of 4 bytes, so pixel data starts at 62.
		ByteBuffer b = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
		// Height 2 is positive, so the last row written is the top one. The bottom row 0xFF 0x80
		// leaves only dot 9 at 0 (black); the top row 0x7F 0x80 makes dots 0 and 9 black. The 0
		// padding bits past dot 9 would read as black, and the encoders must ignore them. With
		// bitsPerPixel other than 1, the header no longer matches the data.
		b.put(new byte[] { 'B', 'M' }).putInt(70).putInt(0).putInt(62).putInt(40).putInt(10).putInt(2)
				.putShort((short) 1).putShort((short) bitsPerPixel).putInt(0).putInt(8).putInt(0).putInt(0)
				.putInt(2).putInt(0).putInt(0).putInt(0xFFFFFF).put(new byte[] { -1, -128, 0, 0, 127, -128, 0, 0 });
		File f = tmp.newFile();
		Files.write(f.toPath(), b.array());
		return f.getPath();
	}

	/** One ESC * band 32 dots wide, v bytes a column: column 0's first byte c0, column 9's c9. */
	private static byte[] band(int type, int v, int c0, int c9, int... end) {
		// copyOf fills with zeros: a 5-byte ESC * m header with width 32 (nL 32, nH 0), 32 columns
		// of v bytes, then the end bytes. With v 3, column 9 begins at 5 + 27 = 32.
		byte[] b = Arrays.copyOf(new byte[] { 0x1B, 0x2A, (byte) type, 32, 0 }, 5 + 32 * v + end.length);
		b[5] = (byte) c0;
		b[5 + 9 * v] = (byte) c9;
		for (int i = 0; i < end.length; i++)
			b[5 + 32 * v + i] = (byte) end[i];
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}

	@Test
	public void rasterSetsBlackDotsAndClearsWhiteAndPadding() {
		// All three entry points must give identical bytes.
		assertArrayEquals(RASTER, RasterImageEncoder.bitmapToRaster(image, 5));
		assertArrayEquals(RASTER, RasterImageEncoder.filePathToRaster(bmp, 5));
		assertArrayEquals(RASTER, PrinterBitmapUtil.bitmapToRasterCommand(image, 5));
	}

	@Test
	public void rasterScalesImagesWiderThan832Dots() {
		// 1000 dots wide is scaled to 832, 104 bytes a row, and height 10 to 8 (10 × 832 / 1000 =
		// 8.32, kept as 8).
		Bitmap wide = blank(1000, 10, WHITE);
		byte[] header = { 0x1D, 0x76, 0x30, 0, 104, 0, 8, 0 };
		for (byte[] r : new byte[][] { RasterImageEncoder.bitmapToRaster(wide, 0), PrinterBitmapUtil.bitmapToRasterCommand(wide, 0) }) {
			assertArrayEquals(header, Arrays.copyOf(r, 8));
			assertEquals(8 + 104 * 8, r.length);
		}
	}

	@Test
	public void escStarModesKeepEveryBlackDot() {
		// v is 1 for modes whose remainder by 4 is 0 or 1, and 3 otherwise. Mode 72 ends with CR
		// and ESC J 16, modes 4 to 7 with a line feed, modes 0 to 3 with nothing. Column 0 gets
		// 0x80 (dot row 0) and column 9 gets 0xC0 (rows 0 and 1).
		for (int m : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 72 }) {
			int v = m % 4 < 2 ? 1 : 3;
			int[] end = m == 72 ? new int[] { 13, 27, 74, 16 } : m >= 4 ? new int[] { 10 } : new int[0];
			byte[] band = band(TYPES[m % 4], v, 0x80, 0xC0, end);
			assertArrayEquals("mode " + m, band, RasterImageEncoder.bitmapToRasterByMode(image, m));
			assertArrayEquals("mode " + m, band, RasterImageEncoder.filePathToRasterByMode(bmp, m));
			if (m == 72)
				continue;
			// For 8-dot bands, fileToRasterCommand adds two all-white bands after the image band;
			// mode 72 is not checked through it.
			byte[] white = band(TYPES[m % 4], v, 0, 0, end);
			assertArrayEquals("mode " + m, v == 1 ? concat(band, white, white) : band,
					PrinterBitmapUtil.fileToRasterCommand(bmp, m));
		}
	}

	@Test
	public void mode144SendsEvenAndOddRowsInTwoCommands() {
		// Mode 144 puts even rows in the first type 1 band (row 0's dots at columns 0 and 9),
		// followed by CR ESC J 1. Odd rows go in the second band (only column 9 of row 1),
		// followed by CR ESC J 15.
		byte[] pass = concat(band(1, 1, 0x80, 0x80, 13, 27, 74, 1), band(1, 1, 0, 0x80, 13, 27, 74, 15));
		assertArrayEquals(pass, RasterImageEncoder.bitmapToRasterByMode(image, 144));
		assertArrayEquals(pass, RasterImageEncoder.filePathToRasterByMode(bmp, 144));
	}

	@Test
	public void bmpNotOneBitOrAbsentGivesNull() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodeFile gives null for a missing file, as on a device
		assertNull(RasterImageEncoder.filePathToRaster(new File(tmp.getRoot(), "absent.bmp").getPath(), 0));
		// A header claiming 24 bits is refused by every file entry point tried here, for mode 0
		// and mode 144 alike.
		String path = bmpFile(24);
		assertNull(RasterImageEncoder.filePathToRasterByMode(path, 0));
		assertNull(RasterImageEncoder.filePathToRasterByMode(path, 144));
		assertNull(PrinterBitmapUtil.fileToRasterCommand(path, 0));
	}

	@Test
	public void rawBitmapHasOneBitADotWithWhiteSet() {
		// One bit a dot, 1 for white, rows padded to 2 bytes with 1 bits: row 0 is 0x7F 0xBF (dots
		// 0 and 9 clear), row 1 is 0xFF 0xBF.
		assertArrayEquals(new byte[] { 0x7F, -65, -1, -65 }, RasterImageEncoder.bitmapToRasterDefault(image));
		assertArrayEquals(new byte[] { 0x7F, -65, -1, -65 }, PrinterBitmapUtil.bitmapToRaw(image));
	}

	@Test
	public void qrCodesDecodeToTheirText() throws Exception {
		String text = "CydaLin 3.05";
		for (Bitmap qr : new Bitmap[] { RasterImageEncoder.createQRCode(text, 120, 120), PrinterBitmapUtil.createQrCode(text, 120, 120) }) {
			int[] px = new int[120 * 120];
			qr.getPixels(px, 0, 120, 0, 0, 120, 120);
			// The pixels are read back and decoded by ZXing's QRCodeReader, which must return the
			// text.
			assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, px)))).getText());
		}
		// Empty text gives no image.
		assertNull(RasterImageEncoder.createQRCode("", 120, 120));
		assertNull(PrinterBitmapUtil.createQrCode("", 120, 120));
	}

	@Test
	public void overlayCentresTheTopImage() {
		// A 3x3 black image over a 9x9 white one: i % 9 / 3 == 1 selects columns 3 to 5 and i / 27
		// == 1 selects rows 3 to 5, the centred square.
		Bitmap bottom = blank(9, 9, WHITE), top = blank(3, 3, BLACK);
		for (Bitmap b : new Bitmap[] { RasterImageEncoder.overLayBitmap(bottom, top), PrinterBitmapUtil.overlayBitmap(bottom, top) })
			for (int i = 0; i < 81; i++)
				assertEquals(i % 9 / 3 == 1 && i / 27 == 1 ? BLACK : WHITE, b.getPixel(i % 9, i / 9));
		assertNull(RasterImageEncoder.overLayBitmap(null, top));
		assertNull(PrinterBitmapUtil.overlayBitmap(null, top));
	}

	/** runRootCommand through a /system/bin/su that hands its input to sh: the command runs and su ends. */
	@Test
	public void rootCommandRunsAndEnds() throws Exception {
		// /system must be absent beforehand because finally removes it. The script execs sh, so
		// the command text written to su's input runs and "exit 0" ends it. The call runs on a
		// daemon thread with a 10-second limit, so a hang fails the test instead of blocking it.
		File system = new File("/system"), su = new File("/system/bin/su");
		assertFalse("/system exists", system.exists());
		try {
			assertTrue(su.getParentFile().mkdirs());
			Files.write(su.toPath(), "#!/bin/sh\nexec sh\n".getBytes());
			assertTrue(su.setExecutable(true));
			FutureTask<Boolean> run = new FutureTask<>(() -> PrinterBitmapUtil.runRootCommand("exit 0\n"));
			Thread thread = new Thread(run);
			thread.setDaemon(true);
			thread.start();
			assertTrue(run.get(10, TimeUnit.SECONDS));
		} finally {
			// Removed innermost first, as a directory must be empty to delete.
			su.delete();
			su.getParentFile().delete();
			system.delete();
		}
	}

	@Test
	public void concatenationKeepsOrder() {
		byte[] a = { 1 }, b = { 2, 3 };
		assertArrayEquals(new byte[] { 1, 2, 3 }, RasterImageEncoder.byteArraysToBytes(a, b));
		// A null first array yields the second's content.
		assertArrayEquals(b, RasterImageEncoder.byteArraysToBytes(null, b));
		assertArrayEquals(new byte[] { 1, 2, 3 }, PrinterBitmapUtil.concatBytes(a, b));
		assertArrayEquals(b, PrinterBitmapUtil.concatBytes(null, b));
	}
}
