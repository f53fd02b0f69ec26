/*
 * Creates the host module handler singletons, all sharing one callback. It must run before module
 * calls, since the barcode handler's getInstance throws until its init has run. Only the purchase
 * handler for the current market is created, the same choice INAPPPURCHASE makes on each call.
 */
package com.zallelix.xcahost.module;

import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;
import com.zallelix.xcahost.os.OS;

public class ModuleHandler {

    public static void init(ModuleCallback callback) {
        XCUDPSocketHandler.init(callback);
        XCHTTPRequestHandler.init(callback);
        XCFileHandler.init(callback);
        if (OS.market== OS.AppMarket.Amazon) {
            XCKindleInAppPurchaseHandler.init(callback);
        } else {
            XCInAppPurchaseHandler.init(callback);
        }
        XCBarcodeScannerHandler.init(callback);
    }


}
