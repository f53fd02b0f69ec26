/*
 * Runs the JDK's HttpServer on a free loopback port and tests the HTTPREQUEST module's get, post,
 * put and getFile calls against it. The handler stores the last request's method, body,
 * Authorization and X-Test header in seen, and answers "pong" with a status chosen by path. The
 * server thread writes seen, and a test reads it only after its call has returned.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestModuleTest extends AppHarness {

	private HttpServer server;
	private String base;
	private final Map<String, String> seen = new HashMap<String, String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			seen.put("method", exchange.getRequestMethod());
			seen.put("body", new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			seen.put("auth", exchange.getRequestHeaders().getFirst("Authorization"));
			seen.put("x-test", exchange.getRequestHeaders().getFirst("X-Test"));
			byte[] body = "pong".getBytes("UTF-8");
			String path = exchange.getRequestURI().getPath();
			// /missing gives 404, /created 201, /nocontent 204, and any other path 200.
			int status = path.equals("/missing") ? 404 : path.equals("/created") ? 201 : path.equals("/nocontent") ? 204 : 200;
			// /chunked answers without Content-Length, /nocontent without a body
			exchange.sendResponseHeaders(status, status == 204 ? -1 : path.equals("/chunked") ? 0 : body.length);
			// Closing the body stream ends the exchange; a 204 answer writes nothing.
			try (OutputStream out = exchange.getResponseBody()) {
				if (status != 204) {
					out.write(body);
				}
			}
		});
		server.start();
		// Built from the port actually bound, which is only known after binding.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		start(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getSendsHeadersAndBasicAuth() throws Exception {
		String reply = call("HTTPREQUEST", "get",
				"{\"url\":\"" + base + "/ok\",\"headers\":{\"X-Test\":\"1\"},\"user\":\"u\",\"password\":\"p\"}");
		assertEquals("pong", new JSONObject(reply).getString("data"));
		assertEquals("GET", seen.get("method"));
		assertEquals("1", seen.get("x-test"));
		// The Basic scheme applied to user u and password p.
		assertEquals("Basic dTpw", seen.get("auth"));
	}

	@Test
	public void postAndPutSendTheirData() throws Exception {
		assertEquals("pong", new JSONObject(call("HTTPREQUEST", "post",
				"{\"url\":\"" + base + "/ok\",\"data\":\"a=1\",\"timeout\":\"3000\"}")).getString("data"));
		assertEquals("POST", seen.get("method"));
		assertEquals("a=1", seen.get("body"));
		assertEquals("pong", new JSONObject(call("HTTPREQUEST", "put",
				"{\"url\":\"" + base + "/chunked\",\"data\":\"b=2\",\"encoding\":\"ISO-8859-1\"}")).getString("data"));
		assertEquals("PUT", seen.get("method"));
		assertEquals("b=2", seen.get("body"));
	}

	@Test
	public void postAndPutTakeCreatedAndNoContentAsSuccess() throws Exception {
		assertEquals("pong", new JSONObject(call("HTTPREQUEST", "post",
				"{\"url\":\"" + base + "/created\",\"data\":\"a=1\"}")).getString("data"));
		// 201 and 204 both count as success; a 204 gives empty data rather than null.
		assertEquals("", new JSONObject(call("HTTPREQUEST", "put",
				"{\"url\":\"" + base + "/nocontent\",\"data\":\"b=2\"}")).getString("data"));
	}

	@Test
	public void aNonOkAnswerRepliesNull() throws Exception {
		// A 404 answer gives the literal text null, not an error object.
		assertEquals("null", call("HTTPREQUEST", "get", "{\"url\":\"" + base + "/missing\"}"));
	}

	@Test
	public void getFileSavesTheBodyInTheCacheDir() throws Exception {
		File file = new File(new JSONObject(call("HTTPREQUEST", "getFile",
				"{\"url\":\"" + base + "/chunked\",\"headers\":{\"X-Test\":\"2\"}}")).getString("file"));
		// Both sides are compared in canonical form so that different spellings of the cache
		// directory still match.
		assertEquals(host.activity.getCacheDir().getCanonicalFile(), file.getParentFile().getCanonicalFile());
		assertEquals("pong", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals("2", seen.get("x-test"));
	}
}
