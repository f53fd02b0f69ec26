package com.jalsavik.iwindow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStandIn;
import com.zallelix.xcahost.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GoogleBillingTest extends AppHarness {

	/**
	 * Google Play's reserved static test product ID.
	 */
	private static final String SKU = "android.test.purchased";

	private final PlayBillingStandIn play = new PlayBillingStandIn();

	private static String purchase(String payload) {
		// purchaseState 0 plus a payload; only a payload equal to the MD5 hex of the SKU passes
		// the module's check.
		return "{\"productId\":\"" + SKU + "\",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}";
	}

	@Test
	public void withoutABillingServiceThePageIsTold() throws Exception {
		start(null);
		assertEquals("{\"error\":\"in app purchase service is not set\"}", call("INAPPPURCHASE", "getProductsInfo", "{}"));
	}

	@Test
	public void productsInfoListsThePlistsProductsThatPlayKnows() throws Exception {
		play.products.add("{\"productId\":\"" + SKU + "\",\"title\":\"Gold\",\"price\":\"$1\",\"description\":\"Shiny\"}");
		play.products.add("{\"productId\":\"not.in.plist\",\"title\":\"X\",\"price\":\"$2\",\"description\":\"X\"}");
		start(play);
		// Only the SKU known to both Play and the app appears; not.in.plist is dropped.
		assertEquals("{\"value\":{\"" + SKU + "\":{\"title\":\"Gold\",\"price\":\"$1\",\"desc\":\"Shiny\"}}}",
				call("INAPPPURCHASE", "getProductsInfo", "{}"));
	}

	@Test
	public void purchasesWithoutAValidSignatureAreLeftOut() throws Exception {
		play.purchaseData.add(purchase("a"));
		// An empty signature and a signature that does not verify both drop their purchase, which
		// leaves an empty list.
		play.signatures.add("");
		play.purchaseData.add(purchase("b"));
		play.signatures.add("c2lnbmF0dXJl");
		start(play);
		assertEquals("{\"value\":[]}", call("INAPPPURCHASE", "getPurchasedProducts", "{}"));
	}

	@Test
	public void buyingWithBillingUnavailableConsumesTheTestPurchaseAndFails() throws Exception {
		start(play);
		assertEquals("{\"error\":\"failed\"}", call("INAPPPURCHASE", "buyProduct", "{\"productID\":\"" + SKU + "\"}"));
		assertEquals("inapp:com.jalsavik.iqontrol:android.test.purchased", play.consumed.get(0));
	}

	@Test
	public void thePurchaseResultIsCheckedBeforeItReachesThePage() throws Exception {
		play.buyIntent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent(), PendingIntent.FLAG_IMMUTABLE);
		start(play);
		String payload = Util.getMD5Hex(SKU.getBytes("UTF-8"));
		// The checks run in this order: a cancelled result or a wrong payload gives failed, a
		// missing signature gives no signature, and a signature that does not verify gives
		// signature verify failed.
		assertEquals("{\"error\":\"failed\"}", buy(Activity.RESULT_CANCELED, null, null));
		assertEquals("{\"error\":\"failed\"}", buy(Activity.RESULT_OK, purchase("other"), "c2ln"));
		assertEquals("{\"error\":\"no signature\"}", buy(Activity.RESULT_OK, purchase(payload), null));
		assertEquals("{\"error\":\"signature verify failed\"}", buy(Activity.RESULT_OK, purchase(payload), "c2ln"));
	}

	private String buy(int resultCode, String data, String signature) throws Exception {
		int id = send("INAPPPURCHASE", "buyProduct", "{\"productID\":\"" + SKU + "\"}");
		// Needs buyIntent to be set, so that the host launches an intent sender whose request code
		// can be read back here.
		int requestCode = shadowOf(host.activity).getLastIntentSenderRequest().requestCode;
		Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		host.activity.onActivityResult(requestCode, resultCode, result);
		return host.reply(id, 1000);
	}

	@Test
	public void billingVersionThreeUnsupportedIsReported() throws Exception {
		// The module reports this setting as an unsupported API version, and its message is
		// matched exactly.
		play.billingSupported = 3;
		start(play);
		assertEquals("do not support billing api verion 3",
				new JSONObject(call("INAPPPURCHASE", "getPurchasedProducts", "{}")).getString("error"));
	}
}
