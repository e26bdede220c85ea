/*
 * Saves, reads and removes string values in one private preferences file named by FILE_NAME,
 * opened from the given Context on each call. Writes use commit, so they finish before the method
 * returns.
 */
package com.calveno.sanguowars;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "gp_date";

    public static void setParam(Context context, String key, String object) {
        // getClass makes a null value throw NullPointerException before anything is written.
        String type = object.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, object);
        editor.commit();
    }

    /**
     * The default is cast to String, so a non-String default throws ClassCastException; the stored
     * string comes back as an Object.
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, (String) defaultObject);

    }


    /**
     * Removes every key in the file, unlike clearAll, which removes only the given key.
     */
    public static void clear(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * 清除指定的键值
     *
     * @param context
     * @param key
     */
    public static void clearAll(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
