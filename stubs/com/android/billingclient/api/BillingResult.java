/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) { this.responseCode = responseCode; }

    public int getResponseCode() { return responseCode; }
}
