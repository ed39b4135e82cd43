/*
 * Drives a USB printer through the Android USB host API. selectDevice scans the attached devices
 * against a fixed set of vendor, product and class values: with index -1 it collects names,
 * otherwise it picks the match at that position and asks for permission. open selects the device
 * at deviceIndex, takes interface 0 with endpoint 1 for writing and endpoint 0 for reading, then
 * opens and claims it. write and read then run bulk transfers on that connection until close
 * releases it and clears device, after which both return 0.
 */
package com.cydalin.port;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class UsbPort implements Port {
	
	private String tag="USB";
	
    private UsbManager usbManager = null;
    private UsbDevice device= null;
    private UsbInterface usbInterface= null;
    private UsbEndpoint readEndpoint= null, writeEndpoint= null;
    private UsbDeviceConnection connection = null;
    /**
     * requestPermission only asks; the answer arrives later as a broadcast with this intent's
     * action, and selectDevice returns without waiting for it.
     */
    private PendingIntent permissionIntent = null;
    /**
     * Position among the matching devices, counted in the order getDeviceList yields them.
     */
    private int deviceIndex = 0;
    
    private Context context = null;
    
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    
    /**
     * Filled only by selectDevice(-1) and read by position in getDeviceNames.
     */
    private ArrayList<String> deviceNames=new ArrayList<>();
    
    @SuppressLint("NewApi")
	public UsbPort(Context ctx,int index){
    	// A null context is only logged; selectDevice and open then return -5.
    	if (ctx == null) {
			Log.e(tag, "context is null");
		}
        context = ctx;
        deviceIndex = index;
        
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.google.android.DemoKit.action.USB_PERMISSION"), 0);        
    }
    
    
    @Override
    public boolean isEnabled() {
    	return false;
    }
    
    /**
     * Scans the attached USB devices for supported printers.
     * With index >= 0 the matching printer becomes the current device and its index is returned;
     * with index == -1 the names of all found printers are collected and their count is returned.
     */
    private int selectDevice(int index)
    {
    	int nCount=0;
		if (context == null) {
			return -5;
		}
		try {
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		} catch (Exception e) {
			Log.v(tag, e.getMessage());
			return -1;
		} 

    	// Selecting by index first drops the old device, releasing its interface and closing its
    	// connection; index -1 leaves the current device in place, which checkConnection relies
    	// on.
    	if (index>=0 && device != null) {   		
			if (connection != null) {
				connection.releaseInterface(usbInterface);
				connection.close();
			}
			device = null;
		}
    	
    	deviceNames.clear();
    	HashMap<String,UsbDevice> deviceList=usbManager.getDeviceList();
    	for (UsbDevice dev : deviceList.values()) {
    		Log.v(tag, "Device:"+dev.getVendorId()+","+dev.getProductId()
    				+","+dev.getDeviceId()+","+dev.getDeviceName()+","
    				+dev.getDeviceClass()+","+dev.getDeviceSubclass()+","+dev.getDeviceProtocol());
    		// A device matches only when vendor, product, class, subclass and protocol all equal
    		// one of the listed sets.
    		boolean bFind=false;
			if (dev.getVendorId()==0x1CBE && dev.getProductId()==0x0003 
					&& dev.getDeviceClass()==0xFF && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}else if (dev.getVendorId()==0x0525 && dev.getProductId()==0xA702 
					&& dev.getDeviceClass()==0 && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}else if (dev.getVendorId()==0x0583 && dev.getProductId()==0x5740 
					&& dev.getDeviceClass()==0 && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}else if (dev.getVendorId()==0x0483 && dev.getProductId()==0x5740
					&& dev.getDeviceClass()==0 && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}else if (dev.getVendorId()==0x0583 && dev.getProductId()==0x5740
					&& dev.getDeviceClass()==0 && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}else if (dev.getVendorId()==0x10C4 && dev.getProductId()==0
					&& dev.getDeviceClass()==0 && dev.getDeviceSubclass()==0 && dev.getDeviceProtocol()==0) {
				bFind=true;
			}
			if (bFind) {
				// With three matches and index 1, the first match leaves nCount at 1 and the
				// second is selected, returning 1; with index -1 all three add a name and 3 is
				// returned.
				if (index==nCount) {
					device=dev;
					if (!usbManager.hasPermission(device)) {
						usbManager.requestPermission(device, permissionIntent);
					}
					return nCount;
				}else if (index==-1) {
					// Device id and product id in hex, such as "3ea-3" for device id 0x3ea and
					// product id 3.
					deviceNames.add(String.format("%x-%x", dev.getDeviceId(),dev.getProductId()));
				}				
				nCount++;
			}
		}
    	
    	return nCount;
    }
    
 
	@Override
	public String[] getDeviceNames(boolean prefix) {
		// Error codes and a count of zero both fail the test below, so the caller gets null rather
		// than an empty array.
		int nCount=selectDevice(-1);
		String[] names=null;
		if (nCount>0) {
			names=new String[nCount];
			for (int i = 0; i < nCount; i++) {
				if (prefix) {
					// For example "[3ea-3]USB0"; without the prefix only "USB0".
					names[i]=String.format("[%s]USB%d", deviceNames.get(i),i);
				}else{
					names[i]=String.format("USB%d", i);
				}
				
			}
		}		
		return names;
	}
    
    @Override
    @SuppressLint("NewApi")
	public int open()
    { 	
		if (context == null) {
			return -5;
		}
    
		// A count is returned when no match sits at deviceIndex, so with three matches and
		// deviceIndex 5 this gives 3 and fails here.
		if (selectDevice(deviceIndex)!=deviceIndex) {
			return -1;
		}
		
		// With three matches and deviceIndex 3 the count equals the index although nothing was
		// selected, so device is still null here.
		if (device == null) {
		    return -1;
		}
				
		usbInterface = device.getInterface(0);
		if (usbInterface == null) {
			Log.e(tag, "intf is null");
			return -1;
		}

		writeEndpoint=usbInterface.getEndpoint(1);
		if (writeEndpoint == null) {
			Log.e(tag, "endpoint1 is null");
			return -1;
		}

		readEndpoint=usbInterface.getEndpoint(0);
		if (readEndpoint == null) {
			Log.e(tag, "endpoint0 is null");
			return -1;
		}
    
		connection =usbManager.openDevice(device);
		if (connection == null) {
			Log.e(tag, "connection is null");
			return -1;
		}

		// The true argument asks Android to detach any kernel driver holding the interface.
		if (!connection.claimInterface(usbInterface, true)) {
			Log.e(tag, "claimInterface failed");
			return -1;
		}
		
		return 0;
	}
    
    @Override
    @SuppressLint("NewApi")
	public void close(){        
		// device is cleared only when a connection exists; the interface and endpoint fields keep
		// their values.
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			device = null;
		}
    }
    

    /**
     * Sends the buffer one byte per bulk transfer, preceded by a single zero byte.
     */
    @Override
    @SuppressLint("NewApi")
	public int write(byte[] buffer)
    {
    	if (device != null) {
			if (usbInterface == null) {
				Log.e(tag, "intf is null");
				return -1;
			}
			
			if (writeEndpoint == null) {
				Log.e(tag, "endpoint is null");
				return -1;
			}
			
			if (connection == null) {
				Log.e(tag, "connection is null");
				return -1;
			}
			
   			int written=0;
   			int len=0;
   			// A single zero byte goes out before the data; its transfer result is neither checked
   			// nor counted.
   			byte[] b={0x00};
   			connection.bulkTransfer(writeEndpoint, b, 1, 10*1000);
			// Each byte is its own transfer with a 10 second timeout; a zero result is skipped and
			// the first negative one stops the loop, so three delivered bytes return 3.
			for (int i = 0; i < buffer.length; i++) {
				byte[] buf=new byte[1];
				buf[0]=buffer[i];
				len=connection.bulkTransfer(writeEndpoint,buf , 1, 10*1000);
				if (len>0) {
					written+=len;
				}
				if (len<0) {
					break;
				}
			}
		}else{
   			return 0;
    	}
		return written;
    }
    
    @Override
	public int clearInput(){
		
		return 0;
	}
    
    /**
     * Reads up to nBufferLen bytes; keeps reading past nTimeOut milliseconds as long as data arrives.
     */
    @Override
    public int read(byte[] readData,int nBufferLen,int nTimeOut)
    {  
		if (readData.length < nBufferLen) {
			Log.e(tag, String.format("the Read buffer is Out of Bound[%d < %d]",readData.length, nBufferLen));
			nBufferLen = readData.length;
		}

    	if (device != null) {
			if (usbInterface == null) {
				Log.e(tag, "Read,intf is null");
				return -1;
			}
			
			if (readEndpoint == null) {
				Log.e(tag, "Read,endpoint is null");
				return -1;
			}
			
			if (connection == null) {
				Log.e(tag, "connection is null");
				return -1;
			}
     		
	   		int offset=0;
	   		int nLen=nBufferLen;
	   		// Each transfer asks for the remaining nLen-offset bytes into the start of this
	   		// scratch array, which are then copied to readData at offset.
	   		byte[] buffer=new byte[nLen];
	   		long nCurTime = System.currentTimeMillis();
	        long nPreTime = nCurTime;
	        boolean bFlush = false;
   			int len=0;
   			boolean bSuccess=false;
	        // The loop ends when the buffer is full, or when a pass received nothing after
	        // nTimeOut ms; with nTimeOut 100, each pass takes up to 50 ms plus a 20 ms sleep, and
	        // the deadline is ignored while passes keep returning data.
	        while(offset < nLen  && (nCurTime - nPreTime <= nTimeOut || bSuccess)) {

					len=connection.bulkTransfer(readEndpoint,buffer , nLen-offset, 50);
					
					if (len>0) {
						for (int i = 0; i < len; i++) {
							readData[offset+i]=buffer[i];
						}
						offset+=len;
						bSuccess=true;
					}else{
						bSuccess=false;
					}
					nCurTime = System.currentTimeMillis();
					
		            try {
		                Thread.sleep(20);
		            } catch (InterruptedException e) {
		                // The interrupt flag is restored and the bytes read so far are returned.
		                Thread.currentThread().interrupt();
		                break;
		            }
	   			}
	   		
	   			return offset;
    	}else{
    		return 0;
    	}
    }
    
    @Override
    public int checkConnection() {
		
		// The printer counts as connected only while a device is selected and the scan still finds
		// more than deviceIndex matches, one of them at deviceIndex.
		if (device!=null && selectDevice(-1)>deviceIndex) {
			return 0;
		}
		
		return -1;
	}
}
