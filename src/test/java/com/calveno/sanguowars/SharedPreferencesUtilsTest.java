/*
 * Checks, against Robolectric's application context, three things: a stored value reads back;
 * clearAll given a key drops only that key while others stay; clear drops the rest, each read
 * falling back to the default "none".
 */
package com.calveno.sanguowars;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesUtilsTest {

    @Test
    public void setGetClearOneAndAll() {
        // Values persist across the steps of this one test, so each assertion depends on the
        // writes and clears above it.
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferencesUtils.setParam(context, "play_json", "{}");
        SharedPreferencesUtils.setParam(context, "other", "kept");
        assertEquals("{}", SharedPreferencesUtils.getParam(context, "play_json", "none"));

        SharedPreferencesUtils.clearAll(context, "play_json");
        assertEquals("none", SharedPreferencesUtils.getParam(context, "play_json", "none"));
        assertEquals("kept", SharedPreferencesUtils.getParam(context, "other", "none"));

        SharedPreferencesUtils.clear(context);
        assertEquals("none", SharedPreferencesUtils.getParam(context, "other", "none"));
    }
}
