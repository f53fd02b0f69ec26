/*
 * Exposes file operations to a JavaScript side through one shared instance that init creates and
 * getInstance returns, throwing until init has run. callHostFunc finds a handler by name through
 * reflection and passes it the caller's JSON parameter string and callback id. Each handler reads
 * its keys from that JSON and maps paths through getFile, which only accepts paths inside the
 * app's files or cache directory. Results go back through the callback's callJsFunc as a JSON
 * object holding either "data" or "error". unlinkSync, mkdirSync and renameSync never reply, and
 * write replies only when it fails.
 */
package com.zallelix.xcahost.module.file;

import android.app.Activity;
import android.util.Log;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.json.JSONTokener;

public class XCFileHandler implements Module {

	/**
	 * Set once by the first init call and kept for the life of the process.
	 */
	private static XCFileHandler instance;
	/**
	 * Held weakly, so whoever passes the callback to init must keep it reachable for replies to be
	 * sent.
	 */
	private WeakReference<ModuleCallback> callback;
	
	private XCFileHandler(ModuleCallback callback){
		this.callback = new WeakReference<ModuleCallback>(callback);
	}
	
	public static XCFileHandler getInstance() throws IllegalAccessException{
		if(instance == null){
			throw new IllegalAccessException("XCFileHandler did not initialized yet");
		}
		return instance;
	}
	
	/**
	 * Only the first call builds the instance, so a callback passed to any later call is ignored.
	 */
	public static XCFileHandler init(ModuleCallback callback){
		if(instance == null){
			instance = new XCFileHandler(callback);
		}
		return instance;
	}
	
	// Dispatches to the handler method with the given name via reflection.
	@Override
	public void callHostFunc(Activity activity, String function, String param, int callbackId) throws Exception {
		// getDeclaredMethod also sees private methods, but only the six handlers here take
		// (Activity, String, int). An unknown name throws NoSuchMethodException, and exceptions
		// thrown inside a handler reach the caller wrapped in InvocationTargetException.
		Method method = this.getClass().getDeclaredMethod(function, Activity.class, String.class, int.class);
		method.invoke(this, activity, param, callbackId);
	}

