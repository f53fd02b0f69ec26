/*
 * Module entry for barcode scanning: passes every host call unchanged to the
 * XCBarcodeScannerHandler singleton, which must first be set up by ModuleHandler.init.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;

public class BARCODESCANNER implements Module {

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        XCBarcodeScannerHandler.getInstance().callHostFunc(activity, function, params, callbackID);
    }

}
