/*
 * Handles logging in, checking in-app subscriptions and requesting password reminders, and keeps
 * the resulting account data in the private "login_prefs" preferences file. authenticate and
 * authenticateLoggedInUser run a ValidateTask, and authenticateInAppSubscription runs a
 * ValidateInAppSubscriptionTask; each hands the network call to TWLoginHelperParser off the main
 * thread and then reports back through the single registered listener. The parser writes results
 * through the static store methods, and isLoggedIn, the getters and logoutUser read or clear those
 * same keys, so any code holding a Context can query the session without an instance.
 * setOnSubscriptionsHelperListener must be called before any request, because every outcome of the
 * instance methods is delivered only through that listener.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.parser.TWLoginHelperParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.net.URLEncoder;

/**
 * <p/>
 * Class used to implement the basic interaction between the api and the client code for loggin in,
 * resetting a password, reading the user email and password from preferences (used for building the post object)
 * and storing user info into the preferences from the login response.
 */
public class TWLoginHelper {

    /**
     * Name of the shared preferences file that every static accessor here opens in private mode;
     * all session keys, such as SubscriptionEmail, SubscriptionID and LoggedIn, live in it.
     */
    private static final String PREFS_NAME = "login_prefs";
    /**
     * Action of the broadcast sent after a successful email/password login; it is sent just before
     * the listener's onLoginResult is called.
     */
    public static final String INTENT_ACTION_USER_LOGGED_IN = "userLoggedIn";

    private static final String TAG = "TWLoginHelper";
    /**
     * Values of the stored SubscriptionType; only GOOGLE is checked here, by isLoggedIn, so that
     * an in-app session counts as logged in without an email and password.
     */
    public static final String SUBSCRIPTIONTYPE_DIGITAL = "DIGITAL";
    public static final String SUBSCRIPTIONTYPE_PAPER = "PAPER";
    public static final String SUBSCRIPTIONTYPE_GOOGLE = "GOOGLE";

    private final Context mContext;
    /**
     * Single callback for every request of this instance; each setter call replaces the previous
     * one, and the field is read when a result arrives, not when the request starts.
     */
    private onSubscriptionsHelperListener listener;

    /**
     * Listener used to report either a successful result or the exception
     * if one took place
     */
    public static abstract class onSubscriptionsHelperListener {
        /**
         * Called when a login, an in-app validation or a password request succeeds.
         */
        public abstract void onLoginResult();
        /**
         * Receives the failure; the exception can be null when no stored credentials exist or when
         * validation returned false without raising an error.
         */
        public abstract void onApiException(TWApiException e);
    }

    public TWLoginHelper(Context context) {
        mContext = context;
    }

    public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Method used to log in a user and store it in the application preferences
     *
     * @param email user email
     * @param password user password
     */
    public void authenticate(String email, String password) {
        // Runs asynchronously; the parser stores credentials only if the server accepts them, so a
        // rejected login writes nothing.
        new ValidateTask().execute(email, password);
    }



    /**
     * Method used to re-authenticate the user with the credentials stored in the preferences
     *
     */
    public void authenticateLoggedInUser() {
        // Both values must be present; a stored email with a null password counts as having no
        // credentials.
        if (TWLoginHelper.getEmail(mContext) != null && TWLoginHelper.getPassword(mContext) != null) {
            new ValidateTask().execute(TWLoginHelper.getEmail(mContext), TWLoginHelper.getPassword(mContext));
        } else {
            // Reported synchronously on the caller's thread with a null exception, so the listener
            // must already be set and must accept null.
            listener.onApiException(null);
        }
    }

