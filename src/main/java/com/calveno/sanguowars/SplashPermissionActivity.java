/*
 * Bridges a Unity game to Google Play billing. Unity calls the public methods on this activity,
 * and they start billing work through GPIAPUtils with callbacks. Each callback reports back to
 * Unity as a JSON string whose "method" key names the event and whose "param" key carries its
 * result, all sent through SendMessageToUnity. The static instance is set in onCreate, so
 * getInstance returns null until an activity has been created. getIAPProducts opens the billing
 * connection and only then queries products, and a successful in-app purchase is reported as
 * "Success" only once consumption succeeds.
 */
package com.calveno.sanguowars;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashPermissionActivity extends UnityPlayerActivity {
    public final static String TAG = "SG";
    public static final String EXTRA_MSG_ID = "id";
    public static final String EXTRA_MSG_URI = "uri";

    public final static String PERMISSION_NAMES = "PermissionNames";
    private static final int PERMISSIONS_REQUEST_CODE = 0x3e0f;
    private String[] permissionNames = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String firstRequestTAG = "firstRequested";
    private String gameActivityName = "com.unity3d.player.UnityPlayerActivity";
    private boolean isWaitForSettings = false;
    private boolean isRetry = false;

    private int currentScore = 0;
    private String currentNickName = "";
    private int currentLevel = 0;
    private boolean isSDKInited = false;
    /**
     * Both scene fields stay at -1 until setCustomHeader stores values, and -1 fails the positive
     * check used there.
     */
    private int scene_id = -1;
    private int scene_lev = -1;

    /**
     * Each new activity replaces this reference in onCreate, so callers reach the most recently
     * created activity.
     */
    private static SplashPermissionActivity instance;

    public static SplashPermissionActivity getInstance() {
        return instance;
    }

    /**
     * Joins the toString of each element with sp, for example ["a","b"] with "," gives "a,b". A
     * separator is added only once the builder is non-empty, so an empty first element adds none:
     * ["","b"] gives "b". A null element throws.
     */
    private String getStringFromArray(Object[] objs, String sp) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : objs) {
            if (sb.length() > 0) {
                sb.append(sp);
            }
            sb.append(obj.toString());
        }
        return sb.toString();
    }

    private String getStringFromArray(int[] objs, String sp) {
        StringBuilder sb = new StringBuilder();
        for (int obj : objs) {
            if (sb.length() > 0) {
                sb.append(sp);
            }
            sb.append(obj);
        }
        return sb.toString();
    }

    /**
     * Null or empty input gives an empty map. Malformed JSON fails in the JSONObject constructor
     * before any key is copied, so it also gives an empty map. Nested objects and arrays are
     * stored as JSONObject and JSONArray values.
     */
    private Map<String, Object> jsonStringToMap(String json) {
        Map<String, Object> result = new HashMap<>();
        if (json != null && json.length() > 0) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, object.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    //gp sdk

    public static String getJsonMessage(String key, String value, String... vs) {
        JSONObject object = new JSONObject();
        try {
            object.put("method", key);
            object.put("param", value);
            for (int i = 0; i < vs.length; i += 2) {
                object.put(vs[i], vs[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Every result sent to Unity goes through this single entry, so the Unity side tells events
     * apart by the "method" field of the string.
     */
    public static void SendMessageToUnity(String message) {
        UnityPlayer.UnitySendMessage("UnityMessage", "OnMessage", message);
    }

    /**
     * Builds one JSON object keyed by SKU id, so a duplicate id keeps only the last details. Price
     * micros are millionths of the currency unit, and multiplying by 0.0001 gives hundredths:
     * 1,990,000 micros gives 199.0. A JSONException returns "".
     */
    public static String getSkuDetailsJson(List<SkuDetails> skuDetailsList) {
        JSONObject object = new JSONObject();
        try {
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject details = new JSONObject();
                object.put(skuDetails.getSku(), details);
                details.put("price", skuDetails.getPrice()); //带单位
                details.put("amount", skuDetails.getPriceAmountMicros() * 0.0001);
                details.put("currency", skuDetails.getPriceCurrencyCode());
                details.put("title", skuDetails.getTitle());
                details.put("desc", skuDetails.getDescription());
                details.put("type", skuDetails.getType());
            }
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    //endregion

    //region Override
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets later getIntent calls see the newest launch data, not
        // the one that first created the activity.
        setIntent(intent);
    }
    //endregion

    public void logEvent(String eventName, String eventData) {
        JSONObject data = null;
        try {
            // Null event data becomes an empty object. Text that is not a JSON object is caught
            // and logged under the "JRTT" tag.
            if (eventData != null) {
                data = new JSONObject(eventData);
            } else {
                data = new JSONObject();
            }

        } catch (Exception e) {
            Log.e("JRTT", e.getMessage());
        }
    }

    public void setCustomHeader(int currentLevel, int scene_id, int scene_lev) {
        this.currentLevel = currentLevel;
        this.scene_id = scene_id;
        this.scene_lev = scene_lev;
        // "lev" is always included, while both scene keys are added only when both values are
        // positive. For example (5, 0, 3) yields only lev=5.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("lev", currentLevel);
        if (scene_id > 0 && scene_lev > 0) {
            parameters.put("scene_id", scene_id);
            parameters.put("scene_lev", scene_lev);
        }
    }

    //region Unity Logic
    //Google GP InappProducts
    public void googleplayBuy(String productId, String price) {
        googleplayInapp(productId, price);
    }

    public void googleplayInapp(String productId, final String price) {
        // An error reports OnIAP Error at once. A success first consumes the purchase, and the
        // OnIAP Success message comes from consumption's callback.
        GPIAPUtils.googlePlay(this, productId, BillingClient.SkuType.INAPP, new GPCallback() {
            @Override
            public void onError(int responseCode, String message) {
                Log.e(SplashPermissionActivity.TAG, "onError:" + responseCode + ":" + message);
                SendMessageToUnity(getJsonMessage("OnIAP", "Error"));
            }

            @Override
            public void onSucceed(Purchase purchase) {
                String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                Log.e(SplashPermissionActivity.TAG, "onSucceed:" + purchase.getOriginalJson());
                consumption(purchase.getPurchaseToken(), purchase.getSkus(), purchase.getOrderId());
                afPlayValidation(purchase, price);
            }
        }, "accountid");
    }

    public void googleplaySubs(String productId) {
        // Subscriptions are reported straight away and are not passed to consumption.
        GPIAPUtils.googlePlay(this, productId, BillingClient.SkuType.SUBS, new GPCallback() {
            @Override
            public void onError(int responseCode, String message) {
                SendMessageToUnity(getJsonMessage("OnSubs", "Error"));
            }

            @Override
            public void onSucceed(Purchase purchase) {
                SendMessageToUnity(getJsonMessage("OnSubs", "Success"));
            }
        }, "");
    }

    public void consumption(String purchaseToken, ArrayList<String> skus, String orderId) {
        // Success reports the first SKU of the purchase with its order id, so skus must be
        // non-empty or get(0) throws. On error nothing is sent to Unity.
        GPIAPUtils.consumption(purchaseToken, new ConsumptionCallback() {
            @Override
            public void onSucceed() {
                SendMessageToUnity(getJsonMessage("OnIAP", "Success", "productId", skus.get(0), "orderId", orderId));
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    public void getPurchasesList() {
        //查询所有消耗型产品
        GPIAPUtils.queryProductsAsync(new String[]{"sg_gift_grow", "sg_gift_supergrow"}, BillingClient.SkuType.INAPP, new ProductsResultCallback() {
            @Override
            public void onBillingSetupFinished(List<SkuDetails> skuDetailsList) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    Log.d(SplashPermissionActivity.TAG, skuDetails.toString());
                }
            }

            @Override
            public void onError(String message) {
                Log.e(SplashPermissionActivity.TAG, message);
            }
        });

        //查询已经购买未消耗的产品
        GPIAPUtils.queryPurchasesList(new PurchasesResultCallback() {
            @Override
            public void onBillingSetupFinished(List<Purchase> purchaseList) {
                for (Purchase purchase : purchaseList) {
                    consumption(purchase.getPurchaseToken(), purchase.getSkus(), purchase.getOrderId());
                }
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    public void getSubState() {
        GPIAPUtils.queryPurchasesAsync(new PurchasesResultCallback() {
            @Override
            public void onBillingSetupFinished(List<Purchase> purchaseList) {
                // Any single auto-renewing purchase counts as subscribed. A null or empty list
                // gives NoSubs.
                boolean isSubscribed = false;
                if (purchaseList != null)
                    for (Purchase purchase : purchaseList) {
                        if (purchase.isAutoRenewing()) {
                            isSubscribed = true;
                        }
                    }
                if (isSubscribed) {
                    SendMessageToUnity(getJsonMessage("OnCheckSubs", "Success"));
                } else {
                    SendMessageToUnity(getJsonMessage("OnCheckSubs", "NoSubs"));
                }
            }

            @Override
            public void onError(String message) {
                Log.e(SplashPermissionActivity.TAG, "OnCheckSubs Error");
                SendMessageToUnity(getJsonMessage("OnCheckSubs", "Error"));
            }

        });
    }

    public void getProductsList(String[] productsList) {
        GPIAPUtils.queryProductsAsync(productsList, BillingClient.SkuType.INAPP, new ProductsResultCallback() {
            @Override
            public void onBillingSetupFinished(List<SkuDetails> skuDetailsList) {
                // The details JSON is placed as a string inside "param", so Unity has to parse
                // that param as JSON a second time.
                String str = getSkuDetailsJson(skuDetailsList);
                Log.e(SplashPermissionActivity.TAG, "get sku details:");
                SendMessageToUnity(getJsonMessage("OnProductsSucceed", str));
            }

            @Override
            public void onError(String message) {
                Log.e(SplashPermissionActivity.TAG, message);
                SendMessageToUnity(getJsonMessage("OnProducstFailed", message));
            }
        });
    }

    public void getSubscribeList(String[] subscribeList) {
        // Uses the same message shape as getProductsList, but queries the SUBS type and uses its
        // own success and failure method names.
        GPIAPUtils.queryProductsAsync(subscribeList, BillingClient.SkuType.SUBS, new ProductsResultCallback() {
            @Override
            public void onBillingSetupFinished(List<SkuDetails> skuDetailsList) {
                String str = getSkuDetailsJson(skuDetailsList);
                Log.e(SplashPermissionActivity.TAG, "get sku details:");
                SendMessageToUnity(getJsonMessage("OnSubscribeSucceed", str));
            }

            @Override
            public void onError(String message) {
                Log.e(SplashPermissionActivity.TAG, message);
                SendMessageToUnity(getJsonMessage("OnSubscribeFailed", message));
            }
        });
    }

    public void getIAPProducts(final String[] productsList, final String[] subscribeList) {
        // Both product queries run inside the setup callback, so they start only after the
        // connection attempt finishes, whatever response code billingResult carries. They are
        // called through getInstance, which is the most recently created activity rather than
        // necessarily this one.
        GPIAPUtils.startConnection(this, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                getInstance().getProductsList(productsList);
                getInstance().getSubscribeList(subscribeList);
                Log.e(SplashPermissionActivity.TAG, billingResult.toString());
                SendMessageToUnity(getJsonMessage("OnIAPConnectionSucceed", billingResult.toString()));
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is reported to Unity as a connection failure, and no reconnect is
                // attempted here.
                SendMessageToUnity(getJsonMessage("OnIAPConnectionFailed", "Error"));
            }
        });
    }

    public void playVerify(Purchase purchase) {
        //play 支付校验
        GPIAPUtils.handleAcknowledgePurchase(purchase, new GPCallback() {
            @Override
            public void onSucceed(Purchase purchase) {

            }

            @Override
            public void onError(int responseCode, String message) {

            }
        });
    }
    //endregion

    public void afEvent(String eventName, String eventParams) {
        Map<String, Object> contentParamMap = jsonStringToMap(eventParams);
    }

    public void afPlayValidation(Purchase purchase, String price) {
        Map<String, Object> eventValue = new HashMap<>();
    }

    public void loadInterstitial() {

    }

    public void showInterstitial() {

    }

    public boolean isInterstitialReady() {
        return true;
    }

    public void loadRewardedVideo() {

    }

    public void showRewardedVideo() {

    }

    public boolean isRewardedVideoReady() {
        return true;
    }

    public boolean isRewardedVideoLoading() {
        // Reports loading only when the video is not ready. Because isRewardedVideoReady always
        // returns true, this always returns false.
        return !isRewardedVideoReady();
    }

    public boolean isRewardedVideoAvailable() {
        return isRewardedVideoReady();
    }

    public String getConfigVersion(String currentVersion, String mainVersion) {
        // currentVersion is ignored, and the main version is always returned unchanged.
        return mainVersion;
    }
}
