/*
 * Wraps one UDP socket, bound on a fixed or system-chosen port, and reports its activity to
 * JavaScript through a weakly held ModuleCallback. bind opens the socket, takes socketID from the
 * local port and starts a daemon thread. That thread blocks in receive and forwards each datagram
 * as JSON with msg, address and port. send transmits text or raw bytes, and its kind also sets how
 * later incoming datagrams are decoded. close stops the loop and closes the socket, which unblocks
 * the pending receive.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.util.Log;

import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XCUDPSocket  {

	private int port;
	
	protected DatagramSocket socket = null;
	private  UdpSocketMonitorRunnable udpSocketMonitor;
	private Thread udpSocketMonitorThread;

	
	private String socketID;
	private WeakReference<ModuleCallback> callback;
	private int callbackID;

	private boolean isBinary;
	
	/**
	 * A null port means 0, which later lets the system choose a free port. A non-numeric string
	 * throws NumberFormatException.
	 */
	public XCUDPSocket(String port, int callbackID, ModuleCallback callback) {
		if(port == null) {
			this.port = 0;
		} else {
			this.port = Integer.valueOf(port);
		}
		
		if (this.port < 0) {
			throw new IllegalArgumentException("port "+port+" is negative or zero");
		}		
		this.callbackID = callbackID;
		if(callback != null) {
			this.callback = new WeakReference<ModuleCallback>(callback);
		}
	}
	
	/**
	 * The monitor thread reports received datagrams under whatever callback id is current, so
	 * changing it redirects later messages.
	 */
	public void setCallbackID(int callbackID) {
		this.callbackID = callbackID;
	}
	
	public String getSocketID() {
		return this.socketID;
	}
	
	public void bind() throws IOException {
		if(socket != null && socket.isBound() == true) {
			throw new IOException("udp socket with port "+port+" is already bounded");
		}
		
		// Tears down any previous socket and monitor before a new one is opened.
		close();
		
		if(port > 0) {
			socket = new DatagramSocket(port);
		} else {
			socket = new DatagramSocket();
		}
		
		// socketID is the actual bound local port, such as "50123" when port 0 let the system
		// choose, so it can differ from port.
		socketID = String.valueOf(socket.getLocalPort());
		socket.setBroadcast(true);
		udpSocketMonitor = new UdpSocketMonitorRunnable();
		udpSocketMonitorThread = new Thread(udpSocketMonitor, "UDP_Monitor@" + socketID);
		udpSocketMonitorThread.setDaemon(true);
		udpSocketMonitorThread.start();
		if(callback != null) {
		Log.d("XCAHost", String.format(Locale.US, "{socketID:\"%s\"}", socketID));
		// The bound id is reported to JavaScript as {socketID:"..."}, with an unquoted key, under
		// the current callback id.
		callback.get().callJsFunc(callbackID, String.format(Locale.US, "{socketID:\"%s\"}", socketID));
		}
	}
	
	public void send(String host, String port, String msg) throws IOException {
		if(socket == null || socket.isClosed()) {
			throw new IOException("udp socket with port "+port+" is already closed");
		}
		byte[] msgBytes = msg.getBytes("UTF-8");
		// The flag is read by the monitor thread. After a String send, incoming datagrams are
		// decoded as UTF-8 text. After a byte send, they are passed on as hex.
		isBinary = false;
		// The host is resolved here, which may involve a DNS lookup, and port must be a decimal
		// string.
		DatagramPacket packet = new DatagramPacket(msgBytes, msgBytes.length, InetAddress.getByName(host), Integer.valueOf(port));
		socket.send(packet);
		if(callback != null) {
			// A null result tells JavaScript the send has completed.
			callback.get().callJsFunc(callbackID, null);
		}
		
	}
	
	
	public void send(String host, String port, byte msg[]) throws IOException {
		if(socket == null || socket.isClosed()) {
			throw new IOException("udp socket with port "+port+" is already closed");
		}
		isBinary = true;
		DatagramPacket packet = new DatagramPacket(msg, msg.length, InetAddress.getByName(host), Integer.valueOf(port));
		socket.send(packet);
		if(callback != null) {
			callback.get().callJsFunc(callbackID, null);
		}
		
	}

	/**
	 * Stops the monitor and closes the socket
	 * @throws IOException 
	 */
	public void close() throws IOException {
		if (socket != null) {
				if(udpSocketMonitor != null) {
					// Clearing running before the socket is closed makes the loop treat the
					// resulting receive exception as a shutdown.
					udpSocketMonitor.stop();
					udpSocketMonitor = null;
				}
				if(udpSocketMonitorThread != null) {
					udpSocketMonitorThread = null;
				}
				if (socket.isClosed()) {
					socket = null;
				} else {
					socket.close();
					socket = null;
				}
			
		}
		
	}


	private class UdpSocketMonitorRunnable implements Runnable  {
		private volatile boolean running = true;

		
		@Override
		public void run() {
			// One 1024-byte buffer is reused for every packet. receive cuts longer datagrams to
			// 1024 bytes, and only packet.getLength() bytes are read.
			byte[] recvBuffer = new byte[1024];
			
			while (running) {
				
				DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
				try {
					String res = null;
					JSONArray gw_bootloader_msg = null;
					socket.receive(packet); //if close this socket, the exception happens.
					if (isBinary) {
						res = Util.toHex(recvBuffer, 0, packet.getLength());
					} else {
						// A text-mode datagram of exactly 11 bytes that begins with "ID:" is sent
						// as a JSON array of unsigned byte values 0-255 instead of a string. For
						// example, 'I' becomes 73.
						if (packet.getLength() == 11
								&& recvBuffer[0] == (byte)'I'
								&& recvBuffer[1] == (byte)'D'
								&& recvBuffer[2] == (byte)':') {
							gw_bootloader_msg = new JSONArray();
							for (int i = 0; i < 11; i++) {
								gw_bootloader_msg.put(recvBuffer[i]&0xFF);
							}
						} else {
							res = new String(recvBuffer, 0, packet.getLength(), "UTF-8");
						}
					}
					
					if (callback != null && (res != null || gw_bootloader_msg != null)) {
						JSONObject obj = new JSONObject();
						if (res != null) {
							obj.put("msg", res);
						} else if (gw_bootloader_msg != null) {
							obj.put("msg", gw_bootloader_msg);
						}
						obj.put("address", packet.getAddress().getHostAddress());
						obj.put("port", String.valueOf(packet.getPort()));
						callback.get().callJsFunc(callbackID, obj.toString());
					}
				} catch (IOException e) {
					// After stop, the exception raised by closing the socket ends the blocked
					// receive, and the loop exits on its next check without logging. Any other
					// receive error is logged and the loop keeps reading.
					if(running) {
					e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		}

		public void stop() {
			running = false;
		}

	}
	
	/**
	 * Matches equals, which compares only the constructor port. Two sockets created with port 0
	 * are equal even though they bind different local ports.
	 */
	public int hashCode() {
		return port + 31;
	}
	
	// reflexive, symmetric, transitive, non-null
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		XCUDPSocket socket = (XCUDPSocket) o;
		if (port != socket.port)
			return false;
		return true;
	}
}
