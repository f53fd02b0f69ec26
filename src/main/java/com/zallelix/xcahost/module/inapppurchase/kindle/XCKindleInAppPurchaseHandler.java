/*
 * Connects JavaScript-side requests to the Amazon in-app purchasing PurchasingService and sends
 * each result back through ModuleCallback.callJsFunc under the caller's callback ID. callHostFunc
 * dispatches by reflection to a public method named by the caller. Those methods queue callback
 * IDs in per-operation lists or a map and start at most one service request at a time. The
 * PurchasingListener callbacks answer every queued ID and then empty the queue. Purchased SKUs are
 * kept as a JSON array string in the default SharedPreferences under one key. A non-empty restore
 * list means a restore is running, and during it purchases and purchased-product queries are
 * refused.
 */
package com.zallelix.xcahost.module.inapppurchase.kindle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds a single instance: init must run before getInstance, and bind must supply an activity
 * before any call that reads or writes the stored purchases.
 */
public class XCKindleInAppPurchaseHandler implements Module, PurchasingListener {
	
	/**
	 * Set once by init and never replaced; getInstance throws until init has run.
	 */
	private static XCKindleInAppPurchaseHandler instance;
	
	/**
	 * SharedPreferences key whose value is a JSON array string of purchased SKUs.
	 */
	private static final String KEY_PURCHASED_PRODUCTS = "iap_pp";
	
	/**
	 * Callback IDs waiting for a restore to end; a non-empty list is the only "restoring" flag the
	 * class keeps.
	 */
	private List<Integer> restoreCallback;
	/**
	 * Callback IDs waiting for product data; a non-empty list means a request is already
	 * outstanding, so new callers only join the list.
	 */
	private List<Integer> productInfoCallback;
	private List<Integer> purchasedProductsCallback;
	/**
	 * Keyed by the request ID string from PurchasingService.purchase, holding the SKU and the JS
	 * callback ID so onPurchaseResponse can find who asked.
	 */
	private Map<String, Pair<String, Integer>> buyProductCallback;
	
	/**
	 * A weak reference, so the handler does not keep the ModuleCallback alive on its own.
	 */
	private WeakReference<ModuleCallback> callback;
	/**
	 * Used as the Context for SharedPreferences inside listener callbacks, which receive no
	 * activity of their own.
	 */
	private Activity mContext;
	
	private XCKindleInAppPurchaseHandler(ModuleCallback callback) {
		this.callback = new WeakReference<ModuleCallback>(callback);
		this.productInfoCallback = new ArrayList<Integer>(0);
		this.restoreCallback = new ArrayList<Integer>(0);
		this.purchasedProductsCallback = new ArrayList<Integer>(0);
		this.buyProductCallback = new HashMap<String, Pair<String, Integer>>(0);
	}
	
	public static XCKindleInAppPurchaseHandler getInstance() {
		if (instance == null)
			throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
		return instance;
	}
	
	/**
	 * A repeat call ignores its argument and returns the existing instance with its first
	 * callback.
	 */
	public static XCKindleInAppPurchaseHandler init(ModuleCallback callback) {
		if (instance == null)
			instance = new XCKindleInAppPurchaseHandler(callback);
		return instance;
	}
	
	public void bind(Activity activity) {
		// Only the first activity is kept; later binds have no effect.
		if (this.mContext == null)
			this.mContext = activity;
	}
	
