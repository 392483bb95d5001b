package com.dorlezo.transplantbuddy.volley;

import android.net.Uri;

import com.android.volley.Response;

/**
 * Asks for the firmware releases of a device model that are newer than its current version:
 * url?device=&lt;model&gt;&amp;version=&lt;current version&gt;. An empty page means no update.
 */
public class FirmwareRequest<T> extends ModelRequest<T> {

    public FirmwareRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                           Response.ErrorListener errorListener, String version, String deviceModel) {
        super(url + "?device=" + Uri.encode(deviceModel) + "&version=" + Uri.encode(version),
                clazz, listener, errorListener);
    }
}
