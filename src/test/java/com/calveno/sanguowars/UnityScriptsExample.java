package com.calveno.sanguowars;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the game's activity from the manifest, then plays the Unity scripts' part.
 * Each message that Unity receives is printed by the UnityPlayer stand-in. It pays for nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {

    @Test
    public void play() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        SplashPermissionActivity activity = Robolectric.buildActivity(SplashPermissionActivity.class, launcher).setup().get();

        activity.getIAPProducts(new String[]{"sg_gift_grow", "sg_gift_supergrow"}, new String[]{"sg_vip_month"});
        activity.googleplayBuy("sg_gift_grow", "0.99");
        activity.googleplayBuy("sg_gift_unknown", "1.99");
        activity.getSubState();
        activity.getPurchasesList();
        System.out.println("getConfigVersion(0.0.4, 0.0.5) = " + activity.getConfigVersion("0.0.4", "0.0.5"));
    }
}
