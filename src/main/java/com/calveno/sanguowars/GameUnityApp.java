/*
 * Application subclass whose onCreate only runs the MultiDexApplication base startup.
 */
package com.calveno.sanguowars;

import androidx.multidex.MultiDexApplication;

public class GameUnityApp extends MultiDexApplication {

    final String TAG = "SG";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initSDK() {
    }

    void initADSDK() {
    }

}
