/*
 * Module entry for UDP sockets: passes every host call unchanged to the XCUDPSocketHandler
 * singleton created in ModuleHandler.init.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;

public class UDPSOCKET implements Module {

    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        XCUDPSocketHandler.getInstance().callHostFunc(activity, function, params, callbackID);
    }

}