	@Override
	public void callHostFunc(Activity activity, String funcName, String param, int callbackID) throws Exception {
		// funcName must exactly match a method declared here taking (Activity, String, int); an
		// unknown name throws NoSuchMethodException, and exceptions from the target reach the
		// caller wrapped in InvocationTargetException.
		Method method = getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class);
		method.invoke(this, activity, param, callbackID);
	}
	
	public void getProductsInfo(Activity activity, String params, int callbackID) throws Exception {
		boolean running = false;
		// running is read before adding the ID, so only the first caller starts a request. For
		// example, IDs 3 and 5 arriving before a response cause one getProductData call, and both
		// IDs get its answer.
		synchronized (productInfoCallback) {
			if (productInfoCallback.size() > 0)
				running = true;
			if (!productInfoCallback.contains(callbackID))
				productInfoCallback.add(callbackID);
		}
		if (!running) {
			// The SKU set is re-read from the asset on every new request.
			ArrayList<String> productIDs = getProductIDs(activity);
			Set<String> productSkus = new HashSet<String>(productIDs);
			PurchasingService.getProductData(productSkus);
		}
	}
	
	public void getPurchasedProducts(Activity activity, String params, int callbackID) throws Exception {
		// During a restore, the caller gets an immediate error and is not queued.
		if (isRestoring()) {
			JSONObject obj = new JSONObject();
			obj.put("error", "restoring");
			this.callback.get().callJsFunc(callbackID, obj.toString());
		} else {
			boolean running = false;
			synchronized (purchasedProductsCallback) {
				if (purchasedProductsCallback.size() > 0)
					running = true;
				if (!purchasedProductsCallback.contains(callbackID))
					purchasedProductsCallback.add(callbackID);
			}
			// Passing false asks only for updates since the last sync, not the full history.
			if (!running)
				PurchasingService.getPurchaseUpdates(false);
		}
	}
	
	public void buyProduct(Activity activity, String params, int callbackID) throws Exception {
		if (isRestoring()) {
			JSONObject obj = new JSONObject();
			obj.put("error", "restoring");
			this.callback.get().callJsFunc(callbackID, obj.toString());
		} else {
			// params must be a JSON object; malformed text throws JSONException back through
			// callHostFunc.
			JSONObject paramsJson = new JSONObject(params);
			if (paramsJson.has("productID")) {
				String sku = paramsJson.getString("productID");
				// The returned request ID becomes the map key that onPurchaseResponse looks up.
				String requestId = PurchasingService.purchase(sku).toString();
				synchronized (buyProductCallback) {
					Pair<String, Integer> pair = new Pair<String, Integer>(sku, callbackID);
					buyProductCallback.put(requestId, pair);
				}
			} else {
				JSONObject obj = new JSONObject();
				obj.put("error", "product id missing");
				this.callback.get().callJsFunc(callbackID, obj.toString());
			}
		}
	}
	
	public void restorePurchasedProducts(Activity activity, String params, int callbackID) throws Exception {
		// Checked before this ID is added, so only the caller that begins the restore clears the
		// stored list and starts the full fetch.
		boolean running = this.isRestoring();
		synchronized (restoreCallback) {
			if (!restoreCallback.contains(callbackID))
				restoreCallback.add(callbackID);
		}
		if (!running) {
			// Resetting the stored value to "[]" lets the list be rebuilt only from the receipts
			// the restore returns.
			this.clearPurchasedProducts(mContext);
			PurchasingService.getPurchaseUpdates(true);
		}
	}
	
	public void isRestoring(Activity activity, String params, int callbackID) throws Exception {
		// Replies "true" or "false" as a string; while restoring, the same ID is also queued, so
		// it later receives the restore's finish or error message too.
		boolean restoring = this.isRestoring();
		if (restoring) {
			synchronized (restoreCallback) {
				if (!restoreCallback.contains(callbackID))
					restoreCallback.add(callbackID);
			}
		}
		JSONObject obj = new JSONObject();
		obj.put("restoring", String.valueOf(restoring));
		this.callback.get().callJsFunc(callbackID, obj.toString());
	}
	
	public void purchasedOnce(Activity activity, String params, int callbackID) throws Exception {
		// Answers "true" whenever the key exists and parses, even as an empty "[]" left by a
		// restore that found no receipts.
		JSONArray products = this.getPurchasedProducts(mContext);
		JSONObject obj = new JSONObject();
		obj.put("value", (products == null) ? "false" : "true");
		this.callback.get().callJsFunc(callbackID, obj.toString());
	}
	
	// get all product id from ProductIDs.plist
	private ArrayList<String> getProductIDs(Activity activity) {
		ArrayList<String> result = new ArrayList<String>(0);
		InputStream inputStream = null;
		try {
			inputStream = activity.getAssets().open("ProductIDs.plist");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlparser = factory.newPullParser();
			xmlparser.setInput(inputStream, "UTF-8");
			int eventType = xmlparser.getEventType();
			boolean startID = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// The flag is set on a string start tag and cleared on its end tag, so text
					// inside other elements is skipped.
					if (xmlparser.getName().equalsIgnoreCase("string"))
						startID = true;
				} else if (eventType == XmlPullParser.TEXT) {
					if (startID)
						result.add(xmlparser.getText());
				}
				if (eventType == XmlPullParser.END_TAG) {
					if (xmlparser.getName().equalsIgnoreCase("string"))
						startID = false;
				}
				eventType = xmlparser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Private no-argument overload; callHostFunc cannot reach it because its parameters differ.
	 */
	private boolean isRestoring() {
		synchronized (restoreCallback) {
			return (restoreCallback.size() > 0);
		}
	}
	
	private void clearPurchasedProducts(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_PURCHASED_PRODUCTS, "[]");
		editor.commit();
	}
	
	/**
	 * Merges one receipt's SKU into the stored array, leaving existing entries and their order
	 * unchanged and skipping a SKU already present.
	 */
	private void addPurchasedProduct(Context context, Receipt receipt) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> ids = new ArrayList<String>(0);
		try {
			JSONArray jsonArray = this.getPurchasedProducts(context);
			if (jsonArray == null)
				jsonArray = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				String id = jsonArray.getString(i);
				ids.add(id);
			}
			String sku = receipt.getSku();
			if (!ids.contains(sku))
				jsonArray.put(sku);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_PURCHASED_PRODUCTS, jsonArray.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same merge for a batch; the whole batch is written back in one commit.
	 */
	private void addPurchasedProducts(Context context, List<Receipt> receipts) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		List<String> ids = new ArrayList<String>(0);
		try {
			JSONArray jsonArray = this.getPurchasedProducts(context);
			if (jsonArray == null)
				jsonArray = new JSONArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				String id = jsonArray.getString(i);
				ids.add(id);
			}
			for (Receipt receipt : receipts) {
				String sku = receipt.getSku();
				if (!ids.contains(sku))
					jsonArray.put(sku);
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_PURCHASED_PRODUCTS, jsonArray.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the key is absent or its value does not parse, and callers treat null as
	 * an empty array.
	 */
	private JSONArray getPurchasedProducts(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String data = pref.getString(KEY_PURCHASED_PRODUCTS, null);
		JSONArray array = null;
		if (data != null) {
			try {
				array = new JSONArray(data);
			} catch (JSONException e) {
				// stored value is not a valid array; treat it as no purchases
			}
		}
		return array;
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}
	
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		JSONObject obj = new JSONObject();
		try {
			switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					JSONObject value = new JSONObject();
					Map<String, Product> products = response.getProductData();
					for (String key : products.keySet()) {
						Product product = products.get(key);
						Price price = product.getPrice();
						// Builds text such as "0.99 USD" from the price value and currency.
						String priceText = price.getValue().toString() + " " + price.getCurrency();
						JSONObject info = new JSONObject();
						info.put("title", product.getTitle());
						info.put("price", priceText);
						info.put("desc", product.getDescription());
						// The reply has the shape {"value":{sku:{"title","price","desc"}}}.
						value.put(product.getSku(), info);
					}
					obj.put("value", value);
					synchronized (productInfoCallback) {
						for (Integer callbackID : productInfoCallback)
							this.callback.get().callJsFunc(callbackID, obj.toString());
					}
					break;
				case FAILED:
				// Every non-success status produces the same {"error":"FAILED"} reply.
				default:
					obj.put("error", "FAILED");
					synchronized (productInfoCallback) {
						for (Integer callbackID : productInfoCallback)
							this.callback.get().callJsFunc(callbackID, obj.toString());
					}
					break;
			}
		} catch (final JSONException e) {
			synchronized (productInfoCallback) {
				for (Integer callbackID : productInfoCallback)
					this.callback.get().callJsFunc(callbackID, "{\"error\":\"" + e.getMessage() + "\"}");
			}
		}
		// Emptied after replying, so the next getProductsInfo call starts a fresh request.
		synchronized (productInfoCallback) {
			productInfoCallback.clear();
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final String requestId = response.getRequestId().toString();
		String error = null;
		switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// The SKU is stored before the caller is told, so a follow-up purchasedOnce
				// already sees it.
				this.addPurchasedProduct(mContext, response.getReceipt());
				synchronized (buyProductCallback) {
					Pair<String, Integer> pair = buyProductCallback.remove(requestId);
					if (pair != null) {
						try {
							JSONObject info = new JSONObject();
							info.put("value", pair.first);
							this.callback.get().callJsFunc(pair.second, info.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return;
			// An already-owned SKU is appended to the stored list, and the caller gets the same
			// {"value":sku} reply as for a new purchase.
			case ALREADY_PURCHASED:
				JSONArray array = this.getPurchasedProducts(mContext);
				Pair<String, Integer> pair = buyProductCallback.remove(requestId);
				if (pair != null) {
					try {
						if (array == null)
							array = new JSONArray();
						array.put(pair.first);
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = pref.edit();
						editor.putString(KEY_PURCHASED_PRODUCTS, array.toString());
						editor.commit();
						JSONObject info = new JSONObject();
						info.put("value", pair.first);
						this.callback.get().callJsFunc(pair.second, info.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return;
			case INVALID_SKU:
				error = "invalid product id";
				break;
			case FAILED:
			case NOT_SUPPORTED:
			default:
				error = "FAILED";
				break;
		}
		// Error statuses reach here; the pending entry is answered with the error and then removed
		// from the map.
		if (error != null) {
			synchronized (buyProductCallback) {
				Pair<String, Integer> pair = buyProductCallback.get(requestId);
				this.callback.get().callJsFunc(pair.second, "{\"error\":\"" + error + "\"}");
				buyProductCallback.remove(requestId);
			}
		}
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		String error = null;
		switch (response.getRequestStatus()) {
			case SUCCESSFUL:
				// When hasMore is set, the next page is requested with the current restore flag
				// and the method returns without replying, so only the last page triggers the
				// replies below.
				this.addPurchasedProducts(mContext, response.getReceipts());
				if (response.hasMore())
					PurchasingService.getPurchaseUpdates(this.isRestoring());
				else
					break;
				return;
			case FAILED:
				error = "FAILED";
				break;
			case NOT_SUPPORTED:
				error = "NOT SUPPORTED";
				break;
			default:
				break;
		}
		// While restoring, every queued restore ID gets either "finish" or the error, and the
		// restore ends. Otherwise the purchased-products callers get the stored array.
		if ((error == null) && this.isRestoring()) {
			synchronized (restoreCallback) {
				for (Integer callbackID : restoreCallback)
					this.callback.get().callJsFunc(callbackID, "{\"value\":\"finish\"}");
				restoreCallback.clear();
			}
		} else if ((error != null) && this.isRestoring()) {
			synchronized (restoreCallback) {
				for (Integer callbackID : restoreCallback)
					this.callback.get().callJsFunc(callbackID, "{\"error\":\"" + error + "\"}");
				restoreCallback.clear();
			}
		} else {
			// Reports the stored list, not just this response's receipts, so accumulated earlier
			// purchases are included.
			JSONArray array = this.getPurchasedProducts(mContext);
			if (array == null)
				array = new JSONArray();
			JSONObject obj = new JSONObject();
			try {
				obj.put("value", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			synchronized (purchasedProductsCallback) {
				for (Integer callbackID : purchasedProductsCallback)
					this.callback.get().callJsFunc(callbackID, obj.toString());
				purchasedProductsCallback.clear();
			}
		}
	}
	
}
