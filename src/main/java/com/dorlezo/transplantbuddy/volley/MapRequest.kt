package com.dorlezo.transplantbuddy.volley

import com.android.volley.Response

import org.json.JSONObject

/**
 * Implementation of Volley's model request that converts a given
 * [Map] into a JSON [String] before sending.
 *
 * @param listener
 * The [Response.Listener] that will receive model responses
 */
open class MapRequest<T>(
        method: Int,
        url: String,
        protected val clazz: Class<T>,
        private val body: Map<String, Any>,
        listener: Response.Listener<T>,
        errorListener: Response.ErrorListener
) : ModelRequest<T>(method, url, clazz, listener, errorListener) {

    companion object {
        const val HEADER_CONTENT_TYPE_JSON = "application/json"
        const val HEADER_CONTENT_TYPE_CHARSET_UTF8 = "charset=utf-8"
    }

    override fun getBody(): ByteArray {
        // toByteArray() encodes as UTF-8 by default, matching the charset declared in
        // getBodyContentType.
        return JSONObject(body).toString().toByteArray()
    }

    override fun getBodyContentType(): String {
        // Yields "application/json; charset=utf-8".
        return String.format("%s; %s", HEADER_CONTENT_TYPE_JSON, HEADER_CONTENT_TYPE_CHARSET_UTF8)
    }
}
