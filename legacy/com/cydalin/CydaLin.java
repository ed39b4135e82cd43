/*
 * Drives a receipt printer over one of several transports. connect picks a Port subclass from the
 * shape of an address string and opens it. Each print or setting method then builds a byte command
 * through PrinterCommands and writes it to that shared port field, returning 0 on success and a
 * negative code on failure. Most writes go through writeBytes, so between beginTransaction and
 * endTransaction those commands are collected in one buffer and sent as a single write. Status and
 * power queries write a fixed query, then read a fixed-length reply with a timeout.
 */
package com.cydalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.cydalin.common.PrinterCommands;
import com.cydalin.common.SdkUtils;
import com.cydalin.port.BlePort;
import com.cydalin.port.BluetoothPort;
import com.cydalin.port.FilePort;
import com.cydalin.port.Port;
import com.cydalin.port.SerialPort;
import com.cydalin.port.UsbPort;
import com.cydalin.port.WifiPort;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

public class CydaLin {
	/**
	 * The one open transport. It is null until connect assigns it, and the command methods check
	 * it first, returning -1 (or null, or -3 for status) when it is missing.
	 */
	private Port port = null;
	/**
	 * Passed to getDeviceNames when listing ports.
	 */
	private boolean verbose = false;
	/**
	 * When true, writeBytes queues into transaction instead of writing. beginTransaction sets it;
	 * endTransaction clears it only after a full write or when the buffer is empty.
	 */
	private boolean inTransaction = false;// 事務模式
	/**
	 * Bytes queued during a transaction, grown in call order; null when nothing is queued.
	 */
	private byte transaction[] = null;// 緩存內容

	public static String SDK_GetVersion() {
		return "2.10";
	}

	public CydaLin() {
		// Sets the process-wide file.encoding property on every construction, so it affects the
		// whole process and not just this instance.
		System.setProperty("file.encoding", "gb2312");
	}

	public CydaLin(boolean verbose) {
		System.setProperty("file.encoding", "gb2312");
		this.verbose = verbose;
	}

	/**
	 * prtType selects the transport family as in listPorts: 0 Wi-Fi, 1 Bluetooth, 2 USB, 3 serial,
	 * 4 file; any other value returns null.
	 */
	public String[] Prn_GetPortList(int prtType, Context context) {
		return this.listPorts(prtType, context);
	}

	/**
	 * 連接打印機
	 * 
	 * @param address
	 *            地址
	 * @param context
	 *            Android 上下文
	 * @return 0-成功 ,其它失敗
	 */
	public int Prn_Connect(String address, Context context) {
		return this.connect(address, context);
	}

	/**
	 * 断开打印机
	 * 
	 * @return 0-成功
	 */
	public int Prn_Disconnect() {
		return this.disconnect();
	}

	/**
	 * 初始化打印机
	 * 
	 * @return 0-成功 ,其他失败
	 */
	public int Prn_PrinterInit() {
		return this.initPrinter();
	}

	public int Prn_PrintText(String text, int fontSize, int alignState, int isBod) {
		return this.printText(text, fontSize, alignState, isBod);
	}

	public int Prn_PrintEscText(String text) {
		return this.printEscText(text);
	}

	public int Prn_PrintString(String line) {
		return this.printString(line);
	}

	public int Prn_PrintBarcode(String contents, int type, int width, int height, int alignType) {
		return this.printBarcode(contents, type, width, height, alignType);
	}

	public int Prn_PrintQRCode(int alignType, String contents) {
		return this.printQRCode(alignType, contents);
	}

	public int Prn_PrintBitmap(Bitmap bitmap, int imgAlign) {
		return this.printBitmap(bitmap, imgAlign);
	}

	public int Prn_PrintBMP(String bmpFile, int imgAlign) {
		return this.printBMP(bmpFile, imgAlign);
	}

	public int Prn_CutPaper() {
		return this.cutPaper();
	}

	/**
	 * cutDist is handed to getFeedCutCommand, while the no-argument overload uses
	 * getCutPaperCommand instead.
	 */
	public int Prn_CutPaper(int cutDist) {
		return this.cutPaperFeed(cutDist);
	}

