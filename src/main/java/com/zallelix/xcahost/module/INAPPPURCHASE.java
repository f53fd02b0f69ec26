/*
 * Routes in-app purchase calls from the script side to the handler for the current app market. On
 * the Amazon market it uses the Kindle handler and otherwise the default handler, each fetched as
 * a singleton on every call.
 */
package com.zallelix.xcahost.module;

import android.app.Activity;

import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.os.OS;

public class INAPPPURCHASE implements Module {
    @Override
    public void callHostFunc(Activity activity, String function, String params, int callbackID) throws Exception {
        // This must match the market test in ModuleHandler.init, since only the handler chosen
        // there is initialized.
        if (OS.market== OS.AppMarket.Amazon) {
            XCKindleInAppPurchaseHandler.getInstance().callHostFunc(activity, function, params, callbackID);
        } else {
            XCInAppPurchaseHandler.getInstance().callHostFunc(activity, function, params, callbackID);
        }
    }
}
