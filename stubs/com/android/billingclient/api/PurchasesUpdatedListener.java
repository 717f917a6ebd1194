/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
