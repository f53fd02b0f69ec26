/*
 * Runs HTTP GET, POST and PUT requests and file downloads for the page, each on a pooled
 * background thread, and answers through the shared ModuleCallback. callHostFunc finds the method
 * named by function by reflection; that method hands a Runnable to the executor and returns at
 * once. The Runnable parses the JSON params, opens an HttpURLConnection and replies with a JSON
 * object holding the response text or the saved file's path, or with null on any failure. init
 * must run before getInstance, and the callback given to the first init is the one used for the
 * whole process.
 */
package com.zallelix.xcahost.module.httprequest;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCHTTPRequestHandler implements Module {

	private static final String LOG_TAG = "XCAHost";

	/**
	 * Process-wide single instance, set by the first init; later init calls return it unchanged
	 * and their callback argument is not used.
	 */
	private static XCHTTPRequestHandler instance;
	/**
	 * Held weakly, so this singleton does not keep the callback alive; every reply calls get() on
	 * it, so the callback must stay reachable while requests are running.
	 */
	private WeakReference<ModuleCallback> callback;
	/**
	 * A cached pool makes a new thread whenever none is idle, so concurrent requests do not queue
	 * behind each other.
	 */
	private Executor executor;

	private XCHTTPRequestHandler(ModuleCallback callback) {
		this.callback = new WeakReference<>(callback);
		this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
			// Counts the threads made so far, giving the names http-request-thread#0,
			// http-request-thread#1 and so on.
			private int count;

			@Override
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r, "http-request-thread#" + count);
				count++;
				return th;
			}
		});
	}

	/**
	 * Throws until init has run once; code that may run first must call init instead.
	 */
	public static XCHTTPRequestHandler getInstance() throws IllegalAccessException {
		if (instance == null) {
			throw new IllegalAccessException("XCHTTPRequestHandler did not initialized yet");
		}
		return instance;
	}

	/**
	 * Creates the instance on the first call only; afterwards it just returns it.
	 */
	public static XCHTTPRequestHandler init(ModuleCallback callback) {
		if (instance == null) {
			instance = new XCHTTPRequestHandler(callback);
		}
		return instance;
	}

	// Dispatches to the method named by function, e.g. get, post, put or getFile.
	@Override
	public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
		// getDeclaredMethod matches only a method of this class taking exactly (Activity, String,
		// int); an unknown name throws NoSuchMethodException to the caller, and an exception
		// thrown inside the target arrives wrapped in InvocationTargetException.
		Method method = getClass().getDeclaredMethod(function, Activity.class, String.class, int.class);
		method.invoke(this, activity, params, callbackID);
	}

	/**
	 * Parses the JSON params into a Param: url is required, and getString throws JSONException
	 * without it, while every other key is optional.
	 */
	private Param resolveParam(String params) throws JSONException {
		String user = null;
		String password = null;
		String timeout = null;
		String encoding = null;
		List<Header> headers = null;
		String data = null;
		JSONTokener tokener = new JSONTokener(params);
		JSONObject jsonObject = new JSONObject(tokener);
		String url = jsonObject.getString("url");
		if (jsonObject.has("user")) {
			user = jsonObject.getString("user");
		}
		if (jsonObject.has("password")) {
			password = jsonObject.getString("password");
		}
		if (jsonObject.has("timeout")) {
			timeout = jsonObject.getString("timeout");
		}
		if (jsonObject.has("encoding")) {
			encoding = jsonObject.getString("encoding");
		}
		if (jsonObject.has("headers")) {
			JSONObject h = jsonObject.getJSONObject("headers");
			Iterator<?> itor = h.keys();
			while (itor.hasNext()) {
				String key = (String) itor.next();
				// Content-Length in any letter case is skipped, so the caller never sets the
				// length the request declares.
				if (key.equalsIgnoreCase("content-length")) {
					continue;
				}
				BasicHeader header = new BasicHeader(key, h.getString(key));
				// The list is made only when a header is kept, so headers stays null when there
				// are none, which the request code tests for.
				if (headers == null) {
					headers = new ArrayList<Header>(0);
				}
				headers.add(header);
			}
		}
		if (jsonObject.has("data")) {
			data = jsonObject.getString("data");
		}
		// A missing or non-integer timeout keeps the 10 000 ms default, e.g. "2500" gives 2500 ms
		// while "2.5s" fails to parse and gives 10 000.
		int t = 10 * 1000;
		if (timeout != null) {
			try {
				t = Integer.parseInt(timeout);
			} catch (NumberFormatException e) {
			}
		}
		Param p = new Param();
		p.url = url;
		p.username = user;
		p.password = password;
		p.timeout = t;
		// The same charset encodes the body sent and decodes the response; UTF-8 when the key is
		// absent.
		p.encoding = encoding == null ? "UTF-8" : encoding;
		p.headers = (headers == null ? null : headers.toArray(new Header[headers.size()]));
		p.data = data;
		return p;
	}

	/**
	 * Returns at once; the request runs on the executor and the page hears back later through
	 * callback, with {"data": text} or null.
	 */
	public void get(final Activity activity, final String params, final int callbackID) throws Exception {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				Log.d(LOG_TAG, "get");
				try {
					Param p = resolveParam(params);
					doGet(activity, p, callbackID);
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest get request error", e);
					// Parse errors from resolveParam end here, so the page still gets a null reply
					// for its callbackID.
					callback.get().callJsFunc(callbackID, null);
				}
			}

			// Sends a GET with the Param's timeouts, headers and optional Basic auth, then reads
			// the whole body into memory before replying.
			private void doGet(Activity activity, Param param, int callbackID) throws Exception {
				InputStream in = null;
				try {
					URL link = new URL(param.url);
					HttpURLConnection urlConn = (HttpURLConnection) link.openConnection();
					// With caches off, each call goes to the server instead of reusing a stored
					// response.
					urlConn.setUseCaches(false);
					urlConn.setConnectTimeout(param.timeout);
					// The same value bounds the connect and each single blocking read, not the
					// request as a whole.
					urlConn.setReadTimeout(param.timeout);
					urlConn.setRequestMethod("GET");
					if (param.headers != null) {
						for (Header header : param.headers) {
							urlConn.addRequestProperty(header.getName(), header.getValue());
						}
					}
					// Basic auth is added only when both user and password are given; the pair is
					// encoded as UTF-8 bytes in single-line Base64, e.g. user a and password b
					// give "Basic YTpi".
					if (param.username != null && param.password != null) {
						String strAuth = param.username + ":" + param.password;
						urlConn.addRequestProperty("Authorization",
								"Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));
					}
					int code = urlConn.getResponseCode();
					// Only 200 counts as success for GET; any other code, including other 2xx
					// codes, gets a null reply.
					if (code == 200) {
						in = urlConn.getInputStream();
						byte[] rsp;
						int rspLength = -1;
						// Scans all response headers for Content-Length in any letter case; the
						// status line's entry has a null key, hence the null check before
						// comparing.
						Map<String, List<String>> hds = urlConn.getHeaderFields();
						for (Iterator<Map.Entry<String, List<String>>> iterator = hds.entrySet()
								.iterator(); iterator.hasNext();) {
							Map.Entry<String, List<String>> entry = iterator.next();
							if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length")) {
								List<String> value = entry.getValue();
								if (value != null && value.size() > 0) {
									rspLength = Integer.parseInt(value.get(0));
								}
							}
						}
						// With a known length the body is copied into one buffer allocated at
						// exactly that size.
						if (rspLength != -1) {
							ByteBuffer buffer = ByteBuffer.allocate(rspLength);
							byte[] buf = new byte[1024];
							int l;
							while ((l = in.read(buf)) != -1) {
								// Stops once the declared length has been read, e.g. 2500 bytes
								// arrive as 1024, 1024 and 452, after which rspLength is 0 and the
								// next pass ends the loop.
								if (rspLength == 0) {
									break;
								}
								buffer.put(buf, 0, l);
								rspLength -= l;
							}
							// array() returns the whole backing array, which is the declared
							// length long.
							rsp = buffer.array();
						} else {
							// Without Content-Length, such as a chunked body, each read is copied
							// into its own buffer and they are joined once the total is known.
							List<ByteBuffer> buffers = new ArrayList<>();
							byte[] buf = new byte[1024];
							int l = 0;
							int totalLength = 0;
							while (true) {
								l = in.read(buf);
								if (l == -1) {
									break;
								}
								ByteBuffer b = ByteBuffer.allocate(l);
								b.put(buf, 0, l);
								buffers.add(b);
								totalLength += l;
							}
							ByteBuffer bb = ByteBuffer.allocate(totalLength);
							for (ByteBuffer b : buffers) {
								// flip turns each filled buffer from writing to reading, so put
								// copies its bytes from 0 up to the count read.
								b.flip();
								bb.put(b);
							}
							rsp = bb.array();
						}
						// Decoded with the request's charset; an unknown charset name throws and
						// ends in a null reply.
						String response = new String(rsp, param.encoding);
						JSONObject obj = new JSONObject();
						obj.put("data", response);
						// Wrapping the text in a JSON object means quotes and newlines in it reach
						// the page escaped.
						callback.get().callJsFunc(callbackID, obj.toString());
					} else {
						Log.w(LOG_TAG, "httprequest get request failure " + code);
						callback.get().callJsFunc(callbackID, null);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest get request error", e);
					callback.get().callJsFunc(callbackID, null);
				} finally {
					if (in != null) {
						in.close();
					}
				}
			}
		});
	}

	/**
	 * Same flow as get, but with POST, an optional request body and any 2xx code counted as
	 * success.
	 */
	public void post(final Activity activity, final String params, final int callbackID) throws Exception {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				Log.d(LOG_TAG, "post");
				try {
					Param p = resolveParam(params);
					doPost(activity, p, callbackID);
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest post request error", e);
					callback.get().callJsFunc(callbackID, null);
				}
			}

			private void doPost(Activity activity, Param param, int callbackID) throws Exception {
				InputStream in = null;
				OutputStream os = null;
				try {
					URL link = new URL(param.url);
					HttpURLConnection urlConn = (HttpURLConnection) link.openConnection();
					urlConn.setUseCaches(false);
					urlConn.setConnectTimeout(param.timeout);
					urlConn.setReadTimeout(param.timeout);
					// setDoOutput has to come before getOutputStream, which throws
					// ProtocolException otherwise.
					urlConn.setDoOutput(true);
					urlConn.setRequestMethod("POST");
					if (param.headers != null) {
						for (Header header : param.headers) {
							urlConn.addRequestProperty(header.getName(), header.getValue());
						}
					}
					if (param.username != null && param.password != null) {
						String strAuth = param.username + ":" + param.password;
						urlConn.addRequestProperty("Authorization",
								"Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));
					}
					// The body is written only when data was given; without it the POST goes out
					// with no body.
					if (param.data != null) {
						os = urlConn.getOutputStream();
						os.write(param.data.getBytes(param.encoding));
						os.flush();
					}
					// getResponseCode sends the request and waits for the status, so it must come
					// after the body is written.
					int code = urlConn.getResponseCode();
					// Unlike get, any 2xx code, e.g. 201, counts as success.
					if (code >= 200 && code < 300) {
						in = urlConn.getInputStream();
						byte[] rsp;
						int rspLength = -1;
						Map<String, List<String>> hds = urlConn.getHeaderFields();
						for (Iterator<Map.Entry<String, List<String>>> iterator = hds.entrySet()
								.iterator(); iterator.hasNext();) {
							Map.Entry<String, List<String>> entry = iterator.next();
							if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length")) {
								List<String> value = entry.getValue();
								if (value != null && value.size() > 0) {
									rspLength = Integer.parseInt(value.get(0));
								}
							}
						}
						if (rspLength != -1) {
							ByteBuffer buffer = ByteBuffer.allocate(rspLength);
							byte[] buf = new byte[1024];
							int l;
							while ((l = in.read(buf)) != -1) {
								if (rspLength == 0) {
									break;
								}
								buffer.put(buf, 0, l);
								rspLength -= l;
							}
							rsp = buffer.array();
						} else {
							List<ByteBuffer> buffers = new ArrayList<>();
							byte[] buf = new byte[1024];
							int l = 0;
							int totalLength = 0;
							while (true) {
								l = in.read(buf);
								if (l == -1) {
									break;
								}
								ByteBuffer b = ByteBuffer.allocate(l);
								b.put(buf, 0, l);
								buffers.add(b);
								totalLength += l;
							}
							ByteBuffer bb = ByteBuffer.allocate(totalLength);
							for (ByteBuffer b : buffers) {
								b.flip();
								bb.put(b);
							}
							rsp = bb.array();
						}
						String response = new String(rsp, param.encoding);
						JSONObject obj = new JSONObject();
						obj.put("data", response);
						callback.get().callJsFunc(callbackID, obj.toString());
					} else {
						Log.w(LOG_TAG, "httprequest post request failure " + code);
						callback.get().callJsFunc(callbackID, null);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest post request error", e);
					callback.get().callJsFunc(callbackID, null);
				} finally {
					if (in != null) {
						in.close();
					}
					// The output stream stays open until the reply has been sent and is closed
					// after the input stream.
					if (os != null) {
						os.close();
					}
				}
			}
		});
	}

	/**
	 * Same flow as post, with the method set to PUT.
	 */
	public void put(final Activity activity, final String params, final int callbackID) throws Exception {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				Log.d(LOG_TAG, "put");
				try {
					Param p = resolveParam(params);
					doPut(activity, p, callbackID);
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest post request error", e);
					callback.get().callJsFunc(callbackID, null);
				}
			}

			private void doPut(Activity activity, Param param, int callbackID) throws Exception {
				InputStream in = null;
				OutputStream os = null;
				try {
					URL link = new URL(param.url);
					HttpURLConnection urlConn = (HttpURLConnection) link.openConnection();
					urlConn.setUseCaches(false);
					urlConn.setConnectTimeout(param.timeout);
					urlConn.setReadTimeout(param.timeout);
					urlConn.setDoOutput(true);
					urlConn.setRequestMethod("PUT");
					if (param.headers != null) {
						for (Header header : param.headers) {
							urlConn.addRequestProperty(header.getName(), header.getValue());
						}
					}
					if (param.username != null && param.password != null) {
						String strAuth = param.username + ":" + param.password;
						urlConn.addRequestProperty("Authorization",
								"Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));
					}
					if (param.data != null) {
						os = urlConn.getOutputStream();
						os.write(param.data.getBytes(param.encoding));
						os.flush();
					}
					int code = urlConn.getResponseCode();
					// As in post, any 2xx code counts as success.
					if (code >= 200 && code < 300) {
						in = urlConn.getInputStream();
						byte[] rsp;
						int rspLength = -1;
						Map<String, List<String>> hds = urlConn.getHeaderFields();
						for (Iterator<Map.Entry<String, List<String>>> iterator = hds.entrySet()
								.iterator(); iterator.hasNext();) {
							Map.Entry<String, List<String>> entry = iterator.next();
							if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-length")) {
								List<String> value = entry.getValue();
								if (value != null && value.size() > 0) {
									rspLength = Integer.parseInt(value.get(0));
								}
							}
						}
						if (rspLength != -1) {
							ByteBuffer buffer = ByteBuffer.allocate(rspLength);
							byte[] buf = new byte[1024];
							int l;
							while ((l = in.read(buf)) != -1) {
								if (rspLength == 0) {
									break;
								}
								buffer.put(buf, 0, l);
								rspLength -= l;
							}
							rsp = buffer.array();
						} else {
							List<ByteBuffer> buffers = new ArrayList<>();
							byte[] buf = new byte[1024];
							int l = 0;
							int totalLength = 0;
							while (true) {
								l = in.read(buf);
								if (l == -1) {
									break;
								}
								ByteBuffer b = ByteBuffer.allocate(l);
								b.put(buf, 0, l);
								buffers.add(b);
								totalLength += l;
							}
							ByteBuffer bb = ByteBuffer.allocate(totalLength);
							for (ByteBuffer b : buffers) {
								b.flip();
								bb.put(b);
							}
							rsp = bb.array();
						}
						String response = new String(rsp, param.encoding);
						JSONObject obj = new JSONObject();
						obj.put("data", response);
						callback.get().callJsFunc(callbackID, obj.toString());
					} else {
						Log.w(LOG_TAG, "httprequest post request failure " + code);
						callback.get().callJsFunc(callbackID, null);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "httprequest post request error", e);
					callback.get().callJsFunc(callbackID, null);
				} finally {
					if (in != null) {
						in.close();
					}
					if (os != null) {
						os.close();
					}
				}
			}
		});
	}

	/**
	 * Downloads the url into a new file in the app's cache dir and replies {"file": absolute
	 * path}, or null on failure; nothing in this class deletes a file after a successful reply.
	 */
	public void getFile(final Activity activity, final String params, final int callbackID) throws Exception {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Log.d(LOG_TAG, "getFile");
					String user = null;
					String password = null;
					Header[] headers = null;
					// Parses its own params instead of calling resolveParam: timeout, encoding and
					// data are not read, and a Content-Length header is passed through.
					JSONTokener tokener = new JSONTokener(params);
					JSONObject jsonObject = new JSONObject(tokener);
					String url = jsonObject.getString("url");
					if (jsonObject.has("user")) {
						user = jsonObject.getString("user");
					}
					if (jsonObject.has("password")) {
						password = jsonObject.getString("password");
					}
					if (jsonObject.has("headers")) {
						List<Header> headerList = new ArrayList<Header>(0);
						JSONObject h = jsonObject.getJSONObject("headers");
						Iterator<?> itor = h.keys();
						while (itor.hasNext()) {
							String key = (String) itor.next();
							headerList.add(new BasicHeader(key, h.getString(key)));
						}
						// An empty headers object leaves headers null, as resolveParam does.
						if (headerList.size() > 0) {
							headers = headerList.toArray(new Header[headerList.size()]);
						}
					}
					doGet(activity, url, user, password, headers, callbackID);
				} catch (Exception e) {
					Log.w(LOG_TAG, "httprequest get file request failure", e);
					callback.get().callJsFunc(callbackID, null);
				}
			}

			private void doGet(Activity activity, String url, String user, String password, Header[] headers,
					int callbackID) throws Exception {
				InputStream in = null;
				FileOutputStream fos = null;
				File tempFile = null;
				try {
					URL link = new URL(url);
					HttpURLConnection urlConn = (HttpURLConnection) link.openConnection();
					urlConn.setUseCaches(false);
					// Connect and read timeouts are fixed at 10 s here, whatever the params hold.
					urlConn.setConnectTimeout(10 * 1000);
					urlConn.setReadTimeout(10 * 1000);
					urlConn.setRequestMethod("GET");
					if (headers != null) {
						for (Header header : headers) {
							urlConn.addRequestProperty(header.getName(), header.getValue());
						}
					}
					if (user != null && password != null) {
						String strAuth = user + ":" + password;
						urlConn.addRequestProperty("Authorization",
								"Basic " + Base64.encodeToString(strAuth.getBytes("UTF-8"), false));
					}
					int code = urlConn.getResponseCode();
					// Only 200 writes a file; any other code replies null without creating one.
					if (code == 200) {
						in = urlConn.getInputStream();
						// createTempFile adds random characters and ".tmp" to the
						// millisecond-stamped prefix, so two downloads in the same millisecond
						// still get different names.
						tempFile = File.createTempFile("XCAHost_" + System.currentTimeMillis(), null,
								activity.getCacheDir());
						fos = new FileOutputStream(tempFile);
						byte[] buf = new byte[1024];
						int l = 0;
						// Copies to disk in 1 KB pieces, so a large download never sits in memory
						// as a whole.
						while ((l = in.read(buf)) != -1) {
							fos.write(buf, 0, l);
						}
						fos.flush();
						JSONObject obj = new JSONObject();
						obj.put("file", tempFile.getAbsolutePath());
						callback.get().callJsFunc(callbackID, obj.toString());
					} else {
						Log.w(LOG_TAG, "httprequest get file request failure" + code);
						callback.get().callJsFunc(callbackID, null);
					}
				} catch (Exception e) {
					Log.w(LOG_TAG, "httprequest get file request failure", e);
					// A partly written file is deleted on any failure after it was created.
					if (tempFile != null) {
						tempFile.delete();
					}
					callback.get().callJsFunc(callbackID, null);
				} finally {
					// Close errors are ignored, so they cannot turn a reply already sent into a
					// failure.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}
			}
		});
	}

	/**
	 * Request settings filled only by resolveParam; username, password, headers and data stay null
	 * when absent.
	 */
	private class Param {
		private String url;
		private String username;
		private String password;
		private int timeout;
		private String encoding;
		private Header[] headers;
		private String data;
	}
}
