package com.dorlezo.transplantbuddy.volley

import com.android.volley.Request
import com.android.volley.Response

/**
 * A [ModelRequest] that carries the profile token from the start. Kotlin callers name the
 * arguments (url, token, clazz, listener, errorListener); without a method it is a GET.
 */
open class AuthRequest<T> : ModelRequest<T> {

    constructor(url: String?, token: String?, clazz: Class<T>?,
                listener: Response.Listener<T>?, errorListener: Response.ErrorListener?)
            : this(Request.Method.GET, url, token, clazz, listener, errorListener)

    constructor(method: Int, url: String?, token: String?, clazz: Class<T>?,
                listener: Response.Listener<T>?, errorListener: Response.ErrorListener?)
            : super(method, url, clazz, listener, errorListener) {
        setAuthorizationToken(token)
    }
}
