// Stand-in for Google Play billing's BillingClientStateListener: hears how startConnection ended.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
