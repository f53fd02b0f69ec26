/*
 * Bridges script calls to the Google Play in-app billing service and sends each reply back as a
 * JSON string through the module callback. The flow is: init creates the single instance, then
 * bind connects to the billing service and stores the public key. After that, callHostFunc looks
 * up one of the public handlers by name and calls it through reflection. A purchase spans two
 * calls: buyProduct records a pending request code and launches the billing intent, and
 * handleOnActivityResult later matches that code, checks the payload and signature, and answers
 * the stored callback ID.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Pair;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;
import com.zallelix.xcahost.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XCInAppPurchaseHandler implements Module {

	/**
	 * Held weakly so this singleton does not keep the callback alive; every reply path calls get()
	 * on it at the moment it answers.
	 */
	private WeakReference<ModuleCallback> 		callback;
	private Activity							mContext;
	private IInAppBillingService 				mService;
	private ServiceConnection 					mServiceConn;
	/**
	 * Maps an activity request code to the developer payload and callback ID of a purchase still
	 * waiting for its result; buyProduct and handleOnActivityResult both lock on it.
	 */
	private SparseArray<Pair<String, Integer>>	pendingRequests;
	/**
	 * Request codes run from MIN_REQUEST_CODE to MAX_REQUEST_CODE, so results from this module can
	 * be told apart from other activity results.
	 */
	private AtomicInteger	nextRequestCode = new AtomicInteger(MIN_REQUEST_CODE);
	public static int MIN_REQUEST_CODE = 1000;
	public static int MAX_REQUEST_CODE = 1999;
	

	private static XCInAppPurchaseHandler 	instance;
	private static String					encodedPubKey;

	private XCInAppPurchaseHandler(ModuleCallback callback) {
		this.callback = new WeakReference<ModuleCallback>(callback);
		pendingRequests = new SparseArray<Pair<String, Integer>>(0);
	}

	public static XCInAppPurchaseHandler getInstance() {
		if (instance == null) {
			throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
		}
		return instance;
	}
	
	/**
	 * Only the first call creates the instance, so a callback passed later is ignored; getInstance
	 * throws until this has run.
	 */
	public static XCInAppPurchaseHandler init(ModuleCallback callback) {
		if (instance == null) {
			instance = new XCInAppPurchaseHandler(callback);
		}
		return instance;
	}

	public void bind(Activity activity, String pubKey) {
		// Only the first call stores the activity and binds. Later calls only replace the public
		// key, and unbind does not clear mContext, so binding again after unbind only updates the
		// key.
		if (mContext == null) {
			mContext = activity;

			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The connection is asynchronous, so mService stays null for a while after
					// bind returns; until then every handler replies with the "not set" error.
					mService = IInAppBillingService.Stub.asInterface(service);
				}
			};

			mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
		}
		encodedPubKey = pubKey;
	}

	public void unbind() {
		if (mContext != null && mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}

	}

	@Override
	public void callHostFunc(Activity activity, String function, String params, final int callbackID) throws Exception {
		// getDeclaredMethod searches only this class's own methods, including non-public ones, and
		// only those taking (Activity, String, int) match. An unknown name throws
		// NoSuchMethodException to the caller, and exceptions thrown by the handler arrive wrapped
		// by invoke.
		Method method = this.getClass().getDeclaredMethod(function, Activity.class, String.class, int.class);
		method.invoke(this, activity, params, callbackID);
	}

	public void getProductsInfo(Activity activity, String params, int callbackID) throws Exception {
		if (isInAppBillingSupported(activity, callbackID)) {
			// The IDs come from the bundled plist, not from params, so the query always covers the
			// full configured list.
			ArrayList<String> productIDs = getProductIDs(activity);
			
			Bundle queryProductInfo = new Bundle();
			queryProductInfo.putStringArrayList("ITEM_ID_LIST", productIDs);
			
			Bundle productInfos = mService.getSkuDetails(3, activity.getPackageName(), "inapp", queryProductInfo);

			JSONObject value = new JSONObject();
			int response = productInfos.getInt("RESPONSE_CODE");
			
			// On a non-zero response, value stays an empty object, so the script still gets
			// {"value":{}} rather than an error.
			if (response == 0) {
				ArrayList<String> responseList = productInfos.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					JSONObject object;
					object = new JSONObject(thisResponse);
					
					String productId = object.getString("productId");
					String price = object.getString("price");
					String title = object.getString("title");
					String description = object.getString("description");
					
					JSONObject info = new JSONObject();
					info.put("title", title);
					info.put("price", price);
					info.put("desc", description);
					// Each product is keyed by its ID, e.g.
					// {"value":{"sku1":{"title":..,"price":..,"desc":..}}}.
					value.put(productId, info);
				}
			}
			
			JSONObject obj = new JSONObject();
			obj.put("value", value);
			this.callback.get().callJsFunc(callbackID, obj.toString());
		}
	}


	public void getPurchasedProducts(Activity activity, String params, int callbackID) throws Exception {
		if (isInAppBillingSupported(activity, callbackID)) {
			JSONArray value = new JSONArray();
			Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
	       
			int response = ownedItems.getInt("RESPONSE_CODE");
	        if (response == 0) {
	        	value = new JSONArray();
		        ArrayList<String> skuInfos =  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		        ArrayList<String> signatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    
		        // An entry is kept only if it has a non-empty signature at the same index that
		        // verifies against the bound key, a purchaseState of 0 and a productId. All other
		        // entries are silently skipped.
		        for (int i = 0; i < skuInfos.size(); i++) {
		        	String info = skuInfos.get(i);
		        	String signature = (signatures != null && i < signatures.size()) ? signatures.get(i) : null;
		        	if (info == null || signature == null || signature.length() == 0 || !verify(info, signature)) {
		        		continue;
		        	}
		        	JSONObject obj = new JSONObject(info);
		        	if (obj.has("purchaseState")) {
		        		int state = obj.getInt("purchaseState");
		        		if (state == 0 && obj.has("productId")) {
		        			String sku = obj.getString("productId");
		        			value.put(sku);
		        		}
		        	}
		        }
	        }
			
			JSONObject obj = new JSONObject();
			obj.put("value", value);
			
			this.callback.get().callJsFunc(callbackID, obj.toString());
		}
	}

	public void buyProduct(Activity activity, String params, int callbackID) throws Exception {
		if (isInAppBillingSupported(activity, callbackID)) {

			JSONObject p = new JSONObject(params);
			if (p.has("productID")) {
				String sku = p.getString("productID");
				// The payload is the MD5 hex of the SKU, so handleOnActivityResult can compare it
				// with the developerPayload inside the returned purchase data.
				String developerPayload = Util.getMD5Hex(sku.getBytes("UTF-8"));
				
				Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku, "inapp", developerPayload);
			    int response = buyIntentBundle.getInt("RESPONSE_CODE");
				
			    if (response == 0) {
				    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					
				    int requestCode = this.getNextRequestCode();
					// The pending entry is stored before the intent starts so the result can
					// always find it. Nothing removes it if startIntentSenderForResult throws.
					synchronized (pendingRequests) {
						Pair<String, Integer> pair = new Pair<String, Integer>(developerPayload, callbackID);
						pendingRequests.append(requestCode, pair);
					}
					
					activity.startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							requestCode, 
							new Intent(), 
							0, 
							0, 
							0);

			    } else {
					/* Consume the static test purchase */
					mService.consumePurchase(3, activity.getPackageName(), "inapp:com.jalsavik.iqontrol:android.test.purchased");
	
			    	// On this path the script receives only a generic "failed" error, not the
			    	// response code. If params has no productID, no reply is sent at all.
			    	JSONObject obj = new JSONObject();
					obj.put("error", "failed");
					this.callback.get().callJsFunc(callbackID, obj.toString());

			    }
			}
		}
	}

	/**
	 * These last three handlers send fixed replies without touching the billing service; note that
	 * "restoring" is the string "false", not a boolean.
	 */
	public void restorePurchasedProducts(Activity activity, String params, int callbackID) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("value", "finish");
		this.callback.get().callJsFunc(callbackID, obj.toString());
	}

	public void isRestoring(Activity activity, String params, int callbackID) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("restoring", "false");
		this.callback.get().callJsFunc(callbackID, obj.toString());
	}

	public void purchasedOnce(Activity activity, String params, int callbackID) throws Exception {
		JSONObject	obj = new JSONObject();
		obj.put("value", "true");
		this.callback.get().callJsFunc(callbackID, obj.toString());
	}

	// Collects the text of every <string> element in the bundled plist.
	private ArrayList<String> getProductIDs(Activity activity) {
		ArrayList<String> result = new ArrayList<String>(0);

		InputStream in = null;

		try {
			in = activity.getAssets().open("ProductIDs.plist");

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlparser = factory.newPullParser();
			xmlparser.setInput(in, "UTF-8");

			int 	eventType = xmlparser.getEventType();
			boolean startID = false;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name = xmlparser.getName();
					if (name.equalsIgnoreCase("string")) {
						startID = true;
					}
					break;
				case XmlPullParser.TEXT:
					if (startID)
						result.add(xmlparser.getText());
					break;
				case XmlPullParser.END_TAG:
					name = xmlparser.getName();
					if (name.equalsIgnoreCase("string")) {
						startID = false;
					}
					break;
				}
				eventType = xmlparser.next();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
	
    /**
     * Lets the activity decide whether an onActivityResult call belongs to this module before
     * passing it to handleOnActivityResult.
     */
    public boolean hasPendingRequestCode(int requestCode)
    {
    	return (pendingRequests.get(requestCode) != null);
    }
    
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data)
    {
    	String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
    	String dataSignature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;
    	int callbackID = -1;
    	String developerPayload = null;
    	
    	// The entry is removed as it is read, so a second result with the same code finds no
    	// callback and sends nothing.
    	synchronized (pendingRequests) {
    		Pair<String, Integer> pair = pendingRequests.get(requestCode);
    		if (pair != null) {
    			developerPayload = pair.first;
    			callbackID = pair.second.intValue();
    			pendingRequests.remove(requestCode);
    		}
    	}
    	try {
	    	// A reply is sent only when a callback ID was found. A verified purchase returns the
	    	// SKU as "value"; a bad or missing signature returns its own error. A cancelled
	    	// result, missing data or a payload mismatch falls through to "failed".
	    	if (resultCode == Activity.RESULT_OK && purchaseData != null) {
	    		JSONObject 	jo = new JSONObject(purchaseData);
	    		// A missing productId or developerPayload throws JSONException, which the catch
	    		// below swallows, so no reply reaches the script.
	    		String 		sku = jo.getString("productId");
	    		String 		devPayload = jo.getString("developerPayload");
	    		if (developerPayload != null && devPayload != null && developerPayload.equals(devPayload)) {
    				if (dataSignature != null && dataSignature.length() > 0) {
    					if (verify(purchaseData, dataSignature)) {
    			    		if (callbackID != -1) {
    			    			JSONObject message = new JSONObject();
    			    			message.put("value", sku);
    							this.callback.get().callJsFunc(callbackID, message.toString());
    			    		}
    						return;
    					} else {
    			    		if (callbackID != -1) {
    			    			JSONObject message = new JSONObject();
    			    			message.put("error", "signature verify failed");
    							this.callback.get().callJsFunc(callbackID, message.toString());
    			    		}
    						return;
    					}
    				} else {
    					if (callbackID != -1) {
    						JSONObject message = new JSONObject();
    						message.put("error", "no signature");
    						this.callback.get().callJsFunc(callbackID, message.toString());
    					}
    					return;
    				}
	    		}
	    	}
	    	if (callbackID != -1) {
				JSONObject message = new JSONObject();
				message.put("error", "failed");
				this.callback.get().callJsFunc(callbackID, message.toString());
	    	}
    	} catch (JSONException e) {
    	
    	}
    }
	
	private boolean isInAppBillingSupported(Activity activity, int callbackID) throws Exception {
		if (mService == null) {
			JSONObject obj = new JSONObject();
			obj.put("error", "in app purchase service is not set");
			this.callback.get().callJsFunc(callbackID, obj.toString());
			return false;
		}
		
        int response = mService.isBillingSupported(3, activity.getPackageName(), "inapp");
        // Any response other than 3, including other non-zero codes, counts as supported here.
        if (response == 3) {
        	// Billing API of the required version is not avaliable on this device.
        	JSONObject obj = new JSONObject();
    		obj.put("error", "do not support billing api verion 3");
    		this.callback.get().callJsFunc(callbackID, obj.toString());
        	return false;
        }
        return true;
	}
	
    private int getNextRequestCode()
    {
    	// The counter wraps after handing out the maximum. For example, when 1999 is returned, the
    	// counter becomes 2000, which exceeds 1999, so it resets to 1000. The codes therefore
    	// cycle through 1000 to 1999.
    	int nextCode  = nextRequestCode.getAndIncrement();
    	if (nextRequestCode.get() > MAX_REQUEST_CODE) {
    		nextRequestCode.set(MIN_REQUEST_CODE);
    	}
    	return nextCode;
    }
    
    private boolean verify(String data, String signature) {
    	try {
    		// The key is decoded again on every call from the value stored by bind. Any exception,
    		// such as a malformed key or signature, makes the result false.
    		Signature sg = Signature.getInstance("SHA1withRSA");
    		
    		byte[] decodedPubKey = Base64.decode(encodedPubKey);
    		byte[] decodedSignature = Base64.decode(signature);
    		
    		X509EncodedKeySpec prifixKeySpec = new X509EncodedKeySpec(decodedPubKey);
    		
    		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    		PublicKey publicKey =  keyFactory.generatePublic(prifixKeySpec);
    		sg.initVerify(publicKey);
    		// getBytes() uses the platform default charset, so the bytes checked are those of the
    		// purchase JSON string in that encoding.
    		sg.update(data.getBytes());
    		return sg.verify(decodedSignature);
    	} catch (Exception e) {
    		
    	}
    	return false;
    }
}
