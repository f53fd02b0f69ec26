/*
 * Uses a loopback DatagramSocket peer with a 5 s timeout as the remote end for the UDPSOCKET
 * module. The tests cover bind, delivery of incoming datagrams to the page, sending text or bytes,
 * sending without a socket, and close. The socket ID the page gets is the bound local port, so
 * tests pass that port back as socketID.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UdpSocketModuleTest extends AppHarness {

	private DatagramSocket peer;
	private final InetAddress local = InetAddress.getLoopbackAddress();

	@Before
	public void setUp() throws Exception {
		peer = new DatagramSocket(0, local);
		peer.setSoTimeout(5000);
		start(null);
	}

	@After
	public void tearDown() {
		peer.close();
	}

	private int bind(int id) throws Exception {
		// The socketID key may come quoted or not, so a pattern is used instead of a JSON parse.
		Matcher m = Pattern.compile("socketID\"?:\"(\\d+)\"").matcher(host.reply(id, 5000));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** The next datagram the page gets; a socket's sends also reply null to its bind id. */
	private JSONObject message(int id) throws Exception {
		String reply;
		// Skips the null replies that sends on this socket deliver to its bind id.
		while ((reply = host.reply(id, 5000)).equals("null")) {
		}
		return new JSONObject(reply);
	}

	private void toPage(int port, byte[] data) throws Exception {
		peer.send(new DatagramPacket(data, data.length, local, port));
	}

	private byte[] atPeer() throws Exception {
		// Datagrams longer than 100 bytes are cut; copyOf trims to the length received.
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		peer.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	private String sendParams(Object msg, String socketID) {
		return "{\"host\":\"127.0.0.1\",\"port\":\"" + peer.getLocalPort() + "\",\"msg\":" + msg
				+ (socketID == null ? "" : ",\"socketID\":\"" + socketID + "\"") + "}";
	}

	@Test
	public void aBoundSocketPassesTextAndIdMessagesToThePage() throws Exception {
		int id = send("UDPSOCKET", "bind", "{\"port\":\"0\"}");
		int port = bind(id);
		toPage(port, "hello".getBytes("UTF-8"));
		JSONObject msg = message(id);
		assertEquals("hello", msg.getString("msg"));
		assertEquals("127.0.0.1", msg.getString("address"));
		assertEquals(String.valueOf(peer.getLocalPort()), msg.getString("port"));
		toPage(port, new byte[] { 'I', 'D', ':', 1, 2, 3, 4, 5, 6, 7, (byte) 200 });
		// A datagram starting with ID: goes to the page as unsigned byte values: I, D and : become
		// 73, 68 and 58, and byte 200 stays 200 rather than -56.
		assertEquals("[73,68,58,1,2,3,4,5,6,7,200]", message(id).getJSONArray("msg").toString());
	}

	@Test
	public void sendTakesTextAndBytesAndRepliesComeAsHexAfterABinarySend() throws Exception {
		int bindID = send("UDPSOCKET", "bind", "{\"port\":\"0\"}");
		int port = bind(bindID);
		int id = send("UDPSOCKET", "send", sendParams("\"hi\"", String.valueOf(port)));
		assertEquals("hi", new String(atPeer(), "UTF-8"));
		assertEquals(String.valueOf(port), new JSONObject(host.reply(id, 5000)).getString("socketID"));
		// A JSON array is sent as raw bytes, so 255 goes out as byte -1.
		send("UDPSOCKET", "send", sendParams("[1,2,255]", String.valueOf(port)));
		assertArrayEquals(new byte[] { 1, 2, (byte) 255 }, atPeer());
		toPage(port, "abc".getBytes("UTF-8"));
		// After a binary send, incoming data reaches the page as hex, so "abc" becomes 616263.
		assertEquals("616263", message(bindID).getString("msg"));
	}

	@Test
	public void sendWithoutASocketBindsOneAndRepliesIt() throws Exception {
		int id = send("UDPSOCKET", "send", sendParams("\"x\"", null));
		DatagramPacket packet = new DatagramPacket(new byte[10], 10);
		peer.receive(packet);
		// Without a socketID, the module binds a socket itself, and the replied ID equals the
		// datagram's source port.
		assertEquals(packet.getPort(), bind(id));
	}

	@Test
	public void closeReleasesThePort() throws Exception {
		int port = bind(send("UDPSOCKET", "bind", "{\"port\":\"0\"}"));
		send("UDPSOCKET", "close", "{\"socketID\":\"" + port + "\"}");
		// the monitor thread leaves receive() before the port is free
		for (int i = 0; ; i++) {
			try {
				new DatagramSocket(port).close();
				return;
			} catch (BindException e) {
				// Gives up after 101 tries 20 ms apart, about two seconds.
				if (i == 100) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}
}
