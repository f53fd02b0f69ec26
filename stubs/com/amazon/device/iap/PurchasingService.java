// Stand-in for Amazon's PurchasingService (Amazon's SDK is not served and a billing service is not
// rebuilt). It answers the registered listener on the main thread as a store where nothing was
// bought: no products, no receipts, and every purchase FAILED. Only a test's own call fills
// products or receipts or sets purchaseStatus.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    /**
     * Fixed to true in this stub, whereas the Amazon SDK sets it according to whether the app runs
     * in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    public static final Map<String, Product> products = new HashMap<String, Product>();
    public static final List<Receipt> receipts = new ArrayList<Receipt>();
    public static PurchaseResponse.RequestStatus purchaseStatus = PurchaseResponse.RequestStatus.FAILED;

    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> data = new HashMap<String, Product>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                data.put(sku, products.get(sku));
            }
        }
        answer(() -> listener.onProductDataResponse(
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, data)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> list = new ArrayList<Receipt>(receipts);
        answer(() -> listener.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list, false)));
        return id;
    }

    /**
     * Answers from purchaseStatus alone, with no purchase screen; the Amazon SDK shows the
     * Appstore purchase flow.
     */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse.RequestStatus status = purchaseStatus;
        final Receipt receipt = status == PurchaseResponse.RequestStatus.SUCCESSFUL ? new Receipt(sku) : null;
        if (receipt != null) {
            receipts.add(receipt);
        }
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(id, status, receipt)));
        return id;
    }

    private static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
