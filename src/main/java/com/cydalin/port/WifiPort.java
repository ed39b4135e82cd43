/*
 * Connects to a printer over TCP. The constructor stores host and port and relaxes the StrictMode
 * thread policy so socket calls may run on that thread. open connects and keeps both streams;
 * write, read and discardInput pass them to static helpers, and close closes and nulls them.
 * listPorts guesses an address ending in .10 for each local IPv4 subnet, then discoverHosts probes
 * each subnet by UDP broadcast and replaces the guesses with the hosts that answered.
 */
package com.cydalin.port;

import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class WifiPort implements PrinterPort {
	
	private String tag="WIFI";
	private String ip = "";
    /**
     * Overwritten by the constructor.
     */
    private int port = 9100;
    
    private Socket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    
    public WifiPort(String ip_address,int tcp_port){
        // An empty address or zero port is only logged; the object is still built.
        if (ip_address.equals("") || tcp_port == 0) {
			Log.e(tag, "IP is null or Port is 0");
		}
        ip = ip_address;
        port = tcp_port;
        // The relaxed policy applies only to the thread running the constructor, not to other
        // threads that later call open or read.
        if(android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.GINGERBREAD){  // allow network access on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy( policy );
        }
    }
    
    
    @Override
    public boolean requiresPermission() {
    	return false;
    }
    
	@Override
	public String[] listPorts(boolean detail) {
		ArrayList<String> deviceNames=new ArrayList<>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
			    NetworkInterface networkInterface = en.nextElement();
			    for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements();)
			    {
			        InetAddress inetAddress = enAddress.nextElement();
			        // Loopback, link-local and IPv6 addresses give no guess.
			        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress())
			        {
			        	byte[] addrs=inetAddress.getAddress();
			        	deviceNames.add(String.format("%d.%d.%d.10", addrs[0]&0xff,addrs[1]&0xff,addrs[2]&0xff));
			        }
			    }
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
    	discoverHosts(deviceNames,2000);
    	
		// When no host answers, the guessed addresses are what is returned.
		int nCount=deviceNames.size();
		String[] names=new String[nCount];
		deviceNames.toArray(names);
		
		return names;
	}
        
    /**
     * Broadcasts a probe on UDP port 988 to every local subnet and adds the
     * addresses of hosts that answer with "+OK=".
     */
    private void discoverHosts(ArrayList<String> deviceNames,int timeout) {
    	
    	// Entries before nCount are guesses; answering hosts are appended after them.
    	int nCount = deviceNames.size();
		String probe="123456AT+LKSTT";
		try (DatagramSocket findPrinter = new DatagramSocket()) {
			byte[] data= probe.getBytes();
			for (int i = 0; i < nCount; i++) {
				String ip=deviceNames.get(i);
				ip=ip.substring(0, ip.length()-2);
				String ip_broadcast=ip+"255";
				InetAddress hostAddress = InetAddress.getByName(ip_broadcast);// IP地址
				findPrinter.send(new DatagramPacket(data, data.length, hostAddress, 988));
			}
			
			byte[] buf=new byte[128];
			DatagramPacket receivePacket=new DatagramPacket(buf,buf.length);        
			boolean bReceived=false;
			long nCurTime = System.currentTimeMillis();
            long nPreTime = nCurTime;
			// As in read, the 2000 ms window is extended while each receive succeeds; a receive
			// that waits past the 100 ms socket timeout throws a SocketTimeoutException, which is
			// an IOException and clears bReceived.
			while((nCurTime - nPreTime < timeout || bReceived)) {
				try {
					findPrinter.setSoTimeout(100);
					// receive shrinks the packet length to the last datagram, so it is reset to
					// 128 bytes before each call.
					receivePacket.setLength(buf.length);
					findPrinter.receive(receivePacket);
					// Only this datagram's bytes are decoded; a reply that contains "+OK=" counts
					// as a printer, once.
					String recvStr = new String(receivePacket.getData(), 0, receivePacket.getLength());
					int post = recvStr.indexOf("+OK=");
					String host = receivePacket.getAddress().getHostAddress();
					if (post>=0 && !deviceNames.subList(nCount, deviceNames.size()).contains(host)) {
						deviceNames.add(host);
					}
					bReceived=true;
				} catch (IOException e) {
					e.printStackTrace();
					bReceived=false;
				}				
				nCurTime = System.currentTimeMillis();
			}
			
			// Answering hosts are appended after the nCount subnet guesses; when any answered,
			// the guesses are removed from the front of the list.
			if (deviceNames.size()>nCount) {
				// Removing the head nCount times drops exactly the guesses and keeps the answers
				// in arrival order.
				for (int i = 0; i < nCount; i++) {
					deviceNames.remove(0);
				}
			}
            
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    @Override
    public int open() {
    	try {
			InetAddress hostAddress = InetAddress.getByName(ip);//IP地址
			// This constructor connects at once and blocks without a timeout until the connection
			// succeeds or fails.
			this.socket = new Socket(hostAddress, port);
						
			outputStream =socket.getOutputStream(); 
			inputStream =socket.getInputStream(); 
			
			return 0;

		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(tag, String.format("connect to %s:%d failed",ip,port));
		}catch (NetworkOnMainThreadException e2) {
			Log.e(tag, "Error:NewworkOnMainThreadException");
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(tag, "Create Stream failed");
		}
		
    	return -1;
    }
    
    @Override
    public void close() {
    	
		try {
			if (outputStream != null)
			{
				outputStream.close();
			}
			if (inputStream !=null)
			{
				inputStream.close();
			}
			if (socket !=null)
			{
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The fields are nulled even when a close throws, so write then returns -2 and read and
		// discardInput return 0 until open succeeds again.
		outputStream = null;
		inputStream = null;
		socket = null;
    }
    
    
    @Override
    public int write(byte[] buffer){
    	return write(outputStream, buffer);
    }

    /** The write above to any stream; FilePort and BleDevicePort write the same way. */
    static int write(OutputStream outputStream, byte[] buffer){
    	// Returns the full length on success and -2 when there is no stream or the write throws.
    	if (outputStream != null) {
  			try {
			outputStream.write(buffer);
			return buffer.length;
			} catch (IOException e) {
				e.printStackTrace();
				return -2;
			}  			
    	}else {
			return -2;
    	}
    }
    
    @Override
    public int discardInput(){
    	return discardInput(inputStream);
    }

    /** Skips the bytes the stream holds; BleDevicePort drops its input the same way. */
    static int discardInput(InputStream inputStream){
    	int available;
    	long nLen=0;
    	if (inputStream != null) {
			try {
				
				// available is only an estimate; skip drops up to that many bytes and the number
				// actually skipped is returned, or 0 when none are pending or on error.
				available=inputStream.available();
				if (available<=0) {
					return 0;
				}
				nLen=inputStream.skip(available);
				return (int)nLen;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	return 0;
    }
    
	/**
	 * Reads up to nBufferLen bytes; keeps reading past nTimeOut milliseconds as long as data arrives.
	 */
    @Override
    public int read(byte[] readData,int nBufferLen,int nTimeOut)
    {
    	return read(inputStream, readData, nBufferLen, nTimeOut);
    }

    /** The read above over any stream; BleDevicePort reads its socket the same way. */
    static int read(InputStream inputStream, byte[] readData,int nBufferLen,int nTimeOut)
    {
    	if (readData.length < nBufferLen) {
			Log.e("PORT", String.format("the Read buffer is Out of Bound[%d < %d]",readData.length, nBufferLen));
			nBufferLen = readData.length;
		}
    	if (inputStream != null) {
    		int nLen=nBufferLen;
    		int offset=0;
    		int nAvailable=0;
    		
    		long nCurTime = System.currentTimeMillis();
            long nPreTime = nCurTime;
            boolean bFlush = false;
            boolean bSuccess=false;

            try {
            	// Each pass sleeps 20 ms and reads only what available reports, capped at the
            	// space left, so the read does not block; with nBufferLen 10, offset 6 and 8
            	// available, 4 bytes are read.
            	while (offset < nLen  && (nCurTime - nPreTime <= nTimeOut || bSuccess)) {
    				
            		try {
		                Thread.sleep(20);
		            } catch (InterruptedException e) {
		                Thread.currentThread().interrupt();
		                break;
		            }
            		
            		nAvailable =inputStream.available();
            		if (nAvailable>nBufferLen-offset) {
            			nAvailable=nBufferLen-offset;
					}
            		if (nAvailable>0) {
            			offset+=inputStream.read(readData, offset, nAvailable);
            			bSuccess=true;
					}else{
						bSuccess=false;
					}
            		nCurTime = System.currentTimeMillis();
    			}
			} catch (IOException e) {
				// An IOException ends the loop and the bytes read so far are still returned.
				e.printStackTrace();
			}
            		
    		return offset;
    	}
    	return 0;
    }
    
    @Override
    public int checkStatus() {
		
		// Both streams are set only by a successful open.
		if (inputStream != null && outputStream!=null) {
			InetAddress hostAddress;
			try {
				hostAddress = InetAddress.getByName(ip);//IP地址
				// This tests whether the host answers within 500 ms, not whether the open socket
				// still works.
				if (hostAddress.isReachable(500)) {
		            return 0;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		return -1;
	}

	@Override
	public void setOption(int option, String value) {
		// Option 0 drops pending input, as SerialPrinterPort does; TCP has no other options.
		if (option == 0)
			discardInput();
	}
}
