/*
 * Builds an authenticated request that sends one object of type S as a UTF-8 JSON body and passes
 * the response class for type R on to AuthRequest.
 */
package com.dorlezo.transplantbuddy.api.requests;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.volley.AuthRequest;

import java.io.UnsupportedEncodingException;

import timber.log.Timber;

public class SubmitRequestCustom<S, R> extends AuthRequest<R> {

    public static final String TAG = SubmitRequestCustom.class.getName();
    public static final String HEADER_CONTENT_TYPE_JSON = "application/json";

    /**
     * Kept unserialized until getBody runs, so changes made to the object before the body is read
     * appear in what is sent.
     */
    final S object;

    public SubmitRequestCustom(int method,
                               String endpoint,
                               String token,
                               Class<R> responseClass,
                               S object,
                               Response.Listener<R> listener,
                               Response.ErrorListener errorListener) {

        super(
                method,
                endpoint,
                token,
                responseClass,
                listener,
                errorListener);

        this.object = object;
    }

    @Override
    public String getBodyContentType() {
        // Gives the header value application/json; charset=utf-8, matching the bytes getBody
        // produces.
        return String.format(HEADER_CONTENT_TYPE_JSON + "; charset=%s", "utf-8");
    }

    @Override
    public byte[] getBody() {
        String body = gson.toJson(object);
        Timber.d("Request body: \n%s", body);
        try {
            return body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this unchecked rethrow is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }
}
