/*
 * Drives SplashPermissionActivity's Play billing bridge against the store kept in BillingClient's
 * static state, and checks, in order, the JSON messages handed to UnityPlayer. Before each test,
 * launch empties the store, GPIAPUtils' static client and callback, and the recorded messages,
 * then builds the activity from the launcher intent, so no test sees another's purchases. Tests
 * flip BillingClient.setPaying or setConnectionResponse to pick a branch. boughtUnhandled puts an
 * owned, unacknowledged purchase straight into the store, so recovery calls such as
 * getPurchasesList and getSubState have something to find. received and message decode the
 * recorded messages for the assertions.
 */
package com.calveno.sanguowars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashPermissionActivityTest {
    /**
     * Both ids are expected to resolve as inapp products, giving two entries in OnProductsSucceed,
     * while VIP resolves only as a subscription.
     */
    private static final String[] GIFTS = {"sg_gift_grow", "sg_gift_supergrow"};
    private static final String VIP = "sg_vip_month";

    private Intent launcher;
    private ActivityController<SplashPermissionActivity> controller;
    private SplashPermissionActivity activity;

    @Before
    public void launch() {
        // The store is static and outlives each test, so it is reset first; GPIAPUtils' static
        // client and callback are cleared so that none carries over from an earlier test.
        BillingClient.reset();
        GPIAPUtils.billingClient = null;
        GPIAPUtils.gPCallback = null;
        // sentMessages is a static list that would otherwise keep earlier tests' messages and
        // shift every index used by message and received.
        UnityPlayer.sentMessages.clear();
        // Taken from the manifest's launcher entry rather than named by class, so the first test
        // can check that the manifest points at SplashPermissionActivity.
        launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() takes the activity through create, start and resume before any test body calls
        // into it.
        controller = Robolectric.buildActivity(SplashPermissionActivity.class, launcher).setup();
        activity = controller.get();
    }

    /** What Unity received, each as "method param". */
    private static List<String> received() throws JSONException {
        // Each message must be a JSON object with string fields method and param; getString throws
        // JSONException if either is missing, failing the test. Example:
        // {"method":"OnIAP","param":"Error"} becomes "OnIAP Error".
        List<String> calls = new ArrayList<>();
        for (String message : UnityPlayer.sentMessages) {
            JSONObject json = new JSONObject(message);
            calls.add(json.getString("method") + " " + json.getString("param"));
        }
        return calls;
    }

    /**
     * Indexes count messages from zero, in send order since launch; an index past the end throws
     * IndexOutOfBoundsException.
     */
    private static JSONObject message(int index) throws JSONException {
        return new JSONObject(UnityPlayer.sentMessages.get(index));
    }

    /** Buys as if the game had died before handling it: owned, unacknowledged, unconsumed. */
    private Purchase boughtUnhandled(String sku, String type) {
        // Paying is on only for this one flow and off again before returning, so the activity's
        // own later buys stay unpaid unless a test turns paying on.
        BillingClient.setPaying(true);
        List<Purchase> bought = new ArrayList<>();
        // A separate client whose listener only collects the purchase, so nothing reaches the
        // activity or Unity; the purchase still lands in the shared owned list.
        BillingClient store = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> bought.addAll(purchases)).build();
        // With the default OK response the connection is ready as soon as startConnection returns,
        // so both callbacks can stay empty.
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Callbacks run synchronously, so by the next line the query has found the entry and the
        // flow has bought it; an id missing from the catalogue makes details.get(0) throw.
        store.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).setType(type).build(),
                (result, details) -> store.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        BillingClient.setPaying(false);
        // This is the very object the store keeps, so acknowledging it through the activity shows
        // on the returned purchase.
        return bought.get(0);
    }

    @Test
    public void launchesFromManifestAndTakesNewIntents() {
        // GameUnityApp is expected as the manifest's application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameUnityApp);
        assertEquals(SplashPermissionActivity.class.getName(), launcher.getComponent().getClassName());
        assertSame(activity, SplashPermissionActivity.getInstance());
        Intent next = new Intent(Intent.ACTION_VIEW);
        // newIntent delivers the intent as a relaunch would; the activity is expected to adopt it
        // as its current intent.
        controller.newIntent(next);
        assertSame(next, activity.getIntent());
    }

    @Test
    public void getIAPProductsConnectsAndListsBothTypes() throws JSONException {
        // With a connection answering OK and nothing paid, three messages are expected in this
        // order: products, then subscriptions, then connection success; the price and currency
        // come from the catalogue entry for sg_gift_grow.
        activity.getIAPProducts(GIFTS, new String[]{VIP});

        assertEquals("OnProductsSucceed", message(0).getString("method"));
        JSONObject grow = new JSONObject(message(0).getString("param")).getJSONObject("sg_gift_grow");
        assertEquals("US$0.99", grow.getString("price"));
        assertEquals("USD", grow.getString("currency"));
        assertEquals("inapp", grow.getString("type"));
        assertEquals(2, new JSONObject(message(0).getString("param")).length());
        assertEquals("OnSubscribeSucceed", message(1).getString("method"));
        assertTrue(new JSONObject(message(1).getString("param")).has(VIP));
        assertEquals("OnIAPConnectionSucceed", message(2).getString("method"));
    }

    @Test
    public void productListsLeaveOutIdsOfOtherTypesOrUnknown() throws JSONException {
        // From a mixed list only the id that is known and of type inapp comes back; the
        // subscription and the unknown id are dropped, and asking for subscriptions with inapp ids
        // gives an empty object.
        activity.getProductsList(new String[]{"sg_gift_grow", VIP, "sg_unknown"});
        activity.getSubscribeList(GIFTS);

        assertEquals(Arrays.asList("sg_gift_grow"), keys(message(0).getString("param")));
        assertEquals("OnSubscribeSucceed {}", received().get(1));
    }

    private static List<String> keys(String json) throws JSONException {
        List<String> keys = new ArrayList<>();
        new JSONObject(json).keys().forEachRemaining(keys::add);
        return keys;
    }

    @Test
    public void failedConnectionsSendFailures() throws JSONException {
        // SERVICE_DISCONNECTED makes startConnection call onBillingServiceDisconnected, which is
        // expected to surface as Error. Code 3 instead ends setup with a failed result, and its
        // code is expected as the param. The buy also runs under code 3 and is expected to send
        // OnIAP Error.
        BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        activity.getIAPProducts(GIFTS, new String[]{VIP});
        activity.getSubState();
        BillingClient.setConnectionResponse(3);
        activity.getProductsList(GIFTS);
        activity.getSubscribeList(new String[]{VIP});
        activity.googleplayBuy("sg_gift_grow", "0.99");

        assertEquals(Arrays.asList("OnIAPConnectionFailed Error", "OnCheckSubs Error",
                "OnProducstFailed 3", "OnSubscribeFailed 3", "OnIAP Error"), received());
    }

    @Test
    public void paidBuyIsAcknowledgedKeptAndConsumed() throws JSONException {
        // One paid buy is expected to send exactly one message, which carries productId and
        // orderId beside the method. The purchase JSON is expected under GPIAPUtils.SpKey, with
        // the account id the activity passed to the flow.
        BillingClient.setPaying(true);
        activity.googleplayBuy("sg_gift_grow", "0.99");

        assertEquals(1, UnityPlayer.sentMessages.size());
        JSONObject success = message(0);
        assertEquals("OnIAP Success", received().get(0));
        assertEquals("sg_gift_grow", success.getString("productId"));
        JSONObject kept = new JSONObject((String) SharedPreferencesUtils.getParam(activity, GPIAPUtils.SpKey, ""));
        assertEquals(success.getString("orderId"), kept.getString("orderId"));
        assertEquals("accountid", kept.getString("obfuscatedAccountId"));
        // No further message is expected, meaning the bought item has already been consumed and
        // nothing remains owned.
        activity.getPurchasesList();
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void buyUnpaidOrUnknownSendsError() throws JSONException {
        // The first buy is unpaid, so the flow ends USER_CANCELED; the second is paid, but its id
        // is not in the catalogue. Both are expected to send OnIAP Error and store nothing under
        // SpKey.
        activity.googleplayBuy("sg_gift_grow", "0.99");
        BillingClient.setPaying(true);
        activity.googleplayBuy("sg_unknown", "1.99");

        assertEquals(Arrays.asList("OnIAP Error", "OnIAP Error"), received());
        assertEquals("", SharedPreferencesUtils.getParam(activity, GPIAPUtils.SpKey, ""));
    }

    @Test
    public void subscribesOnlyOncePaid() throws JSONException {
        // Unpaid, then paid: each attempt sends exactly one message.
        activity.googleplaySubs(VIP);
        BillingClient.setPaying(true);
        activity.googleplaySubs(VIP);

        assertEquals(Arrays.asList("OnSubs Error", "OnSubs Success"), received());
    }

    @Test
    public void subStateFollowsAutoRenewingSubscription() throws JSONException {
        // Before any purchase nothing is owned, which is expected as NoSubs; after a subscription
        // is planted, which reports autoRenewing true, the same call is expected to report
        // Success.
        activity.getSubState();
        boughtUnhandled(VIP, BillingClient.SkuType.SUBS);
        activity.getSubState();

        assertEquals(Arrays.asList("OnCheckSubs NoSubs", "OnCheckSubs Success"), received());
    }

    @Test
    public void purchasesListConsumesOwnedPurchases() throws JSONException {
        // The planted purchase is reported once, with its own order id; the second call finds
        // nothing, so the first call is expected to have consumed it.
        Purchase owned = boughtUnhandled("sg_gift_supergrow", BillingClient.SkuType.INAPP);
        activity.getPurchasesList();
        activity.getPurchasesList();

        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals("OnIAP Success", received().get(0));
        assertEquals("sg_gift_supergrow", message(0).getString("productId"));
        assertEquals(owned.getOrderId(), message(0).getString("orderId"));
    }

    @Test
    public void playVerifyAcknowledgesOnce() {
        Purchase purchase = boughtUnhandled(VIP, BillingClient.SkuType.SUBS);
        // Connects GPIAPUtils' shared client, with null as the second argument, so that playVerify
        // and handleAcknowledgePurchase reach the store.
        GPIAPUtils.startConnection(activity, null);
        activity.playVerify(purchase);
        assertTrue(purchase.isAcknowledged());

        List<Integer> errors = new ArrayList<>();
        // A second acknowledgement of the same purchase is expected to end in onError with code
        // 18; onSucceed would record 0 instead.
        GPIAPUtils.handleAcknowledgePurchase(purchase, new GPCallback() {
            @Override
            public void onSucceed(Purchase purchase) {
                errors.add(0);
            }

            @Override
            public void onError(int code, String error) {
                errors.add(code);
            }
        });
        assertEquals(Arrays.asList(18), errors);
    }

    @Test
    public void consumptionOnlyOfOwnedTokensWhileConnected() {
        // Two separate purchases of the same id, each with its own random token.
        Purchase first = boughtUnhandled("sg_gift_grow", BillingClient.SkuType.INAPP);
        Purchase second = boughtUnhandled("sg_gift_grow", BillingClient.SkuType.INAPP);
        List<String> results = new ArrayList<>();
        ConsumptionCallback record = new ConsumptionCallback() {
            @Override
            public void onSucceed() {
                results.add("consumed");
            }

            @Override
            public void onError(String error) {
                results.add("error");
            }
        };
        GPIAPUtils.startConnection(activity, null);
        // The first consumption removes the purchase, so repeating it finds no such token and
        // fails. The second purchase is still owned but is expected to fail after onDeta.
        GPIAPUtils.consumption(first.getPurchaseToken(), record);
        GPIAPUtils.consumption(first.getPurchaseToken(), record);
        GPIAPUtils.onDeta();
        GPIAPUtils.consumption(second.getPurchaseToken(), record);

        assertEquals(Arrays.asList("consumed", "error", "error"), results);
    }

    @Test
    public void configVersionIsMain() {
        // Given two versions, the second is expected back.
        assertEquals("0.0.5", activity.getConfigVersion("0.0.4", "0.0.5"));
    }
}
