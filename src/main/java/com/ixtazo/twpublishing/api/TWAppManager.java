/*
 * Reads two app settings from the default SharedPreferences, each with a fallback when the key was
 * never stored. The login subscription type falls back to SUBSCRIPTIONTYPE_DIGITAL, and the
 * all-publications flag falls back to false.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's configuration, read from the app's preferences
 */
public class TWAppManager {

    /**
     * @return the subscription type this app sends when a user logs in with email and password
     */
    public static String getSubscriptionClientType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("SubscriptionClientType", TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL);
    }

    /**
     * @return true if one subscription gives access to all the app's publications
     */
    public static boolean oneSubscriptionTypeAllAvailable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("OneSubscriptionTypeAllAvailable", false);
    }
}
