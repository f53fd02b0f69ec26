/*
 * Tests the in-app purchase module with the market set to Amazon, whose PurchasingService
 * products, receipts and purchase status each test fills by hand. Before every test that state is
 * reset, the market is switched and the app is started with no Play billing service bound. call
 * waits for one reply, while send fires and the reply is read later.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.zallelix.xcahost.os.OS;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AmazonBillingTest extends AppHarness {

	private static final String SKU = "android.test.purchased";
	private static final String BUY = "{\"productID\":\"" + SKU + "\"}";

	@Before
	public void setUp() {
		PurchasingService.products.clear();
		PurchasingService.receipts.clear();
		// Purchases fail until a test switches the status to SUCCESSFUL.
		PurchasingService.purchaseStatus = PurchaseResponse.RequestStatus.FAILED;
		OS.market = OS.AppMarket.Amazon;
		start(null);
	}

	@Test
	public void theActivityIsDestroyedWithoutTheGoogleHandler() {
		// Builds a second activity through its whole lifecycle; the test passes when destroy does
		// not throw without a Google billing handler.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
	}

	@Test
	public void productsInfoGivesTitlePriceAndDescription() throws Exception {
		PurchasingService.products.put(SKU, new Product(SKU, "Gold", "Shiny", new Price(new BigDecimal("0.99"), "USD")));
		// The price shows as the amount and the currency code joined by a space.
		assertEquals("{\"value\":{\"" + SKU + "\":{\"title\":\"Gold\",\"price\":\"0.99 USD\",\"desc\":\"Shiny\"}}}",
				call("INAPPPURCHASE", "getProductsInfo", "{}"));
	}

	@Test
	public void aPurchaseFailsUnlessTheStoreLetsItThenItIsReported() throws Exception {
		assertEquals("{\"value\":[]}", call("INAPPPURCHASE", "getPurchasedProducts", "{}"));
		assertEquals("{\"error\":\"FAILED\"}", call("INAPPPURCHASE", "buyProduct", BUY));
		// Without productID the reply names the missing id instead of the store's status.
		assertEquals("{\"error\":\"product id missing\"}", call("INAPPPURCHASE", "buyProduct", "{}"));
		PurchasingService.purchaseStatus = PurchaseResponse.RequestStatus.SUCCESSFUL;
		assertEquals("{\"value\":\"" + SKU + "\"}", call("INAPPPURCHASE", "buyProduct", BUY));
		// After a successful purchase the product is listed and purchasedOnce turns true.
		assertEquals("{\"value\":[\"" + SKU + "\"]}", call("INAPPPURCHASE", "getPurchasedProducts", "{}"));
		assertEquals("{\"value\":\"true\"}", call("INAPPPURCHASE", "purchasedOnce", "{}"));
	}

	@Test
	public void whileRestoringBuyingWaitsAndTheRestoreFinishes() throws Exception {
		// All three calls go out before any reply is read, so isRestoring and buyProduct arrive
		// while the restore is still running and buying is refused.
		int restore = send("INAPPPURCHASE", "restorePurchasedProducts", "{}");
		int restoring = send("INAPPPURCHASE", "isRestoring", "{}");
		int buy = send("INAPPPURCHASE", "buyProduct", BUY);
		assertEquals("{\"restoring\":\"true\"}", host.reply(restoring, 1000));
		assertEquals("{\"error\":\"restoring\"}", host.reply(buy, 1000));
		// The restore reply may arrive after the others; reply finds it by id whatever the order.
		assertEquals("{\"value\":\"finish\"}", host.reply(restore, 1000));
		assertEquals("{\"restoring\":\"false\"}", call("INAPPPURCHASE", "isRestoring", "{}"));
	}
}
