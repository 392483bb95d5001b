/*
 * Generic Volley request that turns a response body into an instance of the given class with Gson,
 * adding an Authorization header when a token is set and carrying a priority that can be changed.
 * Volley calls getHeaders when it sends, parseNetworkResponse on its network thread, then
 * deliverResponse on the main thread with the parsed object. Subclasses shown here change only the
 * URL, the token or what happens after parsing.
 */
package com.dorlezo.transplantbuddy.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorlezo.transplantbuddy.api.models.DystoniaInjection;
import com.dorlezo.transplantbuddy.api.models.DystoniaInjectionSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that parses the JSON response into the model class with Gson. A token given to
 * setAuthorizationToken is sent as "Authorization: Token &lt;token&gt;". Form parameters from
 * getParams are sent by Volley itself for POST/PUT/PATCH. An empty body parses to null.
 */
public class ModelRequest<T> extends Request<T> {
    /** Shared with subclasses that write a JSON body; it writes DystoniaInjection in API form. */
    protected final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DystoniaInjection.class, new DystoniaInjectionSerializer())
            .create();
    /**
     * An array class such as Patient[].class makes Gson return an array, which StoredModelRequest
     * then splits into items.
     */
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    /**
     * Stays null until setAuthorizationToken; while null the default headers are sent unchanged.
     */
    private String token;
    /**
     * Must be changed before the request is queued for it to affect the queue order.
     */
    private Priority priority = Priority.NORMAL;

    public ModelRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, listener, errorListener);
    }

    public ModelRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    public ModelRequest<T> setAuthorizationToken(String token) {
        this.token = token;
        // Returns this so the call can be chained right after construction.
        return this;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (token == null) {
            return super.getHeaders();
        }
        // The parent's headers are copied into a new map, so the Authorization entry is added
        // without writing into the map super returned.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Authorization", "Token " + token);
        return headers;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header; when it names none, UTF-8 is used.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The cache entry built from the response headers lets Volley's disk cache keep and
            // reuse this answer.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An unknown charset and malformed JSON both reach the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A request built with a null listener parses and, for stored requests, saves, but
        // delivers nothing.
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
