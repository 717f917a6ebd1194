/*
 * Tracks Google Play subscription purchases for the signed-in account and turns server-checked
 * entitlements into a plan the rest of the app can show and gate on. refresh connects the billing
 * client, loads product details and restores purchases. Each recognised purchase goes through
 * process, which sends its token to the backend; refreshMembership then asks the backend for the
 * entitlement and stores plan, status, expiry and a local lease. Billing and backend results are
 * posted to the main-looper handler before any field changes, and backend calls run one at a time
 * on a single-thread executor. Every async step captures the owner uid and drops its result once
 * current() no longer matches.
 */
package com.velvitix.aura;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PlaySubscriptions implements PurchasesUpdatedListener, AutoCloseable {
    /**
     * Only these ids are queried for product details; process recognises purchases through
     * SubscriptionPolicy.product instead.
     */
    private static final String[] IDS = {
            "flow_pro", "flow_ultra"};
    private final Activity activity;
    private final FirebaseAccount account;
    private Runnable changed;
    private final SubscriptionBackend backend;
    private final BillingClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final Map<String, ProductDetails> products = new HashMap<>();
    /**
     * Purchase tokens whose backend verification is in flight; a failed add makes a token
     * delivered twice (by restore and by onPurchasesUpdated) skip a second backend call.
     */
    private final Set<String> verifying = new HashSet<>();
    /**
     * Stops refresh from starting a second connection while one is pending.
     */
    private boolean connecting;
    private boolean backendReady;
    /**
     * Set by refreshMembership and cleared only in its posted result; if the token callback bails
     * out on an account change, it stays set until accountChanged resets it.
     */
    private boolean refreshBusy;
    private boolean checkoutBusy;
    private boolean closed;
    private boolean foreground;
    private boolean ownsPurchase;
    /**
     * elapsedRealtime of the last entitlement reply, -1 before the first; with membershipRemaining
     * it is checked by liveLease, so wall-clock changes do not stretch a lease.
     */
    private long membershipChecked = -1;
    private long membershipRemaining;
    /**
     * Uid the cached plan belongs to; empty until accountChanged adopts account.uid().
     */
    private String owner = "";
    private String plan = "free";
    private String expires = "";
    private String membershipStatus = "";
    /**
     * User-facing status line, package-visible for display and overwritten by whichever step ran
     * last.
     */
    String notice = "Checking Google Play. Payments remain closed until billing is ready.";

    /**
     * No connection starts here; refresh opens it, and purchase updates arrive through
     * onPurchasesUpdated.
     */
    PlaySubscriptions(Activity activity, FirebaseAccount account, Runnable changed) {
        this.activity = activity;
        this.account = account;
        this.changed = changed;
        backend = new SubscriptionBackend(activity);
        client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().enablePrepaidPlans().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * After close, closed is true and changed is null, so late callbacks never reach the caller.
     */
    private void notifyChanged() { if (!closed && changed != null) changed.run(); }

    /**
     * Example: owner "a" and the account switches to "b"; current("a") turns false at once, so
     * replies for "a" are dropped even before accountChanged runs.
     */
    private boolean current(String uid) {
        return !closed && uid.equals(account.uid()) && uid.equals(owner);
    }

    /**
     * On a uid change, cached plan, flags and in-flight tokens are wiped before refreshing; the
     * same uid just refreshes.
     */
    void accountChanged() {
        if (!owner.equals(account.uid())) {
            owner = account.uid();
            plan = "free"; expires = ""; membershipStatus = "";
            backendReady = refreshBusy = checkoutBusy = ownsPurchase = false;
            verifying.clear();
        }
        refresh();
    }

    /**
     * The cached plan counts only while the owner is current, signed in and the lease is live, so
     * a stale entitlement lapses locally without a new server call.
     */
    String plan() {
        return current(owner) && account.signedIn() && SubscriptionPolicy.liveLease(
                membershipChecked, membershipRemaining, SystemClock.elapsedRealtime())
                ? plan : "free";
    }

    /**
     * Also requires a reply within the last 300000 ms: checked at 1,000,000 ms, the plan shows
     * until 1,300,000 and reads "free" after that; before any reply (-1) it is "free".
     */
    String displayPlan() {
        return membershipChecked >= 0 && SystemClock.elapsedRealtime() - membershipChecked
                <= 300000L ? plan() : "free";
    }

    String membership() {
        if (!account.signedIn()) return "Free \u00b7 Guest on this device";
        if ("free".equals(plan()))
            return "Free \u00b7 No active paid membership verified";
        // expires holds the Instant.toString form set by refreshMembership, an ISO-8601 UTC
        // instant.
        return plan() + " \u00b7 " + membershipStatus + " \u00b7 access until " + expires;
    }

    boolean checkoutReady() { return false; }

    /**
     * Returns null when products lack the id or it has no matching base offer, which makes price
     * report unavailable and buy refuse.
     */
    private ProductDetails.SubscriptionOfferDetails offer(String id) {
        ProductDetails product = products.get(id);
        if (product == null || product.getSubscriptionOfferDetails() == null) return null;
        for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
            List<ProductDetails.PricingPhase> phases =
                    offer.getPricingPhases().getPricingPhaseList();
            // Exclude prepaid/intro/fixed offers; monthly auto-renew has one recurring phase.
            if (offer.getOfferId() == null && phases.size() == 1
                    && "P1M".equals(phases.get(0).getBillingPeriod())
                    && phases.get(0).getRecurrenceMode()
                    == ProductDetails.RecurrenceMode.INFINITE_RECURRING) return offer;
        }
        return null;
    }

    String price(String id) {
        ProductDetails.SubscriptionOfferDetails offer = offer(id);
        // offer() guarantees exactly one pricing phase, so index 0 is the recurring monthly price.
        return offer == null ? "Google Play price unavailable"
                : offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " / month";
    }

    /**
     * Besides the checkout gate, a purchase needs no refresh or checkout in progress, no
     * subscription found by restore or process, and a current plan of "free".
     */
    boolean canBuy(String id) {
        return checkoutReady() && !refreshBusy && !checkoutBusy && !ownsPurchase
                && "free".equals(plan()) && offer(id) != null;
    }

    /**
     * Cleared so a buy whose backend check finishes while paused does not launch the billing flow.
     */
    void pause() { foreground = false; }

    void refresh() {
        foreground = true;
        if (closed) return;
        // accountChanged sets owner and calls refresh again, where this check then passes, so it
        // does not loop.
        if (!owner.equals(account.uid())) { accountChanged(); return; }
        // A ready client queries right away; otherwise one connection is started and its success
        // does the same queries.
        if (client.isReady()) { queryProducts(); restore(); }
        else if (!connecting) {
            connecting = true;
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    // Reset here so a failed setup lets the next refresh try again.
                    if (closed) return; connecting = false;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryProducts(); restore();
                    } else {
                        notice = "Google Play unavailable. Free tools still work; retry later.";
                        notifyChanged();
                    }
                }
                @Override public void onBillingServiceDisconnected() {
                    connecting = false; backendReady = false;
                    notice = "Google Play disconnected. Retry when online.";
                    notifyChanged();
                }
            });
        }
        // Runs regardless of billing state, because the entitlement comes from the backend.
        refreshMembership();
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> requested = new ArrayList<>();
        for (String id : IDS) requested.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(requested).build(), (result, details) -> main.post(() -> {
            if (closed) return;
            // Cleared before filling, so a failed query leaves no products and offer() returns
            // null for every id.
            products.clear();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                for (ProductDetails d : details.getProductDetailsList()) products.put(d.getProductId(), d);
            notifyChanged();
        }));
    }

    void restore() {
        if (closed || !client.isReady()) {
            notice = "Google Play unavailable. Tap Refresh to reconnect."; notifyChanged(); return;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> main.post(() -> {
                    if (closed) return;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        notice = "Could not restore Google Play purchases. Retry later."; notifyChanged(); return;
                    }
                    // Reset before the loop so a subscription that is no longer returned stops
                    // blocking canBuy; process sets it again for each recognised one.
                    ownsPurchase = false;
                    for (Purchase purchase : purchases) process(purchase);
                    refreshMembership();
                }));
    }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        main.post(() -> {
            // Any response ends the checkout, so a new purchase can be attempted afterwards.
            if (closed) return; checkoutBusy = false;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) process(purchase);
            } else if (result.getResponseCode()
                    == BillingClient.BillingResponseCode.USER_CANCELED) {
                notice = "Purchase cancelled. Your existing access is unchanged.";
            } else {
                notice = "Google Play could not complete the purchase. Restore purchases before trying again.";
            }
            notifyChanged();
        });
    }

    /**
     * Only the last product accepted by SubscriptionPolicy.product is kept; purchases with none
     * are ignored. Pending and unsigned-in cases only set a notice, and other non-purchased states
     * are skipped. Paid access never comes from the purchase itself: verification only triggers
     * refreshMembership.
     */
    private void process(Purchase purchase) {
        String id = null;
        for (String value : purchase.getProducts())
            if (SubscriptionPolicy.product(value)) id = value;
        if (id == null) return; ownsPurchase = true;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            notice = "Payment pending in Google Play. Paid access starts only after payment and server verification.";
            notifyChanged(); return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        if (!account.signedIn()) {
            notice = "Sign in to the Framilton Flow account used for this purchase, then restore.";
            notifyChanged(); return;
        }
        String productId = id;
        String purchaseToken = purchase.getPurchaseToken();
        // Returns when this token is already being verified.
        if (!verifying.add(purchaseToken)) return;
        String uid = owner;
        notice = "Verifying purchase with the server. No paid access granted yet.";
        notifyChanged();
        account.idToken((tokenUid, token) -> {
            if (!current(uid) || !uid.equals(tokenUid)) return;
            requests.execute(() -> {
                boolean success = false;
                try {
                    backend.call("verifyPlayPurchase", token, new JSONObject()
                            .put("productId", productId).put("purchaseToken", purchaseToken));
                    success = true;
                } catch (Exception ignored) { }
                boolean verified = success;
                main.post(() -> {
                    // Removed only while the account is current; an account switch already cleared
                    // the set in accountChanged.
                    if (!current(uid)) return; verifying.remove(purchaseToken);
                    notice = verified ? "Purchase processed. Checking your server membership."
                            : "Purchase verification unavailable or rejected. Restore later using the original Flow account.";
                    // Runs whether verification succeeded or not, so the displayed plan follows
                    // the backend entitlement.
                    refreshMembership(); notifyChanged();
                });
            });
        });
    }

    /**
     * PaidCreation records the start time and is resolved with the entitlement reply and finish
     * time, or rejected. The callback gets the attempt with an empty error on success, or null
     * with a message; it runs synchronously for an empty or stale uid, and is never called if the
     * account changes after the backend replies.
     */
    void verifyCreation(String expectedUid, CreationCallback callback) {
        if (!current(expectedUid) || expectedUid.isEmpty()) {
            callback.complete(null, "Account changed. Reopen this save."); return;
        }
        PaidCreation attempt = new PaidCreation(expectedUid, SystemClock.elapsedRealtime());
        account.idToken((tokenUid, token) -> {
            if (!current(expectedUid) || !expectedUid.equals(tokenUid)) {
                attempt.reject(); callback.complete(null, "Account changed. Reopen this save."); return;
            }
            requests.execute(() -> {
                boolean verified;
                try {
                    attempt.resolve(backend.call("getEntitlement", token,
                            new JSONObject().put("expectedUid", expectedUid)), SystemClock.elapsedRealtime());
                    verified = true;
                } catch (Exception ignored) { attempt.reject(); verified = false; }
                boolean success = verified;
                main.post(() -> {
                    if (!current(expectedUid)) { attempt.reject(); return; }
                    callback.complete(success ? attempt : null, success ? ""
                            : "Membership could not authorize this save. Connect and retry; existing items remain available.");
                });
            });
        });
    }

    /**
     * Skipped, though still notifying, when closed, already busy or signed out. requestedAt lets
     * the round trip be measured: request at 10,000 ms and reply at 10,800 ms passes 800 ms to
     * leaseMillis.
     */
    void refreshMembership() {
        if (closed || refreshBusy || !account.signedIn()) { notifyChanged(); return; }
        refreshBusy = true; String uid = owner;
        long requestedAt = SystemClock.elapsedRealtime();
        account.idToken((tokenUid, token) -> {
            if (!current(uid) || !uid.equals(tokenUid)) return;
            requests.execute(() -> {
                JSONObject data = null;
                boolean ok = false;
                try { data = backend.call("getEntitlement", token, new JSONObject().put("expectedUid", uid)); }
                catch (Exception ignored) { }
                JSONObject result = data;
                boolean ready = ok;
                main.post(() -> {
                    if (!current(uid)) return;
                    refreshBusy = false; backendReady = ready;
                    membershipChecked = SystemClock.elapsedRealtime(); membershipRemaining = 0;
                    // Reset to free first, so any failure or rejected field below leaves the
                    // account free.
                    plan = "free"; expires = ""; membershipStatus = "";
                    try {
                        JSONObject e = result == null ? null : result.optJSONObject("entitlement");
                        // Only an active Play entitlement is accepted, with planId pro or ultra,
                        // productId "flow_" + planId and status active, grace or cancelled: planId
                        // "pro" with productId "flow_pro" passes, but with "flow_ultra" it throws
                        // into the catch.
                        if (e != null && "google_play".equals(e.getString("source"))
                                && Boolean.TRUE.equals(e.opt("active"))) {
                            String value = e.getString("planId");
                            String product = e.getString("productId");
                            String status = e.getString("status");
                            // Required to be real numbers so a string value is refused rather than
                            // converted by getLong.
                            if (!(e.opt("expiresAtMillis") instanceof Number)
                                    || !(result.opt("serverNowMillis") instanceof Number)) {
                                throw new IllegalArgumentException();
                            }
                            long expiresMillis = e.getLong("expiresAtMillis");
                            long serverNowMillis = result.getLong("serverNowMillis");
                            if (!("flow_" + value).equals(product)
                                    || (!"pro".equals(value)
                                    && !"ultra".equals(value))
                                    || (!"active".equals(status) && !"grace".equals(status)
                                    && !"cancelled".equals(status))) throw new IllegalArgumentException();
                            membershipRemaining = SubscriptionPolicy.leaseMillis(serverNowMillis,
                                    expiresMillis, membershipChecked - requestedAt);
                            plan = value; expires = Instant.ofEpochMilli(expiresMillis).toString();
                            membershipStatus = status;
                        }
                    } catch (Exception ignored) {
                        plan = "free"; expires = ""; membershipStatus = "";
                        membershipRemaining = 0;
                    }
                    notice = "Payments not open in this build. You can still restore an existing purchase.";
                    notifyChanged();
                });
            });
        });
    }

    /**
     * After the local gate, the backend billingStatus is checked off the main thread, then every
     * condition is checked again on the main thread because time has passed: foreground, client,
     * offer and a live activity.
     */
    void buy(String id) {
        if (!canBuy(id)) {
            notice = "Sign in and refresh. A verified backend and a Google Play offer are required."; notifyChanged(); return;
        }
        checkoutBusy = true; backendReady = false; String uid = owner;
        account.idToken((tokenUid, token) -> {
            if (!current(uid) || !uid.equals(tokenUid)) return;
            requests.execute(() -> {
                boolean ready = false;
                try {
                    ready = backend.call("billingStatus", token, new JSONObject())
                            .optBoolean("ready", false);
                } catch (Exception ignored) { }
                boolean launchReady = ready;
                main.post(() -> {
                    if (!current(uid)) return;
                    backendReady = launchReady;
                    ProductDetails.SubscriptionOfferDetails offer = offer(id);
                    if (!launchReady || !foreground
                            || !client.isReady() || offer == null || activity.isFinishing()
                            || activity.isDestroyed()) {
                        checkoutBusy = false;
                        notice = "Checkout unavailable. No payment started. Refresh or try again later.";
                        notifyChanged(); return;
                    }
                    BillingFlowParams.ProductDetailsParams params =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(products.get(id))
                                    .setOfferToken(offer.getOfferToken()).build();
                    // The account id from SubscriptionPolicy.accountId ties the purchase to this
                    // uid; on success checkoutBusy stays set until onPurchasesUpdated arrives.
                    BillingResult result = client.launchBillingFlow(activity,
                            BillingFlowParams.newBuilder().setProductDetailsParamsList(
                                    Collections.singletonList(params))
                                    .setObfuscatedAccountId(SubscriptionPolicy.accountId(uid)).build());
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        checkoutBusy = false;
                        notice = "Google Play checkout could not start. Retry or restore purchases.";
                    }
                    notifyChanged();
                });
            });
        });
    }

    @Override public void close() {
        // closed is set first so queued lambdas return early; pending posts are removed and the
        // executor is interrupted.
        closed = true; changed = null; client.endConnection(); requests.shutdownNow(); main.removeCallbacksAndMessages(null);
    }

    /**
     * creation is null whenever error is non-empty.
     */
    interface CreationCallback { void complete(PaidCreation creation, String error); }
}
