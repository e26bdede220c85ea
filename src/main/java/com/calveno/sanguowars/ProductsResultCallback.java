/*
 * Receives the SkuDetails list from a product lookup, or a string error when connecting fails.
 */
package com.calveno.sanguowars;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * @ClassName ProductsResultCallback
 * @Description 商品查询结果回调
 */
public interface ProductsResultCallback {

    public void onBillingSetupFinished(List<SkuDetails> skuDetails);

    public void onError(String error);
}
