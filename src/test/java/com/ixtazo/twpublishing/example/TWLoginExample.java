/*
 * Calls every TWLoginHelper method once, in an order that moves the stored subscriber through each
 * state. After each step it prints the listener's answer and what is stored. Email, password and
 * subscription id come from system properties, defaulting to empty strings and 1. A
 * PublisherApiStandIn on the api_url port answers the api calls and is stopped in finally, so the
 * port is released even when a step throws.
 */
package com.ixtazo.twpublishing.example;

import android.content.Context;
import android.net.Uri;

import com.ixtazo.twpublishing.api.Answer;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWLoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PublisherApiStandIn;

/**
 * Example: a client app calling each method of TWLoginHelper on the input of its command line, with Robolectric as
 * its host and the API stand-in from stubs/ in the same JVM. Not part of the test suite; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class TWLoginExample {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TWLoginHelper helper = new TWLoginHelper(context);

    @Test
    public void run() throws Exception {
        String email = System.getProperty("email", "");
        String password = System.getProperty("password", "");
        // A subscription property that is not a whole number throws NumberFormatException before
        // the server starts.
        int subscription = Integer.parseInt(System.getProperty("subscription", "1"));
        PublisherApiStandIn api = new PublisherApiStandIn(Uri.parse(TWApiClient.getApiUrl(context)).getPort());
        try {
            call("authenticate(email, password)", () -> helper.authenticate(email, password));
            call("authenticateLoggedInUser() with nothing stored", helper::authenticateLoggedInUser);
            TWLoginHelper.storeUserEmailAndPassword(context, password, email);
            show("storeUserEmailAndPassword(password, email)");
            call("authenticateLoggedInUser()", helper::authenticateLoggedInUser);

            // Stored again, since the refused login just above is expected to log out and clear
            // them.
            TWLoginHelper.storeUserEmailAndPassword(context, password, email);
            TWLoginHelper.storeUserCredentials(context, subscription, "First", "Last",
                    TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL, "REF-" + subscription, null);
            show("storeUserEmailAndPassword and storeUserCredentials(subscription, DIGITAL)");
            // Prints the state after only the flag is cleared, then after logoutUser, so the two
            // can be compared.
            TWLoginHelper.setLoggedIn(false, context);
            show("setLoggedIn(false)");
            TWLoginHelper.logoutUser(context);
            show("logoutUser()");

            TWLoginHelper.storeInAppSubscriptionCredentials(context, subscription, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
            show("storeInAppSubscriptionCredentials(subscription, GOOGLE)");
            call("authenticateInAppSubscription()", helper::authenticateInAppSubscription);
            call("sendPassword(email)", () -> helper.sendPassword(email));
        } finally {
            api.stop();
        }
    }

    private void call(String name, Runnable method) throws InterruptedException {
        // Each call gets a new listener, so a late answer from an earlier call lands on the old
        // Answer and is not printed under this step.
        Answer answer = new Answer();
        helper.setOnSubscriptionsHelperListener(answer);
        method.run();
        show(name + " -> listener: " + answer.await());
    }

    /** Prints the step, then isLoggedIn and the stored subscriber */
    private void show(String step) {
        // The password itself is never printed, only whether one is stored.
        System.out.println(step + "\n    isLoggedIn=" + TWLoginHelper.isLoggedIn(context)
                + " LoggedIn=" + TWLoginHelper.getBooleanForKey(context, "LoggedIn")
                + " email=" + TWLoginHelper.getEmail(context)
                + " password=" + (TWLoginHelper.getPassword(context) == null ? null : "(stored)")
                + " type=" + TWLoginHelper.getSubscriptionType(context)
                + " id=" + TWLoginHelper.getSubscriptionID(context)
                + " reference=" + TWLoginHelper.getSubscriptionReference(context)
                + " firstName=" + TWLoginHelper.getPreference(context, "SubscriptionFirstName"));
    }
}
