/*
 * Wraps one printer connection behind int-returning calls. Connect parses a text address into a
 * network, Bluetooth, serial, USB or directory port and stores it in the port field, which the
 * print, status and read calls need. Print and setup calls get their command bytes from
 * CharsetConfig and pass them through SDK_SendData. SDK_SendData either writes to the port or,
 * between begin and end transaction calls, appends to a buffer that is sent in one write at the
 * end. Status, power and track reads write a query and read a short reply straight from the port,
 * outside the transaction buffer. Print calls return 0 on success and a negative code on failure.
 */
package com.cydalin;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.cydalin.common.CharsetConfig;
import com.cydalin.common.RasterImageEncoder;
import com.cydalin.port.BleDevicePort;
import com.cydalin.port.BluetoothPort;
import com.cydalin.port.FilePort;
import com.cydalin.port.PrinterPort;
import com.cydalin.port.SerialPrinterPort;
import com.cydalin.port.UsbPrinterPort;
import com.cydalin.port.WifiPort;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class CydaLin {
    /**
     * Looks up the application context, lists USB ports once through it, and registers usbReceiver
     * for USB attach broadcasts; if no context is found, both the listing and the registration are
     * skipped.
     */
    public CydaLin(){
    	context=findApplicationContext();
    	refreshPortList();
    	if(context!=null)
    	{
	    	 IntentFilter filter=new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	    	 context.registerReceiver(usbReceiver, filter);
	    	 Log.v(TAG, "register");
    	}
    }
    
    @Override
    public void finalize(){
    	if(context!=null)
    	{
    		context.unregisterReceiver(usbReceiver);
    		Log.v(TAG, "unregister");
    	}
    }

    /**
     * Only sets listAllPorts: context stays null, so no USB listing or receiver registration
     * happens, and finalize does nothing for this instance.
     */
    public CydaLin(boolean onlyElitronXX){
    	listAllPorts=onlyElitronXX;
    }

    /**
     * Current connection, replaced by each connect; the print, status and read methods check it
     * for null, while SDK_SendData and SetPortParam require it to be set.
     */
    private PrinterPort port = null;
    /**
     * Passed to each port type's listPorts; set only by the boolean constructor.
     */
    private boolean listAllPorts = false;
    /**
     * While true, SDK_SendData appends to transactionBuffer instead of writing; beginTransaction
     * sets it and a successful or empty endTransaction clears it.
     */
    private boolean  inTransaction= false;
    private byte[] transactionBuffer=null;
    /**
     * When true, connect with a six-group hex address may switch to BluetoothPort; see connect.
     */
    private boolean bBLE=false;
    
    private Context context=null;
    /**
     * Built with this instance; registered and unregistered only when a context was found.
     */
    private UsbReceiver usbReceiver=new UsbReceiver(this);

    // The application context is looked up through hidden framework classes
    private Context findApplicationContext(){ 
    	if(context!=null)return context;
    	try {
	    	 // First lookup: calls ActivityThread.currentApplication() by reflection and returns
	    	 // the base context of the Application it yields; an exception or a non-Application
	    	 // result falls through to the second lookup.
	    	 Class<?> activityThread = Class.forName("android.app.ActivityThread");
	         Method currentApplication = activityThread.getMethod("currentApplication");
	         Object o= currentApplication.invoke(null);
	         if (o instanceof Application app) {
	             return app.getBaseContext();
	         }
	     }
	     catch (Exception e)
	     {
	     	e.printStackTrace();
	     }
    	 try {
    		 	// Second lookup through AppGlobals.getInitialApplication(), handled the same way.
    		 	Class<?> appGlobals = Class.forName("android.app.AppGlobals");
	            Method getInitialApplication = appGlobals.getMethod("getInitialApplication");
	            Object o2= getInitialApplication.invoke(null);
	            if (o2 instanceof Application app2) {
	                return  app2.getBaseContext();
	            }
	        }
	        catch (Exception e2)
	        {
	        	e2.printStackTrace();
	        }
         // Null when both lookups fail; the constructor and refreshPortList then skip everything
         // that needs a context.
         return null;
     }
     /**
      * Lists USB ports and discards the list; without a context it does nothing.
      */
     final void refreshPortList()
     {	
     	if(context!=null)
     	Prn_GetPortList(SDK_PTYPE_USB, context);
     }

    private static final String TAG = "CydaLin";

    public static String SDK_GetVersion() {
        return "3.05";
    }
    
    /**
     * Read only by connect, so it must be set before connect to take effect.
     */
    public void EnableBLE(boolean enable)
    {
		bBLE=enable;
    }

    /**
     * Forwards to the current port; connect must have set a port first, otherwise this throws
     * NullPointerException.
     */
    public void SetPortParam(int option, String value) {
        port.setOption(option, value);
    }

    /**
     * Values for the ptype argument of Prn_GetPortList; any other value makes it return null.
     */
    private static final int SDK_PTYPE_TCP = 0;
    private static final int SDK_PTYPE_BLUETOOTH = 1;
    private static final int SDK_PTYPE_USB = 2;
    private static final int SDK_PTYPE_COM = 3;
    private static final int SDK_PTYPE_FILE = 4;
    
    public String[] Prn_GetPortList(int ptype, Context param) {
        return listPorts(ptype, param);
    }

    /**
     * Builds a port object of the requested type and returns that object's listPorts(listAllPorts)
     * result; the object is neither opened nor kept. USB with a null context, or an unknown ptype,
     * returns null.
     */
    private String[] listPorts(int ptype, Context ctx) {
        PrinterPort p = null;
        switch (ptype) {
            case SDK_PTYPE_TCP:
                p = new WifiPort("192.168.1.10", 9100);
                break;

            case SDK_PTYPE_BLUETOOTH:
                p = new BleDevicePort(ctx, "00:12:6F:33:00:A5");
                break;

            case SDK_PTYPE_USB:
                if (ctx == null) {
                    Log.e(TAG, "Context is null");
                } else
                    p = new UsbPrinterPort(ctx, 0);
                break;

            case SDK_PTYPE_COM:
                p = new SerialPrinterPort("ttyS0", 9600);
                break;

            case SDK_PTYPE_FILE:
                p = new FilePort("");
                break;
        }
        if (p != null) return p.listPorts(listAllPorts);
        else return null;
    }

    public int Prn_Connect(String pi, Context param) {
        return connect(pi, param);
    }

    /**
     * The trimmed, upper-cased input is tried in this order: IPv4:port, six hex pairs, serial
     * device:baud, a leading "USB", and otherwise a directory path, which keeps its case. A port
     * still held from an earlier connect is closed first. The result is port.open() or -5. A null
     * pi throws before any check.
     */
    private int connect(String pi, Context ctx) {
        // The old port is closed before any parsing, so on an early -5 return the field still
        // holds that closed object.
        if (port != null) port.close();
        // The trimmed text in its original case is kept for the directory branch, which must not
        // be upper-cased.
        String path = pi.trim();
        pi = pi.toUpperCase().trim();
        Log.i(TAG, "Connect:" + pi);
        // A marker file turns on port option 2 for USB connections
        boolean bWriteToFile=new File("/sdcard/save123.txt").exists();
        if (Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]{1,6}").matcher(pi).matches()) {
            Log.i(TAG, "connect WIFI");
            int ci = pi.indexOf(':', 0);
            if (ci <= 0) {
                Log.e(TAG, "Param Error");
                return SDK_PARAMETER_ERROR;
            }
            String ip = pi.substring(0, ci);
            // A local int named port shadows the field here, so the field is set through
            // this.port.
            int port = Integer.parseInt(pi.substring(ci + 1));
            this.port = new WifiPort(ip, port);
        } else if (Pattern.compile("[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}:[0-9,A-F,a-f]{2}").matcher(pi).matches()) {
        	port = new BleDevicePort(ctx, pi);
        	// A BleDevicePort is always built first; only when EnableBLE(true) was called and it
        	// reports requiresPermission() is it replaced by a BluetoothPort.
        	if(bBLE&&port.requiresPermission())
        	{
        		port = new BluetoothPort(ctx, pi);
        		Log.i(TAG, "connect BLE");
        	}
        	else
        	{
        		Log.i(TAG, "connect Bluetooth");
        	}
        } else if (Pattern.compile("((TTYACM)|(TTYS)|(TTYUSB)|(TTYSWK)|(TTYMT)|(S3C2410_SERIAL)|(LP))[0-9]:((2400)|(4800)|(9600)|(19200)|(38400)|(57600)|(115200))").matcher(pi).matches()) {
            Log.i(TAG, "connect Serial Port");
            int ci = pi.indexOf(':', 0);
            if (ci <= 0) {
                Log.e(TAG, "Param Error");
                return SDK_PARAMETER_ERROR;
            }
            String devname = pi.substring(0, ci);
            // Restores the lower case that toUpperCase removed from device names. TTYSWK is
            // replaced before TTYS; in the other order "TTYSWK0" would become "ttySWK0" and the
            // TTYSWK rule would no longer match. Example: "TTYUSB0:115200" gives device "ttyUSB0"
            // at speed 115200.
            devname = devname.replace("TTYSWK", "ttysWK");
            devname = devname.replace("TTYACM", "ttyACM");
            devname = devname.replace("TTYS", "ttyS");
            devname = devname.replace("TTYUSB", "ttyUSB");
            devname = devname.replace("TTYMT", "ttyMT");
            devname = devname.replace("S3C2410_SERIAL", "s3c2410_serial");
            devname = devname.replace("LP", "lp");
            int deviceSpeed = Integer.parseInt(pi.substring(ci + 1));
            this.port = new SerialPrinterPort(devname, deviceSpeed);
        } else if (pi.lastIndexOf("USB") == 0) {
            Log.i(TAG, "connect USB");
            if (ctx == null) {
                Log.e(TAG, "Context is null");
                return SDK_PARAMETER_ERROR;
            } else {
                String[] list = Pattern.compile(":").split(pi);
                // A device number and at most three numbers after it, else a parameter error
                if (!pi.matches("USB[0-9]+(:[0-9]+){0,3}")) {
                    Log.e(TAG, "Param Error");
                    return SDK_PARAMETER_ERROR;
                }
                // Numbers are parsed as decimal; e.g. "USB1:1234:5678" splits into three parts and
                // builds UsbPrinterPort(ctx, 1, 1234, 5678). A number too large for int makes
                // parseInt throw NumberFormatException, which is not caught here.
                int device = Integer.parseInt(list[0].replace("USB", ""));
                if (list.length == 1) {
                    // One part selects the device alone; two to four parts add the values passed
                    // to the constructor with that many arguments.
                    port = new UsbPrinterPort(ctx, device);
                } else if (list.length == 2) {
                    int vid = Integer.parseInt(list[1]);
                    port = new UsbPrinterPort(ctx, device, vid);
                } else if (list.length == 3) {
                    int vid = Integer.parseInt(list[1]);
                    int pid = Integer.parseInt(list[2]);
                    port = new UsbPrinterPort(ctx, device, vid, pid);
                } else if (list.length == 4) {
                    int vid = Integer.parseInt(list[1]);
                    int pid = Integer.parseInt(list[2]);
                    int cid = Integer.parseInt(list[3]);
                    port = new UsbPrinterPort(ctx, device, vid, pid, cid);
                }
                // Only the USB branch reads the marker-file flag.
                if(bWriteToFile)
                	port.setOption(2, "true");
            }
        } else {
        	// Any input no earlier rule matched is taken as a directory, as it was given. Output goes
        	// to CydaLin.dat inside it, and a failure to create that file returns -5.
        	pi=path;
            Log.i(TAG, String.format("Write to file:%s%sCydaLin.dat",pi,File.separator));
            File f=new File(pi,"CydaLin.dat");
            if(!f.exists())
            {
            	// canWrite is false for a file that does not exist, so this command runs whenever
            	// CydaLin.dat is absent.
            	if(!f.canWrite())
                	RasterImageEncoder.runCmd(String.format("chmod 777 %s\nexit\n", shellQuote(pi)));
            	try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, "Param Error");
					return SDK_PARAMETER_ERROR;
				}
            }
            this.port = new FilePort(pi);
        }
        return port.open();
    }

    /**
     * Wraps s in single quotes for the shell and turns each embedded quote into '\'' so it stays
     * literal; e.g. a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    public int Prn_Disconnect(){
    	return disconnectPort();
    }
    
    /**
     * Always returns 0, even with no port; the field keeps the closed port object.
     */
    private int disconnectPort(){
        if (port != null) port.close();
        return 0;
    }
    
    public int Prn_PrinterInit(){
    	return initPrinter();
    }
    
    /**
     * Same shape as the other print and setup methods: -1 without a port, then the CharsetConfig
     * command goes through SDK_SendData, giving 0 if the whole command was taken and -2 otherwise.
     * Inside a transaction SDK_SendData reports the full length, so these return 0 there.
     */
    private int initPrinter()  {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] cmd =CharsetConfig.initCommand();
        if(SDK_SendData(cmd)==cmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
    
	/**
	 * Returned by Prn_Status when the port's own status check reports -1.
	 */
	private static final int SDK_PSTATUS_TIMEOUT = -4;

    public int Prn_Status(){
    	return queryStatus();
    }
    
    private int queryStatus()
    {
     	if (port != null) {
     		 // A port-level check runs first; only its -1 result is acted on.
     		 if(port.checkStatus()==-1)
     			 return SDK_PSTATUS_TIMEOUT;
			 // Stale input is dropped so that the byte read next answers this query.
			 port.discardInput();
             // Written with port.write directly, so the query is sent at once even during a
             // transaction.
             byte[] pstatus = {0x10, 0x04, 0x04};
             if(port.write(pstatus) == pstatus.length) {
             	byte[] recv = new byte[2];
                 // Waits for one reply byte, passing 1000 as the timeout. 0x72 gives -2, the same
                 // value as SDK_WRITE_ERROR; any other byte gives 0. A short write or read falls
                 // through to -3.
                 if (port.read(recv, 1, 1000) == 1) {
                     if (recv[0] == 0x72) return -2;
                     return SDK_SUCCEED;
                 } else {
                     Log.e(TAG, "Read error");
                 }
             } else {
                 Log.e(TAG, "Write error");
             }
         } else {
             Log.e(TAG, "Port is null");
         }
         return SDK_NOTCONNECT;
    }

    /**
     * Return codes shared by the public methods; -4 is defined above.
     */
    private static final int SDK_SUCCEED = 0;
    private static final int SDK_ERROR = -1;
    private static final int SDK_WRITE_ERROR = -2;
    private static final int SDK_NOTCONNECT = -3;
    private static final int SDK_PARAMETER_ERROR = -5;

    public int Prn_PrintText(String content, int font, int width, int height){
    	return printText(content, font, width,height);
    }
    
    private int printText(String content, int font, int width, int height)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        
        byte[] text = CharsetConfig.textCommand(content,font, width, height);
        if(SDK_SendData(text)==text.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
    
    public int Prn_PrintEscText(String content){
    	return printEscText(content);
    }
    
    private int printEscText(String content)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        
        byte[] escCmd = CharsetConfig.escCommand(content);
        if(SDK_SendData(escCmd)==escCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_PrintString(String content){
    	return printString(content);
    }
    
    private int printString(String content)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        
        byte[] text = CharsetConfig.stringCommand(content);
        if(SDK_SendData(text)==text.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_PrintBarcode(String content, int type, int width, int height, int font){
    	return printBarcode(content, type, width, height, font);
    }
    
    private int printBarcode(String content, int type, int width, int height, int font)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] allCmd = CharsetConfig.barcodeCommand(content, type, width,height,font);
        // barcodeCommand signals invalid arguments with a one-byte array holding -5, which becomes
        // the result without anything being sent; the QR, bitmap and BMP methods check the same
        // way.
        if(allCmd.length==1&&allCmd[0]==SDK_PARAMETER_ERROR)
        	return SDK_PARAMETER_ERROR;
        if(SDK_SendData(allCmd)==allCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_PrintQRCode(int module, String data){
    	return printQRCode(module,data);
    }
    
    private int printQRCode(int module, String data)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] allCmd = CharsetConfig.qrCodeCommand(module,data);
        if(allCmd.length==1&&allCmd[0]==SDK_PARAMETER_ERROR)
        	return SDK_PARAMETER_ERROR;
        if(SDK_SendData(allCmd)==allCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_PrintBitmap(Bitmap input, int algorithm){
    	return printBitmap(input,algorithm);
    }
    
    private int printBitmap(Bitmap input,int algorithm)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] allCmd = CharsetConfig.bitmapCommand(input,algorithm);
        if(allCmd.length==1&&allCmd[0]==SDK_PARAMETER_ERROR)
        	return SDK_PARAMETER_ERROR;
        if(SDK_SendData(allCmd)==allCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    /**
     * Identical to Prn_PrintBitmap; both call the same private method.
     */
    public int Prn_PrintBitmap1B2A(Bitmap input, int algorithm){
    	return printBitmap(input,algorithm);
    }

    public int Prn_PrintBMP(String bmp, int algorithm){
    	return printBmp(bmp,algorithm);
    }
    
    private int printBmp(String bmp,int algorithm)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] allCmd = CharsetConfig.bmpCommand(bmp,algorithm);
        if(allCmd.length==1&&allCmd[0]==SDK_PARAMETER_ERROR)
        	return SDK_PARAMETER_ERROR;
        if(SDK_SendData(allCmd)==allCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_CutPaper() {
    	return cutPaper();
	}
    
    private int cutPaper()
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] feedCmd = CharsetConfig.cutCommand();
        if(SDK_SendData(feedCmd)==feedCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int Prn_CutPaper(int feed){
    	return cutPaperFeed(feed);
    }
    
    private int cutPaperFeed(int feed)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
       byte[] feedCmd = CharsetConfig.cutFeedCommand(feed);
       if(SDK_SendData(feedCmd)==feedCmd.length)
       	return SDK_SUCCEED;
       return SDK_WRITE_ERROR;
    }
    
	public int Prn_OpenCashbox() {
		// Uses pin 0.
		return Prn_OpenCashbox(0);
	}
    
	public int Prn_OpenCashbox(int pin){
		return openCashbox(pin);
	}
	
	private int openCashbox(int pin)
	{
		if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] cashboxCmd = CharsetConfig.cashboxCommand(pin);
        if(SDK_SendData(cashboxCmd)==cashboxCmd.length)
        	return SDK_SUCCEED;
        // Unlike the other senders, a short write here returns -1, not -2.
        return SDK_ERROR;
	}
	
    public int Prn_LineFeed(int lines){
    	return lineFeed(lines);
    }
    
    private int lineFeed(int lines)
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        // Zero lines returns 0 without sending anything.
        if (lines == 0) {
            return SDK_SUCCEED;
        }
        byte[] linefeedCmd = CharsetConfig.lineFeedCommand(lines);
        if(SDK_SendData(linefeedCmd)==linefeedCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
    
    public int Prn_MarkFeed(){
    	return markFeed();
    }
    
    private int markFeed()
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] markCmd = CharsetConfig.markFeedCommand();
        if(SDK_SendData(markCmd)==markCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }

    public int SetCharacterSet(String charset){
    	return setCharacterSet(charset);
    }
   
    /**
     * Changes state held by CharsetConfig only; nothing is sent and no port is needed, so it
     * always returns 0.
     */
    private int setCharacterSet(String charset) {
        CharsetConfig.setCharset(charset);
        return SDK_SUCCEED;
    }

    public int Prn_SetInterCharacterSet(int charsetIndex){
    	return setInterCharacterSet(charsetIndex);
    }
    
    private int setInterCharacterSet(int charsetIndex){
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] charsetCmd = CharsetConfig.interCharsetCommand(charsetIndex);
        // A null result or a leading -5 byte is reported as -5 without sending anything.
        if(charsetCmd==null||charsetCmd[0]==SDK_PARAMETER_ERROR)
        	return SDK_PARAMETER_ERROR;
        // Goes to port.write directly, so this command skips an open transaction and is sent at
        // once.
        if(port.write(charsetCmd)==charsetCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_SetLineSpacing(int pitch){
    	return setLineSpacing(pitch);
    }
    
    private int setLineSpacing(int pitch){
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] lineSpaceCmd = CharsetConfig.lineSpacingCommand(pitch);
        if(SDK_SendData(lineSpaceCmd)==lineSpaceCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_SetFontSize(int font){
    	return setFontSize(font);
    }
    
    private int setFontSize(int font){
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] fontSizeCmd = CharsetConfig.fontSizeCommand(font);
        if(SDK_SendData(fontSizeCmd)==fontSizeCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_SetFontStyle(int style){
    	return setFontStyle(style);
    }
    
    private int setFontStyle(int style) {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] fontStyleCmd = CharsetConfig.fontStyleCommand(style);
        if(SDK_SendData(fontStyleCmd)==fontStyleCmd.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_SetAlignment(int alignment){
    	return setAlignment(alignment);
    }
    
    private int setAlignment(int alignment){
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        byte[] align = CharsetConfig.alignmentCommand(alignment);
        if(SDK_SendData(align)==align.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_SendData(byte[] data){
    	return sendData( data);
    }
    
    /**
     * Sends the whole array; a null array throws here.
     */
    private int sendData(byte[] data) {
    	return sendDataLimited(data,data.length);
    }
        
    public int Prn_SendData(byte[] data,int len){
    	return sendDataLimited(data, len);
    }
    
    /**
     * A len of 0, or a len of at least data.length, sends the whole array; a smaller len sends a
     * copy of the first len bytes, e.g. 10 bytes with len 4 sends bytes 0 to 3. A negative len
     * reaches new byte[len] and throws NegativeArraySizeException.
     */
    private int sendDataLimited(byte[] data,int len){
        if(port==null){
        	Log.e(TAG, "port is null");
        	return SDK_ERROR;
        }
        if(len==0)len=data.length;
        byte[] realdata;
        if (data.length <= len) {
        	realdata=data;
        } else {
        	realdata = new byte[len];
            System.arraycopy(data, 0, realdata, 0, len);
        }
        if(SDK_SendData(realdata)==realdata.length)
        	return SDK_SUCCEED;
        return SDK_WRITE_ERROR;
    }
    

    /**
     * A null chunk is ignored; otherwise the chunk is appended after the bytes already buffered.
     */
    private void appendTransaction(byte[] bts){
    	if(bts==null)
    		return;
    	transactionBuffer=RasterImageEncoder.byteArraysToBytes(transactionBuffer, bts);
    }
    
    /**
     * Low-level writer used by the print and setup methods. In a transaction it only buffers and
     * reports data.length as written; outside one it returns port.write's count and needs a
     * connected port.
     */
    public int SDK_SendData(byte[] data){
		if(inTransaction){
			appendTransaction(data);
			return data.length;
		}
        return port.write(data);
    }
    

    public int Prn_BeginTransaction(){
    	return beginTransaction();
    }
    
    /**
     * A buffer left by an earlier unfinished transaction, such as one whose end write fell short,
     * is dropped with an error log. Calling this twice in a row also drops whatever was buffered
     * between the calls. No port is needed.
     */
    private int beginTransaction(){
    	if(transactionBuffer!=null){
    		Log.e(TAG, "Transaction is not null");
    		transactionBuffer=null;
    	}
    	inTransaction=true;
    	return SDK_SUCCEED;
    }
    

    public int Prn_EndTransaction(){
    	return endTransaction();
    }
    
    /**
     * Returns -5 when no transaction was begun. A complete write clears the buffer and leaves
     * transaction mode. An empty buffer returns -2 and also leaves it. A short write returns -2 and
     * stays in transaction mode with the buffer kept, so a later end sends it again.
     */
    private int endTransaction()
    {
        if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        if(!inTransaction)
        	return SDK_PARAMETER_ERROR;
        if(transactionBuffer!=null){
            if(port.write(transactionBuffer)==transactionBuffer.length)	
            {
            	transactionBuffer=null;
            	inTransaction=false;
            	return SDK_SUCCEED;
            }
        }
        else
        {
        	Log.e(TAG, "No Transaction to print");
        	inTransaction=false;
        }
        return SDK_WRITE_ERROR;
    }
   

    public int Prn_ReadData(byte[] buf, int buflen, int time){
    	return readData(buf, buflen,  time);
    }
    
    /**
     * Returns port.read's result unchanged; buflen and time are passed straight through.
     */
    private int readData(byte[] buf, int buflen, int time)
    {
    	if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
        return port.read(buf, buflen,time);  
    }
    

	public int Prn_PowerStatus(){
		return readPowerStatus();
	}
	
	// The reply byte '0'..'4' maps to the power codes 0x2b0..0x2b4
	private int readPowerStatus()
	{
		if (port == null) {
            Log.e(TAG, "port is null");
            return SDK_ERROR;
        }
		byte[] cmd = {0x1d, 0x49, 0x62};
		// Stale input is dropped first, then the query is written and exactly four reply bytes are
		// awaited with a timeout of 1000. If the first byte is 0x11, the fourth byte is used in
		// place of the third and the remaining input is dropped; e.g. a reply of 0x11, x, x, 0x32
		// maps to 0x2b2. A byte outside '0' to '4' or a short read gives -3, and a short write
		// gives -2.
		port.discardInput();
        if(port.write(cmd) == cmd.length) {
            byte[] buf = new byte[5];
            if (port.read(buf, 4, 1000) == 4) {
            	if(buf[0]==0x11){
                	Log.e(TAG, String.format("%x,%x,%x,%x",buf[0],buf[1],buf[2],buf[3]));
                	buf[2]=buf[3];
                	port.discardInput();
                }
            	if(buf[2]==0x30) return 0x2b0;
            	else if(buf[2]==0x31) return 0x2b1;
            	else if(buf[2]==0x32) return 0x2b2;
            	else if(buf[2]==0x33) return 0x2b3;
            	else if(buf[2]==0x34) return 0x2b4;
                return SDK_NOTCONNECT;
            } else {
            	return SDK_NOTCONNECT;
            }
        } else {
        	return SDK_WRITE_ERROR;
        }
	}
	

	public byte[] Prn_GetMsrTrack(int mode, int time){
		return readMsrTrack(mode, time);
	}
	
    /**
     * Modes 1 to 5 each write a six-byte request and need the full fixed-size reply (84, 45, 112,
     * 122 and 150 bytes); any shortfall returns null. Mode 6 writes nothing and returns a 242-byte
     * buffer once at least one byte arrives, with unread bytes left at zero. Any other mode, or no
     * port, returns null.
     */
    private byte[] readMsrTrack(int mode, int time){
        byte[] data = null;
        if (port == null) {
            Log.e(TAG, "port is null");
            return null;
        }
        if (mode == 1) {
        	byte[] msr1 = { 0x1b, 0x4d, 0x46, 0x1b, 0x4d, 0x49 };
            if(port.write(msr1)==msr1.length)	
            {
            	data = new byte[84];
                if (port.read(data, data.length, time) == data.length) {
                	return data;
                }
            }
        } else if (mode == 2) {
        	byte[] msr2 = { 0x1b, 0x4d, 0x47, 0x1b, 0x4d, 0x49 };
            if(port.write(msr2)==msr2.length)	
            {
            	data = new byte[45];
                if (port.read(data, data.length, time) == data.length) {
                	return data;
                }
            }
        } else if (mode == 3) {
        	byte[] msr3 = { 0x1b, 0x4d, 0x44, 0x1b, 0x4d, 0x49 };
            if(port.write(msr3)==msr3.length)	
            {
            	data = new byte[112];
                if (port.read(data, data.length, time) == data.length) {
                	return data;
                }
            }
        } else if (mode == 4) {
        	byte[] msr4 = { 0x1b, 0x4d, 0x48 ,0x1b,0x4d,0x49};
            if(port.write(msr4)==msr4.length)	
            {
            	data = new byte[122];
                if (port.read(data, data.length, time) == data.length) {
                	return data;
                }
            }
        }
        else if (mode == 5)
        {
            byte[] msr5 = { 0x1b, 0x4d, 0x45,0x1b,0x4d,0x49 };
            if(port.write(msr5)==msr5.length)	
            {
            	data = new byte[150];
                if (port.read(data, data.length, time) == data.length) {
                	return data;
                }
            }
        }
        else if (mode == 6)
        {
            data = new byte[242];
            if (port.read(data, data.length, time) > 0) {
            	return data;
            }
        }
        return null;
    }

}
