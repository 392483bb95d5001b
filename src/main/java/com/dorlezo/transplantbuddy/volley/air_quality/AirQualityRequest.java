/*
 * Decodes a Volley response body as JSON into an AirQuality object with Gson and hands it to a
 * two-way callback. parseNetworkResponse wraps the parsed object with cache headers from the
 * response. deliverResponse then calls onResponse only when the status equals "ok", ignoring case,
 * and calls onFailed otherwise.
 */
package com.dorlezo.transplantbuddy.volley.air_quality;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.dorlezo.transplantbuddy.api.models.air_quality.AirQuality;

public class AirQualityRequest extends Request<AirQuality> {

    private Gson gson;
    private final OnResponseListener onResponseListener;

    public interface OnResponseListener {
        void onResponse(AirQuality airQuality);
        void onFailed();
    }

    public AirQualityRequest(int requestMethod, String url, Response.ErrorListener errorListener,
                             OnResponseListener onResponseListener) {
        super(requestMethod, url, errorListener);
        gson = new Gson();
        this.onResponseListener = onResponseListener;
    }

    @Override
    protected Response<AirQuality> parseNetworkResponse(NetworkResponse response) {
        return Response.success(getAirQualityObject(response.data),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    private AirQuality getAirQualityObject(byte[] response) {
        // Decodes the bytes with the platform default charset, not one taken from the response
        // headers.
        String json = new String(response);
        return gson.fromJson(json, AirQuality.class);
    }

    @Override
    protected void deliverResponse(AirQuality response) {
        // A null object, as Gson returns for an empty body, or a missing status counts as failure.
        if (response == null || response.getStatus() == null) {
            onResponseListener.onFailed();
        } else {
            if (response.getStatus().equalsIgnoreCase("ok")) {
                onResponseListener.onResponse(response);
            } else {
                onResponseListener.onFailed();
            }
        }
    }
}
