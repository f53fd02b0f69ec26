/*
 * Routes JavaScript calls to bind, send or close UDP sockets by reflecting on a method name with
 * the (String, int) signature. Open sockets are kept in a map keyed by socketID. init creates the
 * singleton once; later calls return that same instance and ignore their callback. getInstance
 * fails before init. send can reuse a socket by id or bind a new one on the fly, and it always
 * answers with the socketID it used.
 */
package com.zallelix.xcahost.module.udpsocket;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XCUDPSocketHandler implements Module {
	
	private Map<String, XCUDPSocket> mSocketMap;
	private WeakReference<ModuleCallback> callback;
	
	private XCUDPSocketHandler(ModuleCallback callback) {
		this.callback = new WeakReference<ModuleCallback>(callback);
		mSocketMap = new HashMap<String, XCUDPSocket>();
	}
	
	private static XCUDPSocketHandler instance = null;
	
	public static XCUDPSocketHandler getInstance() throws IllegalAccessException {
		if(instance == null) {
			throw new IllegalAccessException("XCUDPSocketHandler did not initialized yet");
		}
		return instance;
	}
	
	public static XCUDPSocketHandler init(ModuleCallback callback) {
		if(instance == null) {
			instance = new XCUDPSocketHandler(callback);
		}
		return instance;
	}
	
	
	@Override
	public void callHostFunc(final Activity activity, String function, String parameters, int callbackID) throws Exception {
		// Only (String, int) methods match, so the private four-argument bind cannot be reached by
		// name. The activity is not passed on.
		final Method method = this.getClass().getDeclaredMethod(function, String.class, int.class);
		method.invoke(this, parameters, callbackID);
		
	}
	
	public void bind(String parameters, int callbackID) throws Exception {
		Log.d("XCAHost", "bind");
		String type, port, socketID;
		type = null;
		socketID = null;
		JSONTokener parser = new JSONTokener(parameters);
		JSONObject jsonObject = new JSONObject(parser);
		// port is required, and getString throws JSONException if it is missing.
		port = jsonObject.getString("port");
		if (jsonObject.has("type")) {
			type = jsonObject.getString("type");
		}
		
		if (jsonObject.has("socketID")) {
			socketID = jsonObject.getString("socketID");
		}
		bind(type, port, socketID, callbackID);
	}

	/**
	 * A known socketID reuses the stored socket and rebinds it under the new callback id;
	 * XCUDPSocket.bind throws if it is still bound. Otherwise a new socket is created and stored
	 * under the id taken from its bound port, for example "50123". JavaScript must pass that id
	 * later.
	 */
	private XCUDPSocket bind(String type, String port, String socketID, int callbackID) throws IOException {
		XCUDPSocket socket = null;
		if(socketID != null && mSocketMap.containsKey(socketID)) {
			socket = mSocketMap.get(socketID);
			socket.setCallbackID(callbackID);
			socket.bind();
		} else {
			socket = new XCUDPSocket(port, callbackID, this.callback.get());
			socket.bind();
			mSocketMap.put(socket.getSocketID(), socket);
		}
		return socket;
	}


	public void send(String parameters, int callbackID) throws Exception {
		Log.d("XCAHost", "send");
		String host, port;
		String msg = null;
		byte[] msgBytes = null;
		String type = null;
		String socketID = null;
		JSONTokener parser = new JSONTokener(parameters);
		JSONObject jsonObject = new JSONObject(parser);
		host = jsonObject.getString("host");
		port = jsonObject.getString("port");
		try {
			JSONArray jsonArray;
			int i;
			// msg may be a JSON array of numbers sent as raw bytes. Each number is cast to byte,
			// so 255 and -1 both give 0xFF. If msg is not an array, getJSONArray throws and msg is
			// read as a string instead.
			jsonArray = jsonObject.getJSONArray("msg");
			msgBytes = new byte[jsonArray.length()];
			for (i = 0; i < jsonArray.length(); i++) {
				msgBytes[i] = (byte) jsonArray.getInt(i);
			}
		} catch (JSONException e) {
			msg = jsonObject.getString("msg");
		}
		if (jsonObject.has("type")) {
			type = jsonObject.getString("type");
		}
		if (jsonObject.has("socketID")) {
			socketID = jsonObject.getString("socketID");
		}
		XCUDPSocket socket = null;
		// With a socketID, only an existing map entry is used; an unknown id fails instead of
		// creating a socket.
		if (socketID != null) {
			socket = mSocketMap.get(socketID);
			if (socket == null) {
				throw new IOException("udp socket " + socketID + " is unknown or already closed");
			}
			if (msg != null) {
				socket.send(host, port, msg);
			} else if (msgBytes != null) {
				socket.send(host, port, msgBytes);
			}
		} else {
			// Without a socketID, a new socket is bound on a system-chosen port and added to the
			// map. Each such send therefore opens another socket, and the returned id lets
			// JavaScript reuse it.
			socket = bind(type, null, null, callbackID);
			if (msg != null) {
				socket.send(host, port, msg);
			} else if (msgBytes != null) {
				socket.send(host, port, msgBytes);
			}
			socketID = socket.getSocketID();
		}
		JSONObject obj = new JSONObject();
		obj.put("socketID", socketID);
		// The caller gets this callback with the socketID in addition to the null result already
		// sent by XCUDPSocket.send.
		callback.get().callJsFunc(callbackID, obj.toString());
		
	}
	
	
	
	public void close(String parameters, int callbackID) throws Exception {
		Log.d("XCAHost", "close");
		String socketID = null;
		JSONTokener parser = new JSONTokener(parameters);
		JSONObject jsonObject = new JSONObject(parser);
		if (jsonObject.has("socketID")) {
			socketID = jsonObject.getString("socketID");
		}
		if (socketID != null) {
			XCUDPSocket socket = mSocketMap.get(socketID);
			// An unknown or already closed socket is ignored.
			if (socket != null) {
				socket.close();
				// After the entry is removed, a later send with this id fails and a bind with it
				// creates a new socket.
				mSocketMap.remove(socketID);
			}
		}
		
		
	}
	
}
