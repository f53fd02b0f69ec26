/*
 * Module entry for system functions: passes every host call unchanged to the callHostFunc of the
 * SystemHandler singleton.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.system.SystemHandler;

public class SYSTEM implements Module {

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        SystemHandler.getInstance().callHostFunc(activity, function, params, callbackID);
    }

}
