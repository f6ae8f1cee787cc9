/*
 * Test listener that records which TWLoginHelper callback fired and lets a test block until it
 * does. await drives Robolectric's paused main looper so that posted callbacks run.
 */
package com.ixtazo.twpublishing.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Listener that keeps what TWLoginHelper answered, and runs the main looper until it has answered
 */
public class Answer extends TWLoginHelper.onSubscriptionsHelperListener {

    public boolean answered;
    public boolean loginResult;
    public TWApiException exception;

    @Override
    public void onLoginResult() {
        loginResult = answered = true;
    }

    @Override
    public void onApiException(TWApiException e) {
        exception = e;
        answered = true;
    }

    public Answer await() throws InterruptedException {
        // Polls for up to ten seconds, idling the main looper so queued callbacks run and sleeping
        // so background requests can finish. On timeout it returns with answered still false.
        for (long end = System.currentTimeMillis() + 10000; !answered && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }

    @Override
    public String toString() {
        if (!answered) return "no answer";
        if (loginResult) return "onLoginResult()";
        return "onApiException(" + (exception == null ? null : exception.getMessage()) + ")";
    }
}
