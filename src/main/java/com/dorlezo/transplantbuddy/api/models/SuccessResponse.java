/*
 * Wraps an optional success string from a response; isNull reports when it is absent, and toString
 * turns absence into an empty string.
 */
package com.dorlezo.transplantbuddy.api.models;

public class SuccessResponse {
    String success;

    public String getSuccess() {
        return success;
    }

    public boolean isNull() {
        return success == null;
    }

    public String toString() {
        return (success == null) ? "" : success;
    }
}
