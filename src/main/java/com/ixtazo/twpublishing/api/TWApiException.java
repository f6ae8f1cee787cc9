/*
 * Checked exception carrying the api's error text or a failed connection's description.
 */
package com.ixtazo.twpublishing.api;

/**
 * Exception reporting an error of the api, such as the StatusMessage of a refused request
 */
public class TWApiException extends Exception {

    public TWApiException(String message) {
        super(message);
    }
}
