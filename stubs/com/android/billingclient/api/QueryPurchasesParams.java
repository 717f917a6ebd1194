/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() { }
        public Builder setProductType(String type) { return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }
}
