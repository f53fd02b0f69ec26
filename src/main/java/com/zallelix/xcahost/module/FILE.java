/*
 * Module entry for file operations: passes every host call unchanged to the XCFileHandler
 * singleton created in ModuleHandler.init.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.file.XCFileHandler;

public class FILE implements Module {

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        XCFileHandler.getInstance().callHostFunc(activity, function, params, callbackID);
    }

}
