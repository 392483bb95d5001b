package com.dorlezo.transplantbuddy.volley;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.models.Tag;
import com.dorlezo.transplantbuddy.user.AccountManager;

/**
 * Fetches the health-journal tags, authorised with the profile token kept in the given
 * preferences (no header when none is stored).
 */
public class TagRequest extends ModelRequest<Tag[]> {

    public TagRequest(String url, Context context, SharedPreferences preferences, Class<Tag[]> clazz,
                      Response.Listener<Tag[]> listener, Response.ErrorListener errorListener) {
        super(url, clazz, listener, errorListener);
        setAuthorizationToken(preferences.getString(AccountManager.PREF_TOKEN_AUTH, null));
    }
}
