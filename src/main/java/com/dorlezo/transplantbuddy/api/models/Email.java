/*
 * Wraps one email address, turning any CharSequence into a String when it is constructed.
 */
package com.dorlezo.transplantbuddy.api.models;

public class Email {
    final String email;

    public Email(CharSequence email) {
        this.email = email.toString();
    }
}
