// Stand-in for the Google Play billing service (a billing service is not rebuilt). It answers as
// Play does for a user who bought nothing: billing supported, no products, no purchases, and no
// buy intent (billing unavailable, 3). Only a test's own call fills its public fields.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    public int billingSupported = 0;
    /** Product details as JSON: productId, title, price, description. */
    public final ArrayList<String> products = new ArrayList<String>();
    public final ArrayList<String> purchaseData = new ArrayList<String>();
    public final ArrayList<String> signatures = new ArrayList<String>();
    public PendingIntent buyIntent = null;
    public final ArrayList<String> consumed = new ArrayList<String>();

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return billingSupported;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String product : products) {
            try {
                if (asked != null && asked.contains(new JSONObject(product).getString("productId"))) {
                    details.add(product);
                }
            } catch (JSONException e) {
                // not a product
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        // Unlike Play, this bundle has no INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN,
        // and continuationToken and type are ignored.
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchaseData));
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures));
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", buyIntent == null ? 3 : 0);
        b.putParcelable("BUY_INTENT", buyIntent);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Every token is recorded and answered 0, success; Play answers a token for an item not
        // owned with 8.
        consumed.add(purchaseToken);
        return 0;
    }
}
