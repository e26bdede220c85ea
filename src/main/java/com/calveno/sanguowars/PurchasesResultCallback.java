/*
 * Receives the Purchase list from a purchase query, or a string error when connecting or querying
 * fails.
 */
package com.calveno.sanguowars;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * @ClassName PurchasesResultCallback
 * @Description 订单查询结果回调
 */
public interface PurchasesResultCallback {

    public void onBillingSetupFinished(List<Purchase> purchases);

    public void onError(String error);
}
