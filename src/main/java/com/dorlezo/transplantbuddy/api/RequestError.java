/*
 * Checked exception that pairs a message with a result object; the constructor throws
 * NullPointerException when either is null, so getResult never returns null.
 */
package com.dorlezo.transplantbuddy.api;

public class RequestError extends Exception {
    final Object result;

    public RequestError(String errorMessage, Object result) {
        super(errorMessage);
        if (errorMessage == null) {
            throw new NullPointerException("Error message must not be null!");
        }
        if (result == null) {
            throw new NullPointerException("Result object must not be null!");
        }
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