    /**
     * Task used to authenticate the user
     */
    private class ValidateTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask orders these two
         * steps, so no extra synchronisation is used.
         */
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result;
            try {
                String email = params[0];
                String password = params[1];

                TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
                // True only after the server reports success and the data has been stored; false
                // covers a null response or JSON the parser cannot read.
                result = parser.validateUser(email, password);
            } catch (TWApiException e) {
                result = false;
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both checks are needed: a false result with no exception, for example after a null
            // response, still goes to onApiException, but with a null argument.
            if (result && mException == null) {
                // Broadcast only for email/password logins; the in-app task below reports success
                // without it.
                Intent in = new Intent(INTENT_ACTION_USER_LOGGED_IN);
                mContext.sendBroadcast(in);
                listener.onLoginResult();
            }
            else listener.onApiException(mException);
        }
    }


    /**
     * TAsk used to authenticate an in app purchase subscription
     */
    private class ValidateInAppSubscriptionTask extends AsyncTask<String, Void, Boolean> {
        TWApiException mException;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result;
            try {
                TWLoginHelperParser parser = new TWLoginHelperParser(mContext);
                // Sends the SubscriptionID already held in preferences, which is 0 if none is
                // stored.
                result = parser.validateInAppSubscription();
            } catch (TWApiException e) {
                result = false;
                mException = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && mException == null) listener.onLoginResult();
            else listener.onApiException(mException);
        }
    }

    /**
     * Method used to retrieve basic user info from the shared preferences
     *
     * @param context application context
     * @param preference name of the preference to return
     * @return the string value of the given parameter from the shared preferences
     */
    public static String getPreference(Context context, String preference) {
        // Reads any string key of the login preferences and returns null when the key is absent.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(preference, null);
    }

    /**
     * Method used to authenticate the user from an in app purchase
     */
    public void authenticateInAppSubscription() {
        // As with authenticate, the result arrives on the listener; a successful response
        // overwrites SubscriptionID and SubscriptionType and sets LoggedIn.
        new ValidateInAppSubscriptionTask().execute();
    }

    /**
     * Method used to request the password of a given subscription to be sent
     *
     * @param email the subcription email
     */
    public void sendPassword(String email) {
        try {
            PackageManager manager = mContext.getPackageManager();
            // The app's versionName is sent as the version parameter; a NameNotFoundException here
            // falls through to the catch below.
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            String version = info.versionName;
            // Builds a GET query from the user and session IDs in TWPreferencesHelper, the
            // URL-encoded email (the literal text null when email is null), the device, the
            // version and the download token.
            String URL = TWApiClient.getApiUrl(mContext) + "SendPassword.xhtml?UserID="
                    + TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID")
                    + "&SessionID="
                    + TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID")
                    + "&email=" + (email != null ? URLEncoder.encode(email, "UTF-8") : null) + "&Device=Android&version=" + version + "&downloadToken=" + TWPreferencesHelper.getDownloadToken(mContext);

            // This local name shadows the listener field, which is why the callbacks below reach
            // the field through TWLoginHelper.this.
            RecurrentAndroidQuery.RecurrentQueryListener<XmlDom> listener = new RecurrentAndroidQuery.RecurrentQueryListener<XmlDom>() {
                @Override
                public void onQuerySuccess(XmlDom xml) {
                    // A non-empty Status element means the server refused the request and its
                    // StatusMessage text becomes the exception message; an empty Status counts as
                    // success.
                    if (xml.text("Status").length() > 0) {
                        TWLoginHelper.this.listener.onApiException(new TWApiException(xml.text("StatusMessage")));
                    } else {
                        TWLoginHelper.this.listener.onLoginResult();
                    }
                }

                @Override
                public void onQueryFailure() {
                    // Transport failures get a fixed localised message instead of text from the
                    // server.
                    TWLoginHelper.this.listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
                }
            };
            TWApiClient client = new TWApiClient(mContext);
            client.executeAsync(URL, XmlDom.class, listener);

        } catch (Exception e) {
            // Here listener is the field again, because the local variable is out of scope in the
            // catch; an encoding error or any other failure while building the request ends up
            // here.
            if (mContext != null) listener.onApiException(new TWApiException(mContext.getString(R.string.lost_password_fail)));
        }
    }

    /**
     * Methid used to retrieve the stored subscriber email
     *
     * @param context application context
     * @return user subscription email
     */
    public static String getEmail(Context context) {
        // A null context yields null instead of an exception, which authenticateLoggedInUser then
        // treats as having no stored credentials.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return settings.getString("SubscriptionEmail", null);
        }
        return null;

    }

    /**
     * Methid used to retrieve the stored subscriber password
     *
     * @param context
     * @return user subscription password
     */
    public static String getPassword(Context context) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return settings.getString("SubscriptionPassword", null);
        }
        return null;
    }

    /**
     * Methid used to retrieve the stored subscriber type
     *
     * @param context
     * @return user subscription type
     */
    public static String getSubscriptionType(Context context) {
        // Returns null until storeUserCredentials or storeInAppSubscriptionCredentials has written
        // a type; the parser may store "all" instead of the server's value.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("SubscriptionType", null);
    }

    /**
     * Methid used to retrieve the stored subscription reference (used for paper subscriptions)
     *
     * @param context
     * @return user subscription reference code (used for subsciptions made from paper)
     */
    public static String getSubscriptionReference(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("SubscriptionReference", null);
    }

    /**
     * Methid used to retrieve the stored subscription ID
     *
     * @param context
     * @return user subscription ID, 0 if none is stored
     */
    public static int getSubscriptionID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // 0 doubles as the marker for no subscription: isLoggedIn rejects a GOOGLE session with ID
        // 0, and resetUserCredentials writes 0 back.
        return settings.getInt("SubscriptionID", 0);
    }

    /**
     * Returns a boolean value from the application shared preferences
     *
     * @param context
     * @param key parameter name
     * @return boolean value fro the parameter
     */
    public static boolean getBooleanForKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Absent keys read as false, so a fresh install counts as logged out.
        return settings.getBoolean(key, false);
    }

    /**
     * Store the user email and password in the application shared preferences
     *
     * @param context
     * @param password
     * @param email
     */
    public static void storeUserEmailAndPassword(Context context, String password, String email) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SubscriptionPassword", password);
        editor.putString("SubscriptionEmail", email);
        // commit writes to disk synchronously and blocks the calling thread; the parser calls this
        // from the background task.
        editor.commit();
    }

    /**
     * Store the all user info from the login response in the application shared preferences
     *
     * @param context
     * @param subscriptionID
     * @param firstname
     * @param lastName
     * @param type
     * @param reference
     * @param subscriptionUserReference
     */
    public static void storeUserCredentials(Context context, int subscriptionID, String firstname, String lastName, String type, String reference, String subscriptionUserReference) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("SubscriptionID", subscriptionID);
        editor.putString("SubscriptionFirstName", firstname);
        editor.putString("SubscriptionLastName", lastName);
        editor.putString("SubscriptionType", type);
        editor.putString("SubscriptionReference", reference);
        editor.putString("SubscriptionUserReference", subscriptionUserReference);
        // Setting LoggedIn here, together with the storeUserEmailAndPassword call the parser makes
        // just before, satisfies the second branch of isLoggedIn.
        editor.putBoolean("LoggedIn", true);
        if (reference != null) editor.putString("SubscriptionReference", reference);
        editor.commit();
    }

    /**
     * Store the "In App" subscription data in application preferences
     *
     * @param context
     * @param subscriptionID
     * @param type
     */
    public static void storeInAppSubscriptionCredentials(Context context, int subscriptionID, String type) {
        Log.w(TAG, "storeInAppSubscriptionCredentials " + subscriptionID + " type " + type);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("SubscriptionID", subscriptionID);
        editor.putString("SubscriptionType", type);
        // In-app sessions store no email or password, so isLoggedIn accepts them only through the
        // GOOGLE type and a non-zero ID.
        editor.putBoolean("LoggedIn", true);
        editor.commit();
    }

    /**
     * Changes only the flag; the stored email, password and subscription data remain, so setting
     * it back to true restores a logged-in state while those values are still present.
     */
    public static void setLoggedIn(boolean loggedIn, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("LoggedIn", loggedIn);
        editor.commit();
    }


    /**
     * Resets the stored user credentials
     *
     * @param context
     */
    private static void resetUserCredentials(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The ID goes back to 0, which getSubscriptionID and isLoggedIn treat as no subscription.
        editor.putInt("SubscriptionID", 0);
        editor.putString("SubscriptionFirstName", null);
        editor.putString("SubscriptionLastName", null);
        editor.putString("SubscriptionType", null);
        editor.putString("SubscriptionPassword", null);
        editor.putString("SubscriptionEmail", null);
        editor.putString("SubscriptionReference", null);
        editor.putBoolean("LoggedIn", false);
        editor.commit();
    }

    /**
     * Checks if a user is logged in (either a stored GOOGLE subscription, or stored
     * SubscriptionEmail and SubscriptionPassword, with the LoggedIn flag set)
     *
     * @param context
     * @return true if logged in, otherwise false
     */
    public static boolean isLoggedIn(Context context) {
        if (context != null) {

            // Example: LoggedIn true, SubscriptionID 42 and type GOOGLE return true here even with
            // no email stored; after logoutUser the ID is 0 and the email and password are
            // cleared, so both branches fail.
            if (getBooleanForKey(context, "LoggedIn") && getSubscriptionID(context) != 0 &&
                    getSubscriptionType(context).equals(SUBSCRIPTIONTYPE_GOOGLE)) {
                return true;
            } else if (getEmail(context) != null && getPassword(context) != null && getBooleanForKey(context, "LoggedIn")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method used to log out user
     *
     * @param context
     */
    public static void logoutUser(Context context) {
        // Clears only the stored session; no server call is made and no listener is notified.
        resetUserCredentials(context);
    }

}
