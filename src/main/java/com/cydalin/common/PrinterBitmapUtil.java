package com.cydalin.common;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class PrinterBitmapUtil {

	private static String logTag = "common";

	private static byte[] printData = null;

	/**
	 * Print the picture of the model
	 */
	public static byte[] bitmapToRasterCommand(Bitmap bitmap, int model) {
		return buildRasterCommand(bitmap, model);
	}

	/**
	 * Print the picture of the model
	 */
	public static byte[] fileToRasterCommand(String bmpPath, int model) {
		return buildBmpFileCommand(bmpPath, model);
	}

	/**
	 * Bitmap transcoding
	 */
	public static byte[] bitmapToRaw(Bitmap bitmap) {
		return buildRawBitmap(bitmap);
	}

	/**
	 * Data splicing
	 */
	public static byte[] concatBytes(byte[] data1, byte[] data2) {
		return joinByteArrays(data1, data2);
	}

	/**
	 * Runs the root command
	 */
	public static boolean runRootCommand(String cmd) {
		return execRootCommand(cmd);
	}

	/**
	 * The bitmap is converted to 1D76 lattice data
	 *
	 * @param mode raster mode byte written into the command
	 */
	private static byte[] buildRasterCommand(Bitmap bmpImg, int mode) {
		byte[] data = null;
		// Modes 4 to 8 become 0, 1, 2, 3 and 0. Anything below passes through unchanged.
		if (mode >= 4) {
			mode = mode % 4;
		}
		int i, j;
		int width, height, width_8, byteCount;
		Bitmap bmp;
		int rgb;
		int a, r, g, b;
		width = bmpImg.getWidth();
		height = bmpImg.getHeight();
		// Wider images are scaled to 832 dots with the aspect ratio kept. For example, 1000x500
		// becomes 832x416.
		if (width > 832) {
			bmp = Bitmap.createScaledBitmap(bmpImg, 832, 832 * height
					/ width, true);
			width = 832;
			height = bmp.getHeight();
		} else {
			bmp = bmpImg;
		}
		// Rounds the row width up to a multiple of 32 dots, so each row is a whole number of
		// 4-byte groups. For example, a width of 100 gives 128 dots, or 16 bytes per row.
		width_8 = ((width + 31) / 8 / 4 * 4 * 8);
		byteCount = width_8 * height / 8;
		data = new byte[byteCount + 8];
		// Header bytes are GS v 0, the mode, the row width in bytes (low byte, then high byte) and
		// the height in dots (low byte, then high byte).
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = (byte) 0x30;
		data[3] = (byte) mode;
		data[4] = (byte) ((width_8 / 8) % 256);
		data[5] = (byte) ((width_8 / 8) / 256);
		data[6] = (byte) (height % 256);
		data[7] = (byte) (height / 256);
		int[] ary = new int[8];
		for (i = 0; i < height; i++) {
			for (j = 0; j < (width_8 / 8); j++) {
				for (byte b1 = 0; b1 < 8; b1++) {
					if ((8 * j + b1) < width) {
						rgb = bmp.getPixel((8 * j + b1), i);
					} else {
						// Dots past the real width in the padding are opaque white, so they never
						// print.
						rgb = Color.WHITE;
					}
					a = Color.alpha(rgb);
					r = Color.red(rgb);
					g = Color.green(rgb);
					b = Color.blue(rgb);
					// A dot prints, as bit 1, when it is pure opaque black or when it is opaque
					// with every channel below 128. Any pixel that is not fully opaque stays
					// white.
					if ((rgb == Color.BLACK)
							|| (a == 255 && r < 128 && g < 128 && b < 128)) {
						ary[b1] = 1;
					} else {
						ary[b1] = 0;
					}
				}
				// The leftmost of the 8 dots goes into the most significant bit.
				data[8 + (width_8 / 8) * i + j] = (byte) ((ary[0] * Math.pow(2.0D, 7.0D))
						+ (ary[1] * Math.pow(2.0D, 6.0D))
						+ (ary[2] * Math.pow(2.0D, 5.0D))
						+ (ary[3] * Math.pow(2.0D, 4.0D))
						+ (ary[4] * Math.pow(2.0D, 3.0D))
						+ (ary[5] * Math.pow(2.0D, 2.0D))
						+ (ary[6] * Math.pow(2.0D, 1.0D)) + (ary[7] * Math
						.pow(2.0D, 0.0D)));
			}
		}
		Log.v(logTag, String.format("1D76:%dx%d, %d bytes", width_8, height, byteCount + 8));
		return data;
	}

	/**
	 * The bitmap is converted to a lattice of data
	 */
	private static byte[] buildRawBitmap(Bitmap bmpImg){
		byte[] data = null;
		int i, j;
		Bitmap bmp;
		int rgb;
		int b;
		int a, r, g;
		int width = bmpImg.getWidth();
		int height = bmpImg.getHeight();
		bmp = bmpImg;

		// Each row is rounded up to whole bytes; dots past the width are white.
		int rowBytes = (width + 7) / 8;
		data = new byte[rowBytes*height];
		int[] ary = new int[8];
		for (i = 0; i < height; ++i) {
			for (j=0; j< rowBytes; ++j) {
				for(byte m = 0; m < 8; ++m){
					if ((8 * j + m) < width) {
						rgb = bmp.getPixel((8 * j + m), i);
					} else {
						rgb = Color.WHITE;
					}
					a = Color.alpha(rgb);
					r = Color.red(rgb);
					g = Color.green(rgb);
					b = Color.blue(rgb);
					// The polarity is the reverse of buildRasterCommand: dark pixels become 0 and
					// light pixels become 1.
					if ((rgb == Color.BLACK)
							|| (a == 255 && r < 128 && g < 128 && b < 128)) {
						ary[m] = 0;
					} else {
						ary[m] = 1;
					}
				}
				data[rowBytes*i + j] = (byte) ((ary[0]*Math.pow(2, 7))
						+ (ary[1]*Math.pow(2,6))
						+ (ary[2]*Math.pow(2,5))
						+ (ary[3]*Math.pow(2,4))
						+ (ary[4]*Math.pow(2,3))
						+ (ary[5]*Math.pow(2,2))
						+ (ary[6]*Math.pow(2,1))
						+ (ary[7]*Math.pow(2,0)));
			}
		}
		return data;
	}

	/**
	 *The local image file is converted to instruction packets
	 *
	 * @param fileName
	 * @param nMode 0-3 select ESC * modes 0, 1, 32 and 33; 4-7 do the same
	 *              and end every band with a line feed
	 * @return
	 */
	private static byte[] buildBmpFileCommand(String fileName, int nMode) {

		// Resets the shared accumulator so that this call's bands start from empty.
		printData = null;
		File fileLoc = new File(fileName);
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(fileLoc);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		byte[] bmpData = null;
		byte[] rowBytes = null;
		byte[] imgData = null;
		byte[] command = null;
		byte[] nData = new byte[54];
		byte m = (byte) 0x80;
		byte m1 = (byte) 0x40;
		byte m2 = (byte) 0x20;
		byte m3 = (byte) 0x10;
		byte m4 = (byte) 0x08;
		byte m5 = (byte) 0x04;
		byte m6 = (byte) 0x02;
		byte m7 = (byte) 0x01;

		byte[] bMask = new byte[] { m, m1, m2, m3, m4, m5, m6, m7 };
		int k = 0;
		int j = 0;
		int byteCount = 1;
		int m_nMode = 0;
		int idx = 0;
		int xL = 0, xH = 0;
		int nLoop = 0;
		int i = 0;
		int n = 0;
		int nBmpWidth = 0, nBmpHeight = 0;
		int bmpRawWidth = 0;
		int nCommandLen;

		switch (nMode) {
		case 0:
			byteCount = 1;
			m_nMode = 0;
			break;
		case 1:
			byteCount = 1;
			m_nMode = 1;
			break;
		case 2:
			byteCount = 3;
			m_nMode = 32;
			break;
		case 3:
			byteCount = 3;
			m_nMode = 33;
			break;
		case 4:
			byteCount = 1;
			m_nMode = 0;
			break;
		case 5:
			byteCount = 1;
			m_nMode = 1;
			break;
		case 6:
			byteCount = 3;
			m_nMode = 32;
			break;
		case 7:
			byteCount = 3;
			m_nMode = 33;
			break;
		default:
			break;
		}

		try {
			fileInputStream.read(nData, 0, 54);// bmp header length 54
			// Offset 28 is the low byte of the bits-per-pixel field. Only 1-bit monochrome files
			// are accepted.
			if (nData[28] != 1) // color depth 1
			{
				fileInputStream.close();
				Log.e(logTag, "the file format is wrong!");
				return null;
			}

			// get width and height
			nBmpWidth = (nData[18] >= 0 ? nData[18] : (256 + nData[18]))
					+ ((nData[19] >= 0 ? nData[19] : (256 + nData[19])) << 8)
					+ ((nData[20] >= 0 ? nData[20] : (256 + nData[20])) << 16)
					+ ((nData[21] >= 0 ? nData[21] : (256 + nData[21])) << 24);
			nBmpHeight = (nData[22] >= 0 ? nData[22] : (256 + nData[22]))
					+ ((nData[23] >= 0 ? nData[23] : (256 + nData[23])) << 8)
					+ ((nData[24] >= 0 ? nData[24] : (256 + nData[24])) << 16)
					+ ((nData[25] >= 0 ? nData[25] : (256 + nData[25])) << 24);

			// A zero or negative size is refused. A negative height, which would mean top-down row
			// order, is rejected here too.
			if (nBmpWidth <= 0 || nBmpHeight <= 0) {
				fileInputStream.close();
				Log.e(logTag, "the file format is wrong!");
				return null;
			}
			long rawWidthBits = ((long) nBmpWidth + 31) / 32 * 32;
			long realHeightRows = ((long) nBmpHeight + 23) / 24 * 24;
			// Refuses headers that claim more pixel data than the file holds, or whose padded
			// buffer would not fit in an int index.
			if (rawWidthBits / 8 * nBmpHeight > fileLoc.length()
					|| rawWidthBits * realHeightRows > Integer.MAX_VALUE) {
				fileInputStream.close();
				Log.e(logTag, "the file format is wrong!");
				return null;
			}

			// Some of the height of the picture is not an integral multiple of 24,
			// convert to an integer multiple of 24
			bmpRawWidth = (nBmpWidth + 31) / 8 / 4 * 4 * 8;
			// Height is padded up to a multiple of 24 so that every band is complete. For example,
			// a height of 50 becomes 72.
			int nRealHeight = (nBmpHeight + 23) / 24 * 24;

			bmpData = new byte[bmpRawWidth * nRealHeight / 8];
			// Skips the 8 bytes that follow the 54-byte header: two 4-byte palette entries for a
			// 1-bit image.
			fileInputStream.read(nData, 0, 8);

			rowBytes = new byte[bmpRawWidth / 8];
			for (j = 0; j < nRealHeight; j++) {
				if (j < nBmpHeight) {
					fileInputStream.read(rowBytes, 0, bmpRawWidth / 8);
					// Padding bits are set to 1, which this format treats as white, so the padding
					// prints nothing.
					if (nBmpWidth % 8 == 0) {
						// Accurate to bytes, for byte operation
						for (idx = 0; idx < bmpRawWidth / 8 - nBmpWidth / 8; idx++) {
							rowBytes[nBmpWidth / 8 + idx] = (byte) 0xFF;
						}
					} else {
						for (idx = 0; idx < bmpRawWidth / 8 - nBmpWidth / 8
								- 1; idx++) {
							rowBytes[nBmpWidth / 8 + 1 + idx] = (byte) 0xFF;
						}
						rowBytes[nBmpWidth / 8] = maskLeadingBits(
								rowBytes[nBmpWidth / 8], nBmpWidth % 8);
					}

					for (idx = 0; idx < bmpRawWidth / 8; idx++) {
						// BMP rows are stored bottom-up, so file row j is placed at image row
						// nBmpHeight-j-1.
						bmpData[(nBmpHeight - j - 1) * (bmpRawWidth / 8) + idx] = rowBytes[idx];
					}
				} else {
					// Rows added to reach the multiple of 24 are filled with white.
					for (idx = 0; idx < bmpRawWidth / 8; idx++) {
						bmpData[j * (bmpRawWidth / 8) + idx] = (byte) 0xFF;
					}
				}
			}
			fileInputStream.close();

			nBmpWidth = bmpRawWidth;
			// Each band covers 8*byteCount rows. For example, 72 rows with byteCount 3 gives 3
			// bands of 24 rows.
			nLoop = nRealHeight / 8 / byteCount;
			nBmpHeight = nRealHeight;

			xL = nBmpWidth % 256;
			xH = nBmpWidth / 256;

			// The command holds 5 header bytes (ESC * m nL nH) plus byteCount bytes per column,
			// plus a trailing line feed in modes 4 to 7.
			nCommandLen = (((xH * 256) + xL) * byteCount) + 5;
			if (nMode >= 4 && nMode <= 7) {
				nCommandLen += 1;
			}
			command = new byte[nCommandLen];
			command[0] = (byte) 27;
			command[1] = (byte) 42;
			command[2] = (byte) m_nMode;

			command[3] = (byte) xL;
			command[4] = (byte) xH;

			for (idx = 0; idx < nCommandLen - 5; idx++) {
				command[5 + idx] = (byte) 0xFF;
			}

			int[] bit = new int[8];
			j = 0;

			imgData = new byte[byteCount * 8];
			for (int nloop = 0; nloop < nLoop; nloop++) {

				for (n = 0; n < (nBmpWidth) / 8; n++) {
					for (int nIdx = 0; nIdx < (8 * byteCount); nIdx++) {
						// Gathers the column byte n from each of the 8*byteCount rows of this
						// band, top to bottom.
						k = (nloop * 8 * byteCount + nIdx) * nBmpWidth / 8 + n;
						imgData[nIdx] = bmpData[k];
					}

					for (i = 0; i < 8; i++) {
						for (int l1 = 0; l1 < byteCount; l1++) {
							// A clear source bit is a black dot, so it becomes a 1 in the
							// printer's column byte. The top row of each 8-row group goes into the
							// most significant bit.
							if ((imgData[0 + l1 * 8] & (bMask[i])) == 0) {
								bit[0] = 1;
							} else {
								bit[0] = 0;
							}
							if ((imgData[1 + l1 * 8] & (bMask[i])) == 0) {
								bit[1] = 1;
							} else {
								bit[1] = 0;
							}
							if ((imgData[2 + l1 * 8] & (bMask[i])) == 0) {
								bit[2] = 1;
							} else {
								bit[2] = 0;
							}
							if ((imgData[3 + l1 * 8] & (bMask[i])) == 0) {
								bit[3] = 1;
							} else {
								bit[3] = 0;
							}
							if ((imgData[4 + l1 * 8] & (bMask[i])) == 0) {
								bit[4] = 1;
							} else {
								bit[4] = 0;
							}
							if ((imgData[5 + l1 * 8] & (bMask[i])) == 0) {
								bit[5] = 1;
							} else {
								bit[5] = 0;
							}
							if ((imgData[6 + l1 * 8] & (bMask[i])) == 0) {
								bit[6] = 1;
							} else {
								bit[6] = 0;
							}
							if ((imgData[7 + l1 * 8] & (bMask[i])) == 0) {
								bit[7] = 1;
							} else {
								bit[7] = 0;
							}
							command[5 + j] = (byte) (bit[0] * 128 + bit[1]
									* 64 + bit[2] * 32 + bit[3] * 16 + bit[4]
									* 8 + bit[5] * 4 + bit[6] * 2 + bit[7]
									* 1);
							j++;
						} // for (int l1 = 0; l1 < byteCount; l1++)
					} // End of for (int i = 0; i < 8; i++)
				} // End of for (int n = 0; n < bmpRawWidth / 8; n++)

				if (nMode >= 4 && nMode <= 7) {
					command[nCommandLen - 1] = 0x0a;
				}

				// The same command buffer is refilled for every band. Each band is appended to
				// printData before the buffer is overwritten.
				appendPrintData(command);

				j = 0;
			}

			Log.v(logTag, String.format("1B2A:%dx%d,%d bytes",
					nBmpWidth, nBmpHeight, printData.length));
			return printData;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(logTag, "Get file data exception!");
			return null;
		}

	}

	/**
	 * Keeps the first nValidBits bits, counted from the most significant, and sets all the others
	 * to 1 (white). For example, 0x00 with 3 valid bits gives 0x1F.
	 */
	private static byte maskLeadingBits(byte orgValue, int nValidBits) {
		byte m = (byte) 0x80;
		byte m1 = (byte) 0x40;
		byte m2 = (byte) 0x20;
		byte m3 = (byte) 0x10;
		byte m4 = (byte) 0x08;
		byte m5 = (byte) 0x04;
		byte m6 = (byte) 0x02;
		byte m7 = (byte) 0x01;

		byte[] bMask = new byte[] { m, m1, m2, m3, m4, m5, m6, m7 };
		int[] res = new int[8];

		for (int i = 0; i < 8; i++) {
			if (i < nValidBits) {
				if ((orgValue & bMask[i]) == 0) {
					// valid bit, and it's black dot
					res[i] = 0;
				} else {
					// white dot
					res[i] = 1;
				}
			} else {
				// fill with white dots
				res[i] = 1;
			}
		}

		byte result = 0;
		for (int i = 0; i < 8; i++) {
			// The 0x80 mask is the byte -128. The sum still yields the intended bit pattern once
			// it is narrowed to a byte.
			result += res[i] * bMask[i];
		}

		return result;
	}

	/**
	 * Encodes the text as a black and white QR code bitmap of the given size.
	 */
	public static Bitmap createQrCode(String key, int width, int height) {
		Bitmap code = null;

		// Returns null for empty text and when encoding fails.
		if (key == null || key.equals("")) {
			return null;
		}
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		/** Settings character set */
		hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		QRCodeWriter writer = new QRCodeWriter();
		// 参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
		BitMatrix encode = null;
		int[] pixels;
		try {
			encode = writer.encode(key, BarcodeFormat.QR_CODE, width, height,
					hst);
			pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (encode.get(x, y)) {
						// Opaque black for a set module and opaque white otherwise, which matches
						// the black test in buildRasterCommand.
						pixels[y * width + x] = Color.BLACK;
					} else {
						pixels[y * width + x] = Color.WHITE;
					}

				}
			}
			code = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			code.setPixels(pixels, 0, width, 0, 0, width, height);
			return code;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws the top bitmap centered over the bottom bitmap.
	 */
	public static Bitmap overlayBitmap(Bitmap bottom, Bitmap top) {

		// A null top is not checked here.
		if (bottom == null)
			return null;

		Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(),
				bottom.getHeight(), Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bottom, 0, 0, null);
		// If top is larger than bottom, the offsets are negative and top is cropped at every edge.
		int codeWidth = (bottom.getWidth() - top.getWidth()) / 2;
		int codeHeight = (bottom.getHeight() - top.getHeight()) / 2;
		canvas.drawBitmap(top, codeWidth, codeHeight, null);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return bitmap;
	}

	/**
	 * Print data concatenation operation
	 *
	 * @param rawData
	 */
	private static void appendPrintData(byte[] rawData) {
		printData = concatBytes(printData, rawData);
	}

	/**
	 * byte[]Splicing
	 *
	 * @param data1
	 *            array
	 * @param data2
	 *            array
	 * @return array
	 */
	private static byte[] joinByteArrays(byte[] data1, byte[] data2) {
		byte[] btResult = null;
		// A null data1 yields a copy of data2. data2 must be non-null.
		if (data1 != null) {
			btResult = new byte[data1.length + data2.length];
			System.arraycopy(data1, 0, btResult, 0, data1.length);
			System.arraycopy(data2, 0, btResult, data1.length, data2.length);
		} else {
			btResult = new byte[data2.length];
			System.arraycopy(data2, 0, btResult, 0, data2.length);
		}
		return btResult;
	}

	/**
	 * Execute the command
	 *
	 * @param runCmd
	 * @return true/success、false/failure
	 */
	private static boolean execRootCommand(String runCmd) {
		if ("".equals(runCmd)) {
			Log.e(logTag, "RunCmd is null");
			return false;
		}
		Process process = null;
		try {
			// The command is written to the standard input of su, which runs it with its
			// privileges once that input ends. Its output is read to the end so that su never
			// blocks on a full pipe; waitFor then blocks until su exits, and only exit code 0
			// counts as success. The process and its streams are released in any case.
			process = new ProcessBuilder("/system/bin/su").redirectErrorStream(true).start();
			OutputStream os = process.getOutputStream();
			os.write(runCmd.getBytes());
			os.close();
			InputStream is = process.getInputStream();
			while (is.read() != -1) {
			}
			int result = process.waitFor();
			if (result == 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (process != null)
				process.destroy();
		}
		return false;
	}

}
