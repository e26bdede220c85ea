// Stand-in for Google Play billing's Purchase: what the stand-in's billing flow bought.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }

    final String type;
    boolean acknowledged;
    private final String sku;
    private final String orderId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String obfuscatedAccountId;
    private final String originalJson;

    Purchase(SkuDetails skuDetails, String orderId, String obfuscatedAccountId) {
        this.type = skuDetails.getType();
        this.sku = skuDetails.getSku();
        this.orderId = orderId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        try {
            // Built once with acknowledged false, so it stays false after acknowledgePurchase sets
            // the field; Play billing's Purchase reads isAcknowledged from this JSON.
            originalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseToken", purchaseToken).put("purchaseState", PurchaseState.PURCHASED)
                    .put("obfuscatedAccountId", obfuscatedAccountId).put("autoRenewing", isAutoRenewing())
                    .put("acknowledged", false).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    /**
     * Always PURCHASED here, never PENDING as Play billing can report.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return BillingClient.SkuType.SUBS.equals(type);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return new AccountIdentifiers(obfuscatedAccountId);
    }
}
