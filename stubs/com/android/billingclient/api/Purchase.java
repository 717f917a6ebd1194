/* Stand-in for Google Play Billing, which Maven Central does not serve: it connects, lists no
 * products, finds no purchases and refuses every purchase launch, so every account stays unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** Never made here: the stand-in finds no purchases. */
public abstract class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
        private PurchaseState() { }
    }

    public abstract List<String> getProducts();

    public abstract int getPurchaseState();

    public abstract String getPurchaseToken();
}
