/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    private QueryProductDetailsParams() { }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() { }
        public Builder setProductList(List<Product> products) { return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(); }
    }

    public static final class Product {
        private Product() { }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private Builder() { }
            public Builder setProductId(String id) { return this; }
            public Builder setProductType(String type) { return this; }
            public Product build() { return new Product(); }
        }
    }
}
