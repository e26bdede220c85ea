// Stand-in for Google Play billing's SkuDetails: one entry of the stand-in's catalogue.json.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject entry;

    /**
     * Takes a parsed JSONObject; Play billing's public constructor takes the JSON string.
     */
    SkuDetails(JSONObject entry) {
        this.entry = entry;
    }

    public String getSku() {
        return entry.optString("productId");
    }

    public String getType() {
        return entry.optString("type");
    }

    public String getPrice() {
        return entry.optString("price");
    }

    public long getPriceAmountMicros() {
        return entry.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return entry.optString("price_currency_code");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + entry;
    }
}