	public int Prn_OpenCashbox() {
		// Forwards 0 as the single argument of getCashboxCommand.
		return this.Prn_OpenCashbox(0);
	}

	public int Prn_OpenCashbox(int pin) {
		return this.openCashbox(pin);
	}

	public int Prn_LineFeed(int line) {
		return this.lineFeed(line);
	}

	public int Prn_MarkFeed() {
		return this.markFeed();
	}

	public int SetCharacterSet(String lang) {
		return this.setCharacterSet(lang);
	}

	/**
	 * 设置国际语言字符集
	 * 
	 * @param intlType
	 *            国际字符集
	 */
	public int Prn_SetInterCharacterSet(int intlType) {
		return this.setInterCharacterSet(intlType);
	}

	public int Prn_SetLineSpacing(int Vspacing) {
		return this.setLineSpacing(Vspacing);
	}

	public int Prn_SetFontSize(int fontSize) {
		return this.setFontSize(fontSize);
	}

	public int Prn_SetFontStyle(int fontStyle) {
		return this.setFontStyle(fontStyle);
	}

	public int Prn_SetAlignment(int alignment) {
		return this.setAlignment(alignment);
	}

	public int Prn_SendData(byte[] msg) {
		return this.sendData(msg);
	}

	/**
	 * A length of 0, or any length at or above the array size, sends the whole array; a smaller
	 * positive length sends only that prefix.
	 */
	public int Prn_SendData(byte[] msg, int length) {
		return this.sendDataLimited(msg, length);
	}

	/**
	 * Needs no port, so queuing can start before connect; only endTransaction requires a port.
	 */
	public int Prn_BeginTransaction() {
		return this.beginTransaction();
	}

	public int Prn_EndTransaction() {
		return this.endTransaction();
	}

	/**
	 * Returns whatever port.read returns, unchanged, or -1 with no port.
	 */
	public int Prn_ReadData(byte[] buffer, int size, int ms) {
		return this.readData(buffer, size, ms);
	}

	public int Prn_Status() {
		return this.queryStatus();
	}

	/**
	 * Returns 700 to 704 for a battery level, -3 for an unknown or short reply, -2 when the query
	 * write fails, and -1 with no port.
	 */
	public int Prn_PowerStatus() {
		return this.powerStatus();
	}

	/**
	 * 读磁条卡数据
	 * 
	 * @param track
	 *            磁道号
	 * @param timeout
	 *            超时
	 * @return 磁条卡数据
	 */
	public byte[] Prn_GetMsrTrack(int track, int timeout) {
		return this.readMsrTrack(track, timeout);
	}

	/**
	 * Builds a port of the chosen type only to call getDeviceNames on it. That port is never
	 * opened or stored in the port field.
	 */
	private String[] listPorts(int prtType, Context context) {
		Port listPort = null;
		switch (prtType) {
		case 0:
			listPort = new WifiPort("192.168.1.10", 9100);
			break;
		case 1:
			listPort = new BluetoothPort(context, "00:12:6F:33:00:A5");
			break;
		case 2:
			// USB listing needs a Context; without one, listPort stays null and the method returns
			// null.
			if (context == null) {
				Log.e("CydaLin", "Context is null");
				break;
			}
			listPort = new UsbPort(context, 0);
			break;
		case 3:
			listPort = new SerialPort("ttyS0", 9600);
			break;
		case 4:
			listPort = new FilePort("");
			break;
		}
		if (listPort != null)
			return listPort.getDeviceNames(verbose);
		return null;
	}

