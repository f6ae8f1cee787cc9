/*
 * Reads single values from the default SharedPreferences. A missing int reads as 0, so an absent
 * key can't be told from a stored 0, and a missing token reads as null.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads values from the app's preferences
 */
public class TWPreferencesHelper {

    /**
     * @return the int value stored for the key, 0 if none is stored
     */
    public static int getIntvalue(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * @return the stored download token, null if none is stored
     */
    public static String getDownloadToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("DownloadToken", null);
    }
}
