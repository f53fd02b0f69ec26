/*
 * Singleton that serves the scanner's script calls and turns the scanner activity's result into
 * script callbacks. callHostFunc selects a method by name through reflection. showScanner starts
 * BarcodeScanner for a result and records the waiting callback ID. onActivityResult, which the
 * host activity must pass on, sends one JSON result to every recorded ID and clears the list.
 * While a scan is running, further showScanner calls only add their ID, so several callers share
 * one scan.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XCBarcodeScannerHandler implements Module {

    /**
     * onActivityResult does not compare this code; it acts on whatever result it is given.
     */
    public static final int REQUEST_CODE = 2000;
    public static final String PARAM_AUTOCLOSE="AUTOCLOSE";
    public static final String PARAM_TEXT="TEXT";
    public static final String PARAM_RESULT="RESULT";

    private static XCBarcodeScannerHandler instance;
    /**
     * Held weakly, so this long-lived singleton does not keep the callback object alive.
     */
    private WeakReference<ModuleCallback> callback;
    private List<Integer> callbackIDs = new ArrayList<Integer>(1);
    /**
     * True from starting the scanner until its result arrives; it keeps a second scanner from
     * being launched.
     */
    private boolean activityRunning = false;

    private XCBarcodeScannerHandler(ModuleCallback callback) {
        this.callback = new WeakReference<ModuleCallback>(callback);
    }

    public static XCBarcodeScannerHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Only the first call creates the singleton; callbacks passed later are ignored.
     */
    public static XCBarcodeScannerHandler init(ModuleCallback callback) {
        if (instance == null) {
            instance = new XCBarcodeScannerHandler(callback);
        }
        return instance;
    }

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        // function must name a method of this class taking (Activity, String, int), such as
        // showScanner or supportScanner. Other names throw NoSuchMethodException, and errors
        // inside the method arrive wrapped in InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(function, Activity.class, String.class, int.class);
        method.invoke(this, activity, params, callbackID);
    }

    public void showScanner(Activity activity, String params, int callbackID) throws Exception {
        // Without a camera the caller gets {"error":"no camera"} at once, and no ID is recorded.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            final JSONObject obj = new JSONObject();
            obj.put("error", "no camera");
            callback.get().callJsFunc(callbackID, obj.toString());
            return;
        }
        if (!activityRunning) {
            boolean autoClose = true;
            JSONObject text = null;
            if (params != null) {
                // Bad JSON or a wrongly typed field keeps the defaults for whatever was not yet
                // read. For example, {"autoClose":false} opens the scanner with its OK and Scan
                // buttons.
                try {
                    JSONObject p = new JSONObject(params);
                    if (p.has("autoClose")) {
                        autoClose = p.getBoolean("autoClose");
                    }
                    if (p.has("text")) {
                        text = p.getJSONObject("text");
                    }
                } catch (JSONException e) {
                }
            }
            Intent i = new Intent(activity, BarcodeScanner.class);
            i.putExtra(PARAM_AUTOCLOSE, autoClose);
            if (text != null) {
                i.putExtra(PARAM_TEXT, text.toString());
            }
            activity.startActivityForResult(i, REQUEST_CODE);
            activityRunning = true;
        }
        // An ID is stored only once, so it gets a single answer.
        if (!callbackIDs.contains(callbackID)) {
            callbackIDs.add(callbackID);
        }
    }

    public void supportScanner(Activity activity, String params, int callbackID) throws Exception {
        boolean support = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        final JSONObject obj = new JSONObject();
        obj.put("value", support);
        callback.get().callJsFunc(callbackID, obj.toString());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With null data the flag is still reset, but the recorded IDs stay and are answered by
        // the next scan. A result code other than OK or CANCELED sends {}. Example: RESULT_OK with
        // code 12345 sends {"value":"12345"} to each waiting ID.
        activityRunning = false;
        if (data != null) {
            String code = data.getStringExtra(PARAM_RESULT);
            final JSONObject obj = new JSONObject();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    try {
                        obj.put("value", code);
                    } catch (JSONException e) {
                    }
                    break;

                case Activity.RESULT_CANCELED:
                    try {
                        obj.put("error", "aborted");
                    } catch (JSONException e) {
                    }
                    break;
            }
            for (Integer callbackID : callbackIDs) {
                callback.get().callJsFunc(callbackID, obj.toString());
            }
            callbackIDs.clear();
        }
    }

}
