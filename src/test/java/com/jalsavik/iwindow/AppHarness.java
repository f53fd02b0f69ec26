/*
 * Base for app tests: start clears every module's static instance and builds a new Host, and call
 * and send give each request a fresh callback id, so replies within a test never mix.
 */
package com.jalsavik.iwindow;

import com.android.vending.billing.IInAppBillingService;
import com.zallelix.xcahost.module.barcodescanner.XCBarcodeScannerHandler;
import com.zallelix.xcahost.module.file.XCFileHandler;
import com.zallelix.xcahost.module.httprequest.XCHTTPRequestHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.module.udpsocket.XCUDPSocketHandler;
import com.zallelix.xcahost.os.OS;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a new process does: the module singletons are per process, Robolectric keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public abstract class AppHarness {

	protected Host host;
	/**
	 * Ids start at 1 for each test instance, so the ids within one test are unique.
	 */
	private int nextID = 1;

	protected Host start(IInAppBillingService.Stub billing) {
		for (Class<?> c : new Class<?>[] { XCUDPSocketHandler.class, XCHTTPRequestHandler.class, XCFileHandler.class,
				XCInAppPurchaseHandler.class, XCKindleInAppPurchaseHandler.class, XCBarcodeScannerHandler.class }) {
			// Clearing instance makes the next init build a module bound to the new activity's
			// callback, since init keeps an existing instance and ignores a later callback.
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		host = new Host(billing);
		return host;
	}

	@After
	public void resetMarket() {
		// OS.market is static, so it is put back after each test to keep it from carrying into the
		// next one.
		OS.market = OS.AppMarket.Google;
	}

	/** Calls the module as the page does and gives the reply, or null when none comes within 5 s. */
	protected String call(String module, String function, String params) throws InterruptedException {
		int id = nextID++;
		host.page.callHostFunc(module, function, params, id);
		return host.reply(id, 5000);
	}

	/** Calls without waiting; the reply is read with host.reply(id, ms). */
	protected int send(String module, String function, String params) {
		int id = nextID++;
		host.page.callHostFunc(module, function, params, id);
		return id;
	}
}
