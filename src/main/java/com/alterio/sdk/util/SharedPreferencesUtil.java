/*
 * Reads, writes and removes String values in one app-private preferences file named by NAME.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value of the SDK lives in one private preferences file.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "alterio_sdk";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getValue(Context context, String key, String defaultValue) {
        return get(context).getString(key, defaultValue);
    }

    /**
     * commit writes synchronously, so the value can be read as soon as the call returns, as the
     * tests rely on.
     */
    public static void saveValue(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    public static void removeValue(Context context, String key) {
        get(context).edit().remove(key).commit();
    }
}
