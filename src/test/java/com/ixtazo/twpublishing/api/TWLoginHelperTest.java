/*
 * Checks TWLoginHelper's stored-subscriber methods with no server. Values written by the store
 * methods read back unchanged, isLoggedIn follows the LoggedIn flag and the stored credentials,
 * and logoutUser clears everything. Robolectric gives each test a fresh application, so each one
 * starts with empty preferences and logged out.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The methods on the stored subscriber: store, read, isLoggedIn, logout */
@RunWith(RobolectricTestRunner.class)
public class TWLoginHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedSubscriberIsReadBackAndLoggedIn() {
        TWLoginHelper.storeUserEmailAndPassword(context, "secret", "ann@example.com");
        // The type is stored as given, here "PAPER"; the last argument, "U1", is not read back in
        // this test.
        TWLoginHelper.storeUserCredentials(context, 12, "Ann", "Lee", TWLoginHelper.SUBSCRIPTIONTYPE_PAPER, "REF1", "U1");

        assertEquals("ann@example.com", TWLoginHelper.getEmail(context));
        assertEquals("secret", TWLoginHelper.getPassword(context));
        assertEquals(12, TWLoginHelper.getSubscriptionID(context));
        assertEquals("PAPER", TWLoginHelper.getSubscriptionType(context));
        assertEquals("REF1", TWLoginHelper.getSubscriptionReference(context));
        assertEquals("Lee", TWLoginHelper.getPreference(context, "SubscriptionLastName"));
        // Both the raw flag and isLoggedIn are checked, since isLoggedIn also needs credentials.
        assertTrue(TWLoginHelper.getBooleanForKey(context, "LoggedIn"));
        assertTrue(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void isLoggedInNeedsTheFlagAndAGoogleSubscriptionOrEmailAndPassword() {
        assertFalse(TWLoginHelper.isLoggedIn(context));
        // A null context is expected to give false rather than throw.
        assertFalse(TWLoginHelper.isLoggedIn(null));

        TWLoginHelper.storeInAppSubscriptionCredentials(context, 7, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
        assertTrue(TWLoginHelper.isLoggedIn(context));
        // Clearing only the flag is expected to be enough to read as logged out.
        TWLoginHelper.setLoggedIn(false, context);
        assertFalse(TWLoginHelper.isLoggedIn(context));

        TWLoginHelper.storeInAppSubscriptionCredentials(context, 7, TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL);
        // In-app credentials of a type other than GOOGLE are not expected to count as a login
        // without an email and password.
        assertFalse(TWLoginHelper.isLoggedIn(context));

        TWLoginHelper.storeUserEmailAndPassword(context, "secret", "ann@example.com");
        // Storing the email and password is expected to set the flag again, after it was cleared
        // just above.
        assertTrue(TWLoginHelper.isLoggedIn(context));
        TWLoginHelper.setLoggedIn(false, context);
        assertFalse(TWLoginHelper.isLoggedIn(context));
    }

    @Test
    public void logoutClearsTheStoredSubscriber() {
        TWLoginHelper.storeUserEmailAndPassword(context, "secret", "ann@example.com");
        TWLoginHelper.storeUserCredentials(context, 12, "Ann", "Lee", TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE, "REF1", "U1");

        TWLoginHelper.logoutUser(context);

        assertFalse(TWLoginHelper.isLoggedIn(context));
        assertNull(TWLoginHelper.getEmail(context));
        assertNull(TWLoginHelper.getPassword(context));
        assertNull(TWLoginHelper.getSubscriptionType(context));
        assertNull(TWLoginHelper.getSubscriptionReference(context));
        assertNull(TWLoginHelper.getPreference(context, "SubscriptionFirstName"));
        // The id reads back as 0, as a missing int does.
        assertEquals(0, TWLoginHelper.getSubscriptionID(context));
    }
}
