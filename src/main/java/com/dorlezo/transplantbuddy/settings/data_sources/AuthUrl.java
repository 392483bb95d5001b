/*
 * Gson model for the auth response: auth_url is the page loaded in the WebView, and oauth_token is
 * handed to the OAuthWebViewClient.
 */
package com.dorlezo.transplantbuddy.settings.data_sources;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.api.models.OAuthToken;

@SuppressWarnings({"unused"})
public class AuthUrl {
    @SerializedName("auth_url")
    String authUrl;


    @SerializedName("oauth_token")
    OAuthToken oauthToken;

    public String getAuthUrl() {
        return authUrl;
    }

    public OAuthToken getOauthToken() {
        return oauthToken;
    }
}
