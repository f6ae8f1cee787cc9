/*
 * Drives TWLoginHelper's api methods over HTTP against a PublisherApiStandIn bound to the api_url
 * port, checking both the listener's answer and what stays stored. setUp starts the default
 * server, which answers every subscription as unpaid; paid() swaps in PaidApi, which answers paid
 * and keeps the request. Tests block on Answer.await, and tearDown stops whichever server api
 * holds, freeing the port.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ixtazo.twpublishing.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.PublisherApiStandIn;

/** The methods that call the api, from TWLoginHelper over HTTP to the stand-in in stubs/ */
@RunWith(RobolectricTestRunner.class)
public class TWLoginHelperApiTest {

    /** The stand-in answering paid, here alone: it keeps the last request */
    static class PaidApi extends PublisherApiStandIn {
        JSONObject request;

        PaidApi() throws IOException {
            super(port());
        }

        @Override
        protected JSONObject validateSubscription(JSONObject request) throws JSONException {
            this.request = request;
            // Echoes the requested SubscriptionType, so a test can tell whether the helper stores
            // the answered type or a value of its own.
            return new JSONObject().put("Status", "success").put("SubscriptionID", 42)
                    .put("SubscriptionFirstName", "Ann").put("SubscriptionLastName", "Lee")
                    .put("SubscriptionType", request.getString("SubscriptionType"));
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final TWLoginHelper helper = new TWLoginHelper(context);
    private final Answer answer = new Answer();
    private PublisherApiStandIn api;

    private static int port() {
        return Uri.parse(TWApiClient.getApiUrl(RuntimeEnvironment.getApplication())).getPort();
    }

    @Before
    public void setUp() throws IOException {
        helper.setOnSubscriptionsHelperListener(answer);
        api = new PublisherApiStandIn(port());
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private PaidApi paid() throws IOException {
        // Only one server can bind the port, so the running one stops first. Keeping the new one
        // in api lets tearDown stop it.
        api.stop();
        PaidApi paid = new PaidApi();
        api = paid;
        return paid;
    }

    @Test
    public void refusedLoginReportsTheStatusMessageAndLogsOut() throws Exception {
        // In-app GOOGLE credentials count as logged in, so the assertions show that a refused
        // email login is expected to log out. The request goes with the default DIGITAL type,
        // which gets E7.
        TWLoginHelper.storeInAppSubscriptionCredentials(context, 7, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);

        helper.authenticate("ann@example.com", "secret");

        assertEquals("E7", answer.await().exception.getMessage());
        assertFalse(TWLoginHelper.isLoggedIn(context));
        assertNull(TWLoginHelper.getEmail(context));
    }

    @Test
    public void failedLoginKeepsTheStoredSubscriber() throws Exception {
        TWLoginHelper.storeUserEmailAndPassword(context, "secret", "ann@example.com");
        TWLoginHelper.storeUserCredentials(context, 42, "Ann", "Lee", "DIGITAL", null, null);
        // With no server listening the connection fails, so the exception comes from the client,
        // not from an api answer.
        api.stop();

        helper.authenticate("bob@example.com", "wrong");

        assertTrue(answer.await().exception != null);
        // The attempted email and password are expected not to replace the stored ones when the
        // call fails.
        assertEquals("ann@example.com", TWLoginHelper.getEmail(context));
        assertEquals("secret", TWLoginHelper.getPassword(context));
    }

    @Test
    public void paidLoginStoresTheSubscriberAndBroadcasts() throws Exception {
        PaidApi paid = paid();
        // commit writes at once, so the flag is set before authenticate runs. With it set, the
        // stored type is expected to be "all", not the "DIGITAL" that was sent and echoed back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("OneSubscriptionTypeAllAvailable", true).commit();

        helper.authenticate("ann@example.com", "secret");

        assertTrue(answer.await().loginResult);
        assertEquals("DIGITAL", paid.request.getString("SubscriptionType"));
        assertEquals("secret", paid.request.getString("Password"));
        assertTrue(TWLoginHelper.isLoggedIn(context));
        assertEquals(42, TWLoginHelper.getSubscriptionID(context));
        assertEquals("all", TWLoginHelper.getSubscriptionType(context));
        assertEquals("Ann", TWLoginHelper.getPreference(context, "SubscriptionFirstName"));
        assertEquals(TWLoginHelper.INTENT_ACTION_USER_LOGGED_IN,
                shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void storedUserLogsInAgainOnlyWithStoredCredentials() throws Exception {
        // There is no await here: with nothing stored, the listener must already have answered,
        // without an exception, when the call returns.
        helper.authenticateLoggedInUser();
        assertTrue(answer.answered);
        assertNull(answer.exception);

        PaidApi paid = paid();
        TWLoginHelper.storeUserEmailAndPassword(context, "secret", "ann@example.com");
        Answer again = new Answer();
        helper.setOnSubscriptionsHelperListener(again);
        helper.authenticateLoggedInUser();

        assertTrue(again.await().loginResult);
        assertEquals("ann@example.com", paid.request.getString("Email"));
    }

    @Test
    public void refusedInAppSubscriptionReportsCodeAndStatusAndLogsOut() throws Exception {
        TWLoginHelper.storeInAppSubscriptionCredentials(context, 7, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);

        helper.authenticateInAppSubscription();

        // For the in-app call the expected message joins the StatusMessage and the Status, here
        // "E21" and "error".
        assertEquals("E21 - error", answer.await().exception.getMessage());
        assertFalse(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void paidInAppSubscriptionIsStored() throws Exception {
        PaidApi paid = paid();
        TWLoginHelper.storeInAppSubscriptionCredentials(context, 7, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);

        helper.authenticateInAppSubscription();

        assertTrue(answer.await().loginResult);
        // The request carries the stored in-app id 7, while the stored id becomes the 42 from the
        // answer.
        assertEquals(7, paid.request.getInt("SubscriptionId"));
        assertEquals(42, TWLoginHelper.getSubscriptionID(context));
        assertTrue(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void sendPasswordReportsSentOrTheApiMessage() throws Exception {
        helper.sendPassword("ann@example.com");
        assertTrue(answer.await().loginResult);

        Answer empty = new Answer();
        helper.setOnSubscriptionsHelperListener(empty);
        // An empty email gets an error Status, and its StatusMessage is expected to reach the
        // listener as the exception's message.
        helper.sendPassword("");
        assertEquals("Please enter the email address of your subscription.", empty.await().exception.getMessage());
    }

    @Test
    public void sendPasswordIsTriedAgainBeforeItReportsFailure() throws Exception {
        api.stop();
        int[] calls = {0};
        api = new PublisherApiStandIn(port()) {
            @Override
            protected String sendPassword(String email) {
                // The first answer is not XML and is expected to count as a failed try, so the
                // valid answer on the second try must reach the listener.
                return ++calls[0] == 1 ? "no xml" : super.sendPassword(email);
            }
        };
        helper.sendPassword("ann@example.com");
        assertTrue(answer.await().loginResult);

        api.stop();
        Answer failed = new Answer();
        helper.setOnSubscriptionsHelperListener(failed);
        helper.sendPassword("ann@example.com");
        // With the server stopped every try fails, and after the last one the listener is expected
        // to get the lost_password_fail string.
        assertEquals(context.getString(R.string.lost_password_fail), failed.await().exception.getMessage());
    }
}
