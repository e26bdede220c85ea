/*
 * Receives a finished Purchase, or an error code with message.
 */
package com.calveno.sanguowars;

import com.android.billingclient.api.Purchase;

public interface GPCallback {
    void onSucceed(Purchase purchase);

    void onError(int code, String error);
}