	@SuppressWarnings("unused")
	public void unlinkSync(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "unlinkSync");
		// When "file" is missing, nothing happens and no reply is sent; a path outside the allowed
		// dirs makes getFile throw out to the caller.
		String file = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(file != null){
			File f = getFile(activity, file);
			// The boolean from delete is not checked, so a failed delete, such as on a non-empty
			// directory, goes unnoticed.
			if(f.exists()){
				f.delete();
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void mkdirSync(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "mkdirSync");
		String file = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(file != null){
			File f = getFile(activity, file);
			if(!f.exists()){
				// mkdirs also creates any missing parent directories.
				f.mkdirs();
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void renameSync(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "renameSync");
		String file = null, newFile = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(jsonObj.has("newFile")){
			newFile = jsonObj.getString("newFile");
		}
		if(file != null && newFile != null){
			File f = getFile(activity, file);
			File nf = getFile(activity, newFile);
			if(f.exists()){
				// An existing target is deleted first, and when that delete fails the rename is
				// skipped without any reply.
				if(!nf.exists() || nf.delete()){
					if(nf.getParentFile().exists() || nf.getParentFile().mkdirs()){
						f.renameTo(nf);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void write(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "write");
		String file = null;
		String data = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(jsonObj.has("data")){
			data = jsonObj.getString("data");
		}
		if(file != null && data != null){
			File f = getFile(activity, file);
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates an existing file, so data replaces the whole content.
				// A missing parent directory makes this throw, which takes the error branch.
				fos = new FileOutputStream(f);
				fos.write(data.getBytes("UTF-8"));
				fos.flush();
			} catch (Exception e) {
				Log.w("XCAHost", "write file error", e);
				JSONObject retObj = new JSONObject();
				retObj.put("error", "failed to save file");
				callback.get().callJsFunc(callbackId, retObj.toString());
			}finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void read(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "read");
		String file = null;
		String encoding = null;
		String offset = null;
		String bytes = null;
		String line = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(jsonObj.has("encoding")){
			encoding = jsonObj.getString("encoding");
		}
		if(jsonObj.has("offset")){
			offset = jsonObj.getString("offset");
		}
		if(jsonObj.has("bytes")){
			bytes = jsonObj.getString("bytes");
		}
		if(jsonObj.has("line")){
			line = jsonObj.getString("line");
		}
		
		if(file != null){
			File f = getFile(activity, file);
			FileInputStream fis = null;
			RandomAccessFile raf = null;
			try {
				fis = new FileInputStream(f);
				// Both readers are opened whichever mode runs, and the finally block closes both.
				raf = new RandomAccessFile(f, "r");
				if(encoding != null && encoding.equalsIgnoreCase("binary")){
					// Binary reads return at most 1024 bytes as a hex string
					int offsetInt = 0;
					// Offsets or byte counts that are not numbers silently keep these defaults.
					int bytesInt = 1024;
					if(offset != null){
						try{
							offsetInt = Integer.parseInt(offset);
						}catch(NumberFormatException nfe){}
					}
					if(bytes != null){
						try{
							bytesInt = Integer.parseInt(bytes);
						}catch(NumberFormatException nfe){}
					}
					// Example with a 3000-byte file: offset 2500 and bytes 1024 give 3524 > 3000,
					// so bytesInt becomes 500. Offset 100 and bytes 5000 pass the length check and
					// are cut to 1024 below.
					if(offsetInt > f.length()){
						offsetInt = (int) (f.length() - 1);
					}
					if(offsetInt + bytesInt > f.length()){
						bytesInt = (int) (f.length() - offsetInt);
					}
					if(bytesInt > 1024){
						bytesInt = 1024;
					}
					byte[] tmp = new byte[bytesInt];
					raf.seek(offsetInt);
					// read may return fewer bytes than requested, so only count bytes are
					// converted.
					int count = raf.read(tmp, 0, bytesInt);
					String dataStr = Util.toHex(tmp, 0, count);
					JSONObject retObj = new JSONObject();
					retObj.put("data", dataStr);
					callback.get().callJsFunc(callbackId, retObj.toString());
				}else{
					if(line != null){
						int lineInt = 1;
						try{
							lineInt = Integer.parseInt(line);
						}catch(NumberFormatException nfe){}
						String readLine = null;
						BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
						// Line numbers start at 1 and each pass overwrites readLine. For "3",
						// three lines are read and the third is kept.
						for(int i=0;i<lineInt;i++){
							readLine = br.readLine();
						}
						br.close();
						
						JSONObject retObj = new JSONObject();
						if(readLine == null){
							// Line 0 or below, or a line past the end of the file
							retObj.put("error", "failed to read line: line not exist");
						}else{
							// readLine strips the line terminator, so a newline is added back.
							retObj.put("data", readLine + "\n");
						}
						callback.get().callJsFunc(callbackId, retObj.toString());
						
					}else{
						// The buffer is sized from the file length measured at this point, and the
						// loop copies the stream into it in 1024-byte chunks.
						ByteBuffer buffer = ByteBuffer.allocate((int) f.length());
						byte[] tmp = new byte[1024];
						while(true){
							int count = fis.read(tmp);
							if(count == -1){
								break;
							}else{
								buffer.put(tmp, 0, count);
							}
						}
						buffer.flip();
						// array() returns the whole backing array whatever the buffer's position,
						// so all allocated bytes are decoded as UTF-8.
						tmp = buffer.array();
						String dataStr = new String(tmp, "UTF-8");
						JSONObject retObj = new JSONObject();
						retObj.put("data", dataStr);
						callback.get().callJsFunc(callbackId, retObj.toString());
					}
				}
			} catch (Exception e) {
				Log.w("XCAHost", "write file error", e);
				JSONObject retObj = new JSONObject();
				retObj.put("error", "failed to save file");
				callback.get().callJsFunc(callbackId, retObj.toString());
			}finally {
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(raf != null){
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void stat(Activity activity, String param, int callbackId) throws Exception{
		Log.d("XCAHost", "stat");
		String file = null;
		JSONTokener jsonTokener = new JSONTokener(param);
		JSONObject jsonObj = new JSONObject(jsonTokener);
		if(jsonObj.has("file")){
			file = jsonObj.getString("file");
		}
		if(file != null){
			File f = getFile(activity, file);
			// The size is reported in bytes; a missing file gets an error reply instead.
			if(f.exists()){
				long size = f.length();
				JSONObject retObj = new JSONObject();
				JSONObject dataObj = new JSONObject();
				dataObj.put("size", size);
				retObj.put("data", dataObj);
				callback.get().callJsFunc(callbackId, retObj.toString());
			}else{
				Log.w("XCAHost", "get file info: file not exist");
				JSONObject retObj = new JSONObject();
				retObj.put("error", "failed to get file infos: file not exist");
				callback.get().callJsFunc(callbackId, retObj.toString());
			}
		}
	}
	
	// Paths inside the files or cache dir are used as given; all others are resolved against the files dir.
	private File getFile(Activity activity, String filepath){
		boolean isInternalFile = false;
		// An empty path throws StringIndexOutOfBoundsException here.
		if(filepath.charAt(0) == File.separatorChar){
			File filesDir = activity.getFilesDir();
			File cacheDir = activity.getCacheDir();
			// This prefix test runs on the raw string only; the canonical check below is what
			// actually limits the result.
			if(filepath.startsWith(filesDir.getAbsolutePath())){
				isInternalFile = true;
			}else if(filepath.startsWith(cacheDir.getAbsolutePath())){
				isInternalFile = true;
			}else{
				// The leading separator is removed so that the path becomes relative to the files
				// dir, for example "/docs/a.txt" becomes "docs/a.txt".
				filepath = filepath.substring(1);
			}
		}
		File res;
		if(isInternalFile){
			res = new File(filepath);
		}else{
			res = new File(activity.getFilesDir(), filepath);
		}
		
		try {
			// Canonicalizing resolves ".." and symbolic links. A path like "../shared_prefs/x"
			// under the files dir therefore ends up outside both dirs and is rejected. The
			// unresolved File is what gets returned.
			String resolved = res.getCanonicalPath();
			if(isInside(activity.getFilesDir(), resolved) || isInside(activity.getCacheDir(), resolved)){
				return res;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid file path: " + filepath, e);
		}
		throw new IllegalArgumentException("Invalid file path: " + filepath);
	}
	
	private static boolean isInside(File base, String resolved) throws IOException{
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as ".../files2" from counting as inside
		// ".../files", while the base directory itself still matches through equals.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return resolved.equals(basePath) || resolved.startsWith(prefix);
	}
	
}
