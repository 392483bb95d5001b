/*
 * Shortcut for a submit request that sends an object and parses the response as that object's own
 * type.
 */
package com.dorlezo.transplantbuddy.api.requests;

import com.android.volley.Response;

public class SubmitRequest<T> extends SubmitRequestCustom<T, T> {

    public SubmitRequest(int method,
                         String endpoint,
                         String token,
                         T object,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {

        // getClass gives the runtime class, so a subclass instance sets the response type to that
        // subclass, and a null object throws NullPointerException here.
        super(
                method,
                endpoint,
                token,
                (Class<T>) object.getClass(),
                object,
                listener,
                errorListener);
    }

}
