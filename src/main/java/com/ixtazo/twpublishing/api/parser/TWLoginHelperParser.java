/*
 * Makes the blocking Validate_Subscription calls behind TWLoginHelper's background tasks and
 * writes accepted sessions into its preferences. Each method fills TWApiClient's default post
 * object and posts it synchronously. It then takes one of three paths: it stores the returned
 * subscription data and returns true; it logs the user out for certain status messages and throws
 * TWApiException; or it returns false when the response is null or lacks expected fields.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TWLoginHelperParser {

    private static final String TAG ="TWLoginHelperParser";
    private final Context mContext;


    public TWLoginHelperParser(Context context) {
        mContext = context;
    }


    /**
     * Blocks on apiClient.execute, so it is called from ValidateTask's background thread.
     */
    public boolean validateUser(String email, String password) throws TWApiException {
        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            jsonPostObject.put("Email", email);
            jsonPostObject.put("Password", password);
            // The subscription type sent is the app's client type, not any value stored from an
            // earlier login.
            jsonPostObject.put("SubscriptionType", TWAppManager.getSubscriptionClientType(mContext));

            // the post object holds the password, so it is not logged
            Log.e(TAG, "jsonPostObject built for " + email);
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);
            Log.e(TAG, "jsonResult "+jsonResult);

            if (jsonResult != null) {
                // Both spellings of success are accepted; a missing Status key throws
                // JSONException, which leads to the false return below.
                if (jsonResult.getString("Status").equalsIgnoreCase("success") ||jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    int subscriptionID = jsonResult.getInt("SubscriptionID");
                    String firstName = jsonResult.getString("SubscriptionFirstName");
                    String lastName = jsonResult.getString("SubscriptionLastName");
                    String subscriptionType = jsonResult.getString("SubscriptionType");
                    String subscriptionReference = null;
                    String subscriptionUserReference = null;

                    // The two reference fields are optional: if SubscriptionReference is missing,
                    // neither is read, and if only SubscriptionUserReference is missing, just that
                    // one stays null; login succeeds in both cases.
                    try {
                        subscriptionReference = jsonResult.getString("SubscriptionReference");
                        subscriptionUserReference = jsonResult.getString("SubscriptionUserReference");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // When the app offers one subscription type with all content available, the
                    // stored type is forced to "all" whatever the server returned.
                    if (TWAppManager.oneSubscriptionTypeAllAvailable(mContext)) subscriptionType = "all";
                    // Credentials are saved only after a successful reply, and before
                    // storeUserCredentials sets LoggedIn.
                    TWLoginHelper.storeUserEmailAndPassword(mContext, password, email);
                    TWLoginHelper.storeUserCredentials(mContext, subscriptionID, firstName, lastName, subscriptionType, subscriptionReference, subscriptionUserReference);
                    return true;
                }
                else {
                    String errorCode = jsonResult.getString("StatusMessage");
                    // For E7 and E21 the stored session is cleared before throwing, so isLoggedIn
                    // returns false afterwards; other codes leave it in place. The code itself
                    // becomes the exception message.
                    if (errorCode.equalsIgnoreCase("E7") || errorCode.equalsIgnoreCase("E21") ) TWLoginHelper.logoutUser(mContext);
                    throw new TWApiException(errorCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean validateInAppSubscription() throws TWApiException {
        TWApiClient apiClient = new TWApiClient(mContext);

        try {
            JSONObject jsonPostObject = apiClient.getDefaultJsonPostObject();
            // Sends the ID stored by an earlier in-app or email login, or 0 when none is stored.
            jsonPostObject.put("SubscriptionId", TWLoginHelper.getSubscriptionID(mContext));
            jsonPostObject.put("SubscriptionType", "GOOGLE");

            Log.e(TAG, "validateInAppSubscription!! jsonPostObject " + jsonPostObject);
            JSONObject jsonResult = apiClient.execute(TWApiClient.getApiUrl(mContext), "Session/SessionService.svc/json/Validate_Subscription", jsonPostObject);

            Log.e(TAG, "validateInAppSubscription!! jsonResult " + jsonResult);

            if (jsonResult != null) {
                if (jsonResult.getString("Status").equalsIgnoreCase("success") || jsonResult.getString("Status").equalsIgnoreCase("succes")) {
                    int subscriptionID = jsonResult.getInt("SubscriptionID");
                    String subscriptionType = jsonResult.getString("SubscriptionType");
                    TWLoginHelper.storeInAppSubscriptionCredentials(mContext, subscriptionID, subscriptionType);
                    return true;
                }
                else {
                    String errorCode = jsonResult.getString("StatusMessage");
                    // Only E21 logs the user out here, whereas validateUser also reacts to E7.
                    if (errorCode != null &&  errorCode.equalsIgnoreCase("E21")) TWLoginHelper.logoutUser(mContext);
                    // The message joins both fields; for example, StatusMessage E5 with Status
                    // failure gives "E5 - failure".
                    throw new TWApiException(jsonResult.getString("StatusMessage") + " - " + jsonResult.getString("Status"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

}
