// Stand-in for Amazon's in-app purchasing SDK (not served here): a product's price.
package com.amazon.device.iap.model;

import java.math.BigDecimal;

public final class Price {
    private final BigDecimal value;
    private final String currency;

    public Price(BigDecimal value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrency() {
        return currency;
    }
}
