// Stand-in for Google Play billing's BillingClient, which is not rebuilt here. One shared store
// plays the Play account: its catalogue is catalogue.json in stubs/resources, and what is bought
// stays owned until consumed. It answers unpaid: a billing flow ends as USER_CANCELED unless a
// test's own call to setPaying(true) makes it pay. Callbacks come at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static List<SkuDetails> catalogue;
    private static boolean paying;
    private static int connectionResponse = BillingResponseCode.OK;
    private static int orders;

    /** Test hook: whether a billing flow pays. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Test hook: what startConnection answers; SERVICE_DISCONNECTED loses the connection. */
    public static void setConnectionResponse(int responseCode) {
        connectionResponse = responseCode;
    }

    /** Test hook: unpaid, connecting, nothing owned. */
    public static void reset() {
        owned.clear();
        paying = false;
        connectionResponse = BillingResponseCode.OK;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play billing uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases; Play billing's build() throws
         * IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = connectionResponse == BillingResponseCode.OK;
        if (connectionResponse == BillingResponseCode.SERVICE_DISCONNECTED) {
            stateListener.onBillingServiceDisconnected();
        } else {
            stateListener.onBillingSetupFinished(new BillingResult(connectionResponse, ready ? "" : "Billing unavailable"));
        }
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        if (ready) {
            for (SkuDetails details : catalogue()) {
                if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(status(true), found);
    }

    /**
     * No purchase screen is shown; the outcome rests only on ready and setPaying, and the listener
     * hears it before this method returns.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = !ready ? status(false)
                : paying ? status(true) : new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
        List<Purchase> bought = null;
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = new Purchase(params.skuDetails, "GPA.0000-" + (++orders), params.obfuscatedAccountId);
            owned.add(purchase);
            bought = Collections.singletonList(purchase);
        }
        listener.onPurchasesUpdated(result, bought);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        responseListener.onAcknowledgePurchaseResponse(status(purchase != null));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        owned.remove(purchase);
        responseListener.onConsumeResponse(status(purchase != null), params.purchaseToken);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        if (ready) {
            for (Purchase purchase : owned) {
                if (purchase.type.equals(params.productType)) {
                    found.add(purchase);
                }
            }
        }
        responseListener.onQueryPurchasesResponse(status(true), found);
    }

    private Purchase find(String purchaseToken) {
        if (!ready) {
            return null;
        }
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    /** OK when connected and done; else why not. */
    private BillingResult status(boolean done) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        return done ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    private static List<SkuDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                catalogue = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    catalogue.add(new SkuDetails(entries.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("billing catalogue unreadable", e);
            }
        }
        return catalogue;
    }
}
