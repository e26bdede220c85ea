/*
 * Wraps the Google Play Billing library around one shared, lazily built BillingClient and static
 * callback state. A purchase runs googlePlay, then a connection, then queryShop, then
 * launchBillingFlow; Play answers in the client's purchase listener, which acknowledges the
 * purchase through handleAcknowledgePurchase and reports to the GPCallback stored in gPCallback.
 * The query helpers each start a connection themselves and answer through PurchasesResultCallback
 * or ProductsResultCallback. Most methods take their Activity from
 * SplashPermissionActivity.getInstance(), so that instance must exist before they run.
 */
package com.calveno.sanguowars;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GPIAPUtils {

    /**
     * ORDERERROR is the code sent to GPCallback when a purchase update is not OK or the product
     * lookup returns nothing.
     */
    private static final int ORDERERROR = 1, SHOPP = 0;
    /**
     * Built once by getBillingClient and shared by every method; its purchase listener keeps the
     * Activity passed on the first call.
     */
    public static BillingClient billingClient;
    /**
     * Holds the callback from the latest googlePlay call; the purchase listener reads this field
     * at delivery time, so a newer googlePlay call takes over the results of an earlier pending
     * purchase.
     */
    public static GPCallback gPCallback;
    /**
     * Product type set by googlePlay and read by queryShop when it builds SkuDetailsParams.
     */
    public static String type = "";
    /**
     * Preference key under which the purchase listener saves a purchase's original JSON.
     */
    public static String SpKey = "play_json";

    /**
     * Builds the client only while the field is null; later calls ignore their activity argument
     * and return the same instance.
     */
    public static BillingClient getBillingClient(Activity activity) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                    // Only an OK code with a non-null list goes on to per-purchase handling; any
                    // other code, a user cancel included, is reported as ORDERERROR with the debug
                    // message appended.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        for (Purchase purchase : list) {
                            // This return leaves the whole listener, so with no callback set no
                            // purchase in the list is acknowledged or saved.
                            if (gPCallback == null) return;
                            else {
                                // With play_verify false the purchase gets no acknowledgement, no
                                // stored JSON and no callback.
                                if (getPlayVerify()){
                                    handleAcknowledgePurchase(purchase, gPCallback);
                                    // Saved right after the acknowledge request, without waiting
                                    // for its answer; each purchase overwrites the same key, so
                                    // for a list of several only the last one's JSON remains.
                                    SharedPreferencesUtils.setParam(activity, SpKey, purchase.getOriginalJson());
                                }
                            }
                        }
                    } else {
                        if (gPCallback == null) return;
                        gPCallback.onError(ORDERERROR, "订单未成功" + billingResult.getDebugMessage());
                    }
                }
            }).enablePendingPurchases().build();
        }
        return billingClient;
    }

    /**
     * @param shopId      商品id
     * @param skuType     商品类型
     * @param orderNumber 订单号
     */
    public static void googlePlay(Activity activity, String shopId, String skuType, GPCallback callback, String orderNumber) {
        // Both fields are set before connecting because the async listeners and queryShop read
        // them from the static fields.
        gPCallback = callback;
        type = skuType;
        getBillingClient(activity).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Passes the gPCallback field, which by now holds the callback given to this
                    // call unless another googlePlay call replaced it.
                    queryShop(shopId, gPCallback, activity, orderNumber);
                } else
                    gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reports disconnect as code 17; unlike the query helpers, this path does not
                // reconnect.
                gPCallback.onError(17, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * 初始化连接
     */
    public static void startConnection(Activity activity, BillingClientStateListener billingClientStateListener) {
        // A null listener becomes one that ignores both events, so the client always gets a
        // listener.
        if (billingClientStateListener == null) {
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            };
        }
        getBillingClient(activity).startConnection(billingClientStateListener);

    }

    /**
     * 查询商品信息
     *
     * @param shopId
     * @param gPCallback
     * @param activity
     */
    private static void queryShop(String shopId, GPCallback gPCallback, Activity activity, String orderNumber) {
        // Queries just the one product id, with the type googlePlay stored in the type field.
        List<String> skuList = new ArrayList<>();
        skuList.add(shopId);
        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(skuList).setType(type);
        // Uses the billingClient field directly, so the client must already exist; googlePlay
        // ensures that before calling here.
        billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A null or empty list means Play knows no product with that id and type.
                if (list == null || list.size() == 0) {
                    gPCallback.onError(ORDERERROR, "Good not found!" + billingResult.getDebugMessage());
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        SkuDetails skuDetails = list.get(i);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(orderNumber).build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                }
            }
        });
    }

    /**
     * Consumes a purchase token, which lets an in-app product be bought again, and reports the
     * result to consumptionCallback; no connection is started here, so the client must already be
     * connected.
     */
    public static void consumption(String purchaseToken, ConsumptionCallback consumptionCallback) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consumptionCallback.onSucceed();
                } else {
                    consumptionCallback.onError(billingResult.getDebugMessage());
                }
            }
        };
        // Creates the client from the splash activity if no earlier call has built it.
        getBillingClient(SplashPermissionActivity.getInstance()).consumeAsync(consumeParams, listener);
    }

    /**
     * Ends the client connection; googlePlay, startConnection and the query helpers connect again
     * when called.
     */
    public static void onDeta() {
        getBillingClient(SplashPermissionActivity.getInstance()).endConnection();
    }

    /**
     * Consumes a purchase only when it is PURCHASED and not acknowledged, then reports to the
     * gPCallback field; pending purchases get no callback.
     */
    private static void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                getBillingClient(SplashPermissionActivity.getInstance()).consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            gPCallback.onSucceed(purchase);
                        } else {
                            gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Acknowledges a PURCHASED purchase that is not yet acknowledged and reports the answer to the
     * given callback; a pending or other state produces no callback at all.
     */
    public static void handleAcknowledgePurchase(Purchase purchase, GPCallback gPCallback) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                getBillingClient(SplashPermissionActivity.getInstance()).acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    gPCallback.onSucceed(purchase);
                                } else {
                                    gPCallback.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                                }
                            }
                        });
            } else {
                // Code 18 tells the caller the purchase was acknowledged earlier.
                gPCallback.onError(18, "Order verified");
            }
        }
    }

    /**
     * Connects, then lists the in-app (INAPP) purchases the account holds; the list reaches the
     * callback only on an OK code, and every failure arrives as a string.
     */
    public static void queryPurchasesList(PurchasesResultCallback purchasesResultCallback) {
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                    getBillingClient(SplashPermissionActivity.getInstance()).queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            // Logs whether the list is null and otherwise its size; this logging
                            // does not change which callback runs.
                            if (list == null) {
                                Log.e("SG", "inapp null");
                            } else {
                                Log.e("SG", list.size() + "");
                            }
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                purchasesResultCallback.onBillingSetupFinished(list);
                            } else {
                                Log.e("SG", billingResult.getResponseCode() + "");
                                Log.e("SG", billingResult.getDebugMessage() + "");
                                purchasesResultCallback.onError(billingResult.getResponseCode() + "");
                            }
                        }
                    });

                } else {
                    // A failed setup reports only the numeric response code, turned into a string.
                    purchasesResultCallback.onError(billingResult.getResponseCode() + "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reports the disconnect and then reconnects with a listener that ignores both
                // events, so the purchase query is not run again.
                purchasesResultCallback.onError("onBillingServiceDisconnected");
                startConnection(SplashPermissionActivity.getInstance(), null);
            }
        });
    }

    /**
     * Same flow as queryPurchasesList, but it lists subscriptions (SUBS).
     */
    public static void queryPurchasesAsync(PurchasesResultCallback purchasesResultCallback) {
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    getBillingClient(SplashPermissionActivity.getInstance()).queryPurchasesAsync(params, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            if (list == null) {
                                Log.e("SG", "subs null");
                            } else {
                                Log.e("SG", list.size() + "");
                            }
                            // The list is passed on whatever the response code, so a failed query
                            // also reaches onBillingSetupFinished.
                            purchasesResultCallback.onBillingSetupFinished(list);
                        }
                    });

                } else {
                    Log.e("SG", billingResult.getResponseCode() + "");
                    Log.e("SG", billingResult.getDebugMessage() + "");
                    // Only setup failures reach onError on this path.
                    purchasesResultCallback.onError(billingResult.getResponseCode() + "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                purchasesResultCallback.onError("onBillingServiceDisconnected");
                // Reconnects without repeating the subscription query.
                startConnection(SplashPermissionActivity.getInstance(), null);
            }
        });
    }

    /**
     * Connects, then fetches SkuDetails for every id in pids under the given productType.
     */
    public static void queryProductsAsync(String[] pids, String productType, ProductsResultCallback productsResultCallback) {
        getBillingClient(SplashPermissionActivity.getInstance()).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Arrays.asList wraps the array, so a null pids throws NullPointerException
                    // here.
                    SkuDetailsParams productDetailsParams = SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(pids)).setType(productType).build();
                    getBillingClient(SplashPermissionActivity.getInstance()).querySkuDetailsAsync(productDetailsParams, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<SkuDetails> list) {
                            if (list == null) {
                                Log.e("SG", productType + " is null");
                            } else {
                                Log.e("SG", list.size() + "");
                            }
                            // As with subscriptions, the list goes to onBillingSetupFinished
                            // whatever the response code.
                            productsResultCallback.onBillingSetupFinished(list);
                        }
                    });

                } else {
                    Log.e("SG", billingResult.getResponseCode() + "");
                    Log.e("SG", billingResult.getDebugMessage() + "");
                    productsResultCallback.onError(billingResult.getResponseCode() + "");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                productsResultCallback.onError("onBillingServiceDisconnected");
                // Reconnects without repeating the product query.
                startConnection(SplashPermissionActivity.getInstance(), null);
            }
        });

    }

    /**
     * Reads the boolean meta-data "play_verify" from the app manifest; a missing key reads as
     * false, and the true default stays only when the package lookup throws NameNotFoundException.
     */
    private static boolean getPlayVerify() {
        boolean play_verify = true;
        try {
            ApplicationInfo appInfo = SplashPermissionActivity.getInstance().getPackageManager().getApplicationInfo(SplashPermissionActivity.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            play_verify = appInfo.metaData.getBoolean("play_verify");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return play_verify;
    }
}
