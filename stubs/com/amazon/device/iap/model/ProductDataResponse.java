// Stand-in for Amazon's in-app purchasing SDK (not served here): the answer to getProductData.
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Holds status and products only; Amazon's also gives unavailable SKUs and user data.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
