package com.calveno.sanguowars;

/**
 * @ClassName ConsumptionCallback
 * @Description 消耗回调
 */
public interface ConsumptionCallback {

    public void onSucceed();

    public void onError(String error);

}
