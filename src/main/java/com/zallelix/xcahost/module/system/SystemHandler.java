/*
 * Exposes host-side system actions to the web page: callHostFunc finds a method by name with the
 * (Activity, String, int) signature and invokes it with the JSON parameter string. init must run
 * before getInstance. Each action either forwards to the listener, loops an audio file from the
 * assets, or turns screen-on and a partial wake lock on or off.
 */
package com.zallelix.xcahost.module.system;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.WindowManager;

import com.zallelix.xcahost.module.Module;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SystemHandler implements Module {
	
	private static SystemHandler instance = null;
	
	private SystemHandlerListener listener = null;
	
	private SystemHandler(SystemHandlerListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every call builds a new instance and overwrites the previous one, so a MediaPlayer or
	 * WakeLock held by the old instance is no longer reachable through getInstance.
	 */
	public static SystemHandler init(SystemHandlerListener listener) {
		instance = new SystemHandler(listener);
		return instance;
	}
	
	public static SystemHandler getInstance() {
		if(instance == null) {
			throw new NullPointerException("SystemHandler did not initialized");
		}
		return instance;
	}
	
	@Override
	public void callHostFunc(final Activity activity, String function, String parameters, int callbackID) throws Exception {
		// getDeclaredMethod matches only methods declared in this class with exactly this
		// signature. An unknown name throws NoSuchMethodException, and exceptions thrown by the
		// target arrive wrapped in InvocationTargetException.
		final Method method = this.getClass().getDeclaredMethod(function, Activity.class, String.class, int.class);
		method.invoke(this, activity, parameters, callbackID);
		
	}
	
	public void hideStartscreen(Activity activity, String parameters,
			int callbackID) throws Exception {
		if(listener != null) {
			listener.hideStartscreen();
		}
		
	}
	
	/**
	 * One player is reused across play calls. A later call resets it instead of creating another,
	 * so only one track plays at a time.
	 */
	private MediaPlayer mediaPlayer = null;
	
	public void play(Activity activity, String parameters, int callbackID) throws Exception {
		JSONTokener parser = new JSONTokener(parameters);
		JSONObject jsonObject = new JSONObject(parser);
		if (jsonObject.has("music")) {
			Log.d("XCAHost", jsonObject.getString("music"));
			if(mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			} else {
				mediaPlayer.reset();
			}
			
			// The "music" value is a path inside the app assets. The descriptor is closed right
			// after setDataSource, even if that call throws.
			AssetFileDescriptor desc = activity.getAssets().openFd(jsonObject.getString("music"));
			try {
				mediaPlayer.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(), desc.getLength());
			} finally {
				desc.close();
			}
			// prepare is synchronous and blocks the calling thread until the source is ready,
			// which start requires.
			mediaPlayer.prepare();
			mediaPlayer.setVolume(1.0f, 1.0f);
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
		}
	}
	
	public void refreshWebView(Activity activity, String parameters, int callbackID) {
		if(listener != null) {
			listener.refreshWebView();
		}
	}

	private WakeLock wakeLock = null;

	public void setKeepAlive(final Activity activity, String parameters,
			int callbackID) throws Exception {
		Log.d("XCAHost", "setKeepAlive");
		
		
		JSONTokener parser = new JSONTokener(parameters);
		JSONObject jsonObject = new JSONObject(parser);
		final boolean alive;
		if (jsonObject.has("value")) {
			// Boolean.valueOf gives true only for "true", ignoring case, so "1" or "yes" turns
			// keep-alive off. A missing key returns without any change.
			alive = Boolean.valueOf(jsonObject.getString("value"));
		} else {
			return;
		}
		// Window flags must be changed on the UI thread. The wake lock is also created and used
		// only inside this runnable.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (alive) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (wakeLock == null) {
						PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);  
						wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HCAHostWakeLock");
					}
					if (!wakeLock.isHeld()) {
						// This is a timed acquire: the lock releases itself after 3600000 ms (one
						// hour) even if keep-alive is never turned off. A later true call acquires
						// it again once isHeld reports false.
						wakeLock.acquire(3600000);
					}
				} else {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (wakeLock != null) {
						if (wakeLock.isHeld()) {
							wakeLock.release();
							wakeLock = null;
						}
					}
				}
			}
		});
	}
	
	
}
