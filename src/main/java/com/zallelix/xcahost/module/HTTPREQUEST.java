package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;

public class HTTPREQUEST implements Module {

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        // Forwards the call unchanged to the XCHTTPRequestHandler singleton set up in
        // ModuleHandler.init.
        XCHTTPRequestHandler.getInstance().callHostFunc(activity, function, params, callbackID);
    }

}