	/**
	 * Classifies the address by regex in a fixed order: IP with port, six colon-separated hex
	 * pairs, serial device with baud, USB plus one digit, and anything else as a directory. For
	 * example, ttyS1:115200 becomes a SerialPort on ttyS1 at 115200, and usb0 becomes UsbPort 0.
	 */
	private int connect(String address, Context context) {
		// A port from an earlier connect is closed first.
		if (this.port != null)
			this.port.close();
		// The address is upper-cased so the patterns only need upper case. Device names are
		// mapped back below, and a file path keeps the case it was given. A null address throws
		// NullPointerException.
		String addr = address.toUpperCase().trim();
		Log.i("CydaLin", "Connect:" + addr);
		// Four dot-separated groups of one to three digits, then a colon and one to six digits.
		Pattern ipPattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,6}");
		Pattern blePattern = Pattern
				.compile("[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}");
		// Matches a device prefix with exactly one digit, a colon and one of seven listed baud
		// rates. For example, TTYUSB0:9600 matches, but TTYS10:9600 does not.
		Pattern serialPattern = Pattern
				.compile("((TTYS)|(TTYUSB)|(S3C2410_SERIAL))[0-9]:((2400)|(4800)|(9600)|(19200)|(38400)|(57600)|(115200))");
		Pattern usbPattern = Pattern.compile("USB[0-9]");
		if (ipPattern.matcher(addr).matches()) {// 是否IP地址
			Log.i("CydaLin", "connect WIFI");
			int pos = addr.indexOf(':', 0);
			if (pos > 0) {
				String ip = addr.substring(0, pos);
				int port = Integer.parseInt(addr.substring(pos + 1, addr.length()));
				this.port = new WifiPort(ip, port);
			} else {
				Log.e("CydaLin", "Param Error");
				return -5;// 參數錯誤
			}
		} else if (blePattern.matcher(addr).matches()) {// 是否藍牙地址 ?
			// A BluetoothPort is built first only to call isEnabled. When that returns true, the
			// address is used for a BlePort instead; otherwise the classic BluetoothPort is kept.
			this.port = new BluetoothPort(context, addr);
			if (this.port.isEnabled()) {// 是否BLE?
				this.port = null;
				this.port = new BlePort(context, addr);
				Log.i("CydaLin", "connect BLE");
			} else {
				Log.i("CydaLin", "connect Bluetooth");
			}
		} else if (serialPattern.matcher(addr).matches()) {// 是否串口
			Log.i("CydaLin", "connect Serial Port");
			int pos = addr.indexOf(':', 0);
			if (pos > 0) {
				// Restores the lower-case device names that upper-casing changed, so TTYUSB1
				// becomes ttyUSB1.
				String device = addr.substring(0, pos).replace("TTYS", "ttyS").replace("TTYUSB", "ttyUSB").replace("S3C2410_SERIAL", "s3c2410_serial");
				int rate = Integer.parseInt(addr.substring(pos + 1, addr.length()));
				this.port = new SerialPort(device, rate);
			} else {
				Log.e("CydaLin", "Param Error");
				return -5;// 參數錯誤
			}
		} else if (usbPattern.matcher(addr).matches()) {// 是否USB
			Log.i("CydaLin", "connect USB");
			if (context == null) {
				Log.e("CydaLin", "Context is null");
				return -5;
			}
			// Strips the prefix, so USB3 gives device number 3.
			int deviceNo = Integer.parseInt(addr.replace("USB", ""));
			this.port = new UsbPort(context, deviceNo);
		} else {// 是否文件 ?
			// Any other address is treated as a directory, as it was given, and the output file
			// is CydaLin.dat inside it.
			String path = address.trim();
			Log.i("CydaLin", String.format("Write to file:%s%sCydaLin.dat", path, File.separator));
			// Only a missing file triggers the permission change and creation; an existing file
			// goes straight to FilePort.
			File file = new File(path, "CydaLin.dat");
			if (!file.exists()) {
				if (!file.canWrite()) {
					// The directory path is single-quoted for the shell, with each ' turned into
					// '\'' so the path stays one argument.
					SdkUtils.execShell("chmod 777 '" + path.replace("'", "'\\''") + "'\n" + "exit\n");
				}
				// Only an IOException from creation leads to -5 here.
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("CydaLin", "Param Error");
					return -5;
				}
			}
			// FilePort receives the directory, not the path of CydaLin.dat.
			this.port = new FilePort(path);
		}
		// The result of open is the connect result.
		return this.port.open();
	}

	/**
	 * Returns 0 whether or not a port was open.
	 */
	private int disconnect() {
		if (port != null)
			port.close();
		return 0;
	}

	private int initPrinter() {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] msg = PrinterCommands.getInitCommand();
		// Success means writeBytes reported exactly the command length. Inside a transaction this
		// always holds, because writeBytes returns the length after queuing.
		return writeBytes(msg) == msg.length ? 0 : -2;
	}

	/**
	 * 检查打印机状态
	 * 
	 * @return 打印机状态
	 */
	private int queryStatus() {
		if (this.port == null) {
			Log.e("CydaLin", "Port is null");
		} else {
			if (this.port.checkConnection() == -1)
				return -4;
			// Stale input is dropped first, so the byte read next is the reply to this query.
			this.port.clearInput();
			byte[] msg = { 0x10, 0x04, 0x04 };
			if (this.port.write(msg) == msg.length) {
				byte[] resp = new byte[2];
				if (port.read(resp, 1, 1000) == 1) {
					if (resp[0] == 0x72)
						return -2;// 打印机脱机
					return 0;
				} else {
					Log.e("CydaLin", "Read error");
				}
			} else {
				Log.e("CydaLin", "Write error");
			}
		}
		return -3;// 查询打印机状态失败
	}

	private int printText(String textToPrint, int fontSize, int alignment, int idFont) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] msg2 = PrinterCommands.getTextCommand(textToPrint, fontSize, alignment, idFont);
		return writeBytes(msg2) == msg2.length ? 0 : -2;
	}

	private int printEscText(String hexStr) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] bytes = PrinterCommands.getEscTextCommand(hexStr);
		return writeBytes(bytes) == bytes.length ? 0 : -2;
	}

	private int printString(String line) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}

		byte[] buff = PrinterCommands.getStringCommand(line);
		return writeBytes(buff) == buff.length ? 0 : -2;
	}

	private int printBarcode(String value, int type, int width, int height, int textPosition) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] bitmap = PrinterCommands.getBarcodeCommand(value, type, width, height, textPosition);
		// PrinterCommands signals an unsupported request with a one-byte array holding -5. That
		// value is returned as the code, and nothing is sent.
		if (bitmap.length == 1 && bitmap[0] == -5)
			return -5;// 打印機不支持
		return writeBytes(bitmap) == bitmap.length ? 0 : -2;// 數據傳輸失敗
	}

	private int printQRCode(int matrixW, String contents) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] msg = PrinterCommands.getQRCodeCommand(matrixW, contents);
		// Same one-byte -5 signal as for barcodes.
		if (msg.length == 1 && msg[0] == -5)
			return -5;// 打印機不支持
		return writeBytes(msg) == msg.length ? 0 : -2;// 數據傳輸失敗
	}

	private int printBitmap(Bitmap b, int algin) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] buff = PrinterCommands.getBitmapCommand(b, algin);
		// Same one-byte -5 signal; a bitmap that cannot be converted is not sent.
		if (buff.length == 1 && buff[0] == -5)
			return -5;// 打印機不支持
		return this.writeBytes(buff) == buff.length ? 0 : -2;// 數據傳輸失敗
	}

	private int printBMP(String bmpFilePath, int align) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] buff = PrinterCommands.getBmpCommand(bmpFilePath, align);
		// Same one-byte -5 signal as for the other image commands.
		if (buff.length == 1 && buff[0] == -5)
			return -5;// 打印機不支持
		return this.writeBytes(buff) == buff.length ? 0 : -2;// 數據傳輸失敗
	}

	private int cutPaper() {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] buff = PrinterCommands.getCutPaperCommand();
		return this.writeBytes(buff) == buff.length ? 0 : -2;// 數據傳輸失敗
	}

	private int cutPaperFeed(int feedPixel) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] buff = PrinterCommands.getFeedCutCommand(feedPixel);
		return this.writeBytes(buff) == buff.length ? 0 : -2;// 數據傳輸失敗
	}

	private int openCashbox(int mSec) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}

		byte[] buff = PrinterCommands.getCashboxCommand(mSec);
		// A short write here returns -1, the same code as a missing port, not -2.
		return writeBytes(buff) == buff.length ? 0 : -1;
	}

	/**
	 * 走纸（行）
	 * 
	 * @param count
	 *            :行数
	 * @return 0-成功 ，-1-港口为空，-2-失败
	 */
	private int lineFeed(int count) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		// A count of 0 returns success without building or queuing any command.
		if (count == 0) {
			return 0;
		}
		byte[] cmd = PrinterCommands.getLineFeedCommand(count);
		return this.writeBytes(cmd) == cmd.length ? 0 : -2;// 數據傳輸失敗
	}

	/**
	 * 走纸（黑标）
	 * 
	 * @return 0-成功 ，-1-港口为空，-2-失败
	 */
	private int markFeed() {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] cmd = PrinterCommands.getMarkFeedCommand();
		return this.writeBytes(cmd) == cmd.length ? 0 : -2;// 數據傳輸失敗
	}

	private int setCharacterSet(String lang) {
		// Only passes lang to PrinterCommands.setCharacterSet. Nothing is written and no port is
		// needed, so it returns 0 even before connect.
		PrinterCommands.setCharacterSet(lang);
		return 0;
	}

	private int setInterCharacterSet(int intlType) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] bytes = PrinterCommands.getInterCharacterSetCommand(intlType);
		// A null result or a first byte of -5 means the type was refused. The command is written
		// with port.write directly, so it goes out at once even inside a transaction.
		if (bytes == null || bytes[0] == -5)
			return -5;// 參數錯誤
		return this.port.write(bytes) == bytes.length ? 0 : -2;// 數據傳輸失敗
	}

	private int setLineSpacing(int factor) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] ESC_number = PrinterCommands.getLineSpacingCommand(factor);
		return this.writeBytes(ESC_number) == ESC_number.length ? 0 : -2;// 數據傳輸失敗
	}

	private int setFontSize(int fontSize) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] b = PrinterCommands.getFontSizeCommand(fontSize);
		return writeBytes(b) == b.length ? 0 : -2;// 數據傳輸失敗
	}

	private int setFontStyle(int fontStyle) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] b = PrinterCommands.getFontStyleCommand(fontStyle);
		return writeBytes(b) == b.length ? 0 : -2;// 數據傳輸失敗
	}

	private int setAlignment(int position) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		byte[] b = PrinterCommands.getAlignmentCommand(position);
		return writeBytes(b) == b.length ? 0 : -2;// 數據傳輸失敗
	}

	private int sendData(byte[] data) {
		// data must be non-null, since data.length is read before the port check.
		return sendDataLimited(data, data.length);
	}

	private int sendDataLimited(byte[] data, int limit) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}

		byte[] buffer = null;
		int size;
		// For example, with a 10-byte array, a limit of 0 or 12 sends all 10 bytes, while a limit
		// of 4 copies and sends the first 4. A negative limit reaches new byte[size] and throws
		// NegativeArraySizeException.
		if (limit == 0) {
			size = data.length;
		} else {
			size = limit;
		}
		if (data.length <= size)
			buffer = data;
		else {
			buffer = new byte[size];
			System.arraycopy(data, 0, buffer, 0, size);
		}
		int count = writeBytes(buffer);
		return count == buffer.length ? 0 : -2;// 數據傳輸失敗
	}

	private void appendTransaction(byte[] bytes) {
		if (bytes == null)
			return;
		// Each call extends the buffer with the new bytes, after those already queued.
		this.transaction = SdkUtils.concat(this.transaction, bytes);
	}

	private int writeBytes(byte[] msg) {
		// Inside a transaction, bytes are only queued and their full length is reported, so
		// callers count queuing as a successful send.
		if (this.inTransaction) {
			appendTransaction(msg);
			return msg.length;
		}
		return this.port.write(msg);
	}

	private int beginTransaction() {
		// A buffer left from an earlier unfinished transaction is logged and discarded.
		if (this.transaction != null) {
			Log.e("CydaLin", "Transaction is not null");
			this.transaction = null;
		}

		this.inTransaction = true;
		return 0;
	}

	private int endTransaction() {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		// Ending without a begin writes nothing and returns -5.
		if (!this.inTransaction)
			return -5;
		// An empty buffer returns -2 and ends the transaction; a short write keeps both the buffer
		// and the transaction mode, so calling end again retries the whole buffer.
		if (this.transaction != null) {
			if (this.port.write(this.transaction) == this.transaction.length) {
				this.transaction = null;
				this.inTransaction = false;
				return 0;
			}
		} else {
			Log.e("CydaLin", "No Transaction to print");
			this.inTransaction = false;
		}
		return -2;// 數據傳輸失敗
	}

	private int readData(byte[] buffer, int size, int ms) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		int count = port.read(buffer, size, ms);
		return count;
	}

	private int powerStatus() {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return -1;
		}
		// The reply is read as four bytes with a one-second timeout; the fifth byte of resp is
		// never filled.
		byte[] msgQuery = { 0x1D, 0x49, 0x62 };
		this.port.clearInput();
		if (this.port.write(msgQuery) == msgQuery.length) {
			byte[] resp = new byte[5];
			if (this.port.read(resp, 4, 1000) == 4) {
				if (resp[0] == 0x11) {
					// 首字節為0x11時，電池擋位取第四字節
					Log.e("CydaLin", String.format("%x,%x,%x,%x", resp[0], resp[1], resp[2], resp[3]));
					// Copying the fourth byte into the third lets the single level check below
					// serve both reply layouts. The input is then cleared again before the next
					// query.
					resp[2] = resp[3];
					this.port.clearInput();
				}

				// Levels 0x30 through 0x34 map to 700 through 704 by their offset, so 0x32 gives
				// 702. Any other byte gives -3.
				if (resp[2] == 0x30) {
					return 700;// 電池擋位0x30
				} else if (resp[2] == 0x31) {
					return 701;// 電池擋位0x31
				} else if (resp[2] == 0x32) {
					return 702;// 電池擋位0x32
				} else if (resp[2] == 0x33) {
					return 703;// 電池擋位0x33
				} else if (resp[2] == 0x34) {
					return 704;// 電池擋位0x34
				} else {
					return -3;
				}
			} else {
				return -3;
			}
		} else {
			return -2;// 數據傳輸失敗
		}
	}

	/**
	 * Tracks 1 to 5 each write a six-byte command and need exactly their fixed reply length within
	 * the timeout. Track 6 writes nothing and accepts any positive read count. Any other track, a
	 * short write or a short read returns null.
	 */
	private byte[] readMsrTrack(int track, int timeout) {
		if (this.port == null) {
			Log.e("CydaLin", "port is null");
			return null;
		}
		if (track == 1) {
			byte[] buff = { 0x1B, 0x4D, 'F', 0x1B, 0x4D, 'I' };
			if (this.port.write(buff) == buff.length) {
				byte[] out = new byte[84];
				if (this.port.read(out, out.length, timeout) == out.length) {
					return out;
				}
			}
		} else if (track == 2) {
			byte[] buff = { 0x1B, 0x4D, 'G', 0x1B, 0x4D, 'I' };
			if (this.port.write(buff) == buff.length) {
				byte[] out = new byte[45];
				if (this.port.read(out, out.length, timeout) == out.length) {
					return out;
				}
			}
		} else if (track == 3) {
			byte[] buff = { 0x1B, 0x4D, 'D', 0x1B, 0x4D, 'I' };
			if (this.port.write(buff) == buff.length) {
				byte[] out = new byte[112];
				if (this.port.read(out, out.length, timeout) == out.length) {
					return out;
				}
			}
		} else if (track == 4) {
			byte[] buff = { 0x1B, 0x4D, 'H', 0x1B, 0x4D, 'I' };
			if (this.port.write(buff) == buff.length) {
				byte[] out = new byte[122];
				if (this.port.read(out, out.length, timeout) == out.length) {
					return out;
				}
			}
		} else if (track == 5) {
			byte[] buff = { 0x1B, 0x4D, 'E', 0x1B, 0x4D, 'I' };
			if (this.port.write(buff) == buff.length) {
				byte[] out = new byte[150];
				if (this.port.read(out, out.length, timeout) == out.length) {
					return out;
				}
			}
		} else if (track == 6) {
			// Any positive count returns the whole 242-byte buffer, so bytes past the count stay
			// zero.
			byte[] out = new byte[242];
			if (this.port.read(out, out.length, timeout) > 0) {
				return out;
			}
		}
		return null;
	}
}
