/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    QueryProductDetailsResult() { }

    public List<ProductDetails> getProductDetailsList() { return Collections.emptyList(); }
}
