/*
 * Watches navigation in an OAuth login WebView. It shows the progress bar while a page loads and
 * hides it when loading finishes. It also intercepts redirect URLs whose query parameters carry
 * the outcome. A rejected delegation is reported as denied. A URL carrying both oauth_token and
 * oauth_verifier writes them into the token passed to the constructor, and that same object is
 * handed to the listener.
 */
package com.dorlezo.transplantbuddy.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorlezo.transplantbuddy.api.models.OAuthToken;

public class OAuthWebViewClient extends WebViewClient {

    private static final String DELEGATION_REJECTED = "false";
    private static final String DELEGATION_ACCEPTED = "true";
    private static final String TAG = "WebViewclient";

    public interface OAuthListener {
        public void onAuthenticated(OAuthToken token);
        public void onAuthenticationDenied();
    }

    private final ProgressBar progressBar;
    private final OAuthListener oAuthListener;
    private final OAuthToken oAuthToken;

    public OAuthWebViewClient(final ProgressBar progressBar,
                              final OAuthListener listener,
                              final OAuthToken token) {
        if (token == null) {
            throw new NullPointerException("OAuthToken must not be null");
        }
        if (listener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        if (progressBar == null) {
            throw new NullPointerException("ProgressBar must not be null");
        }
        this.progressBar = progressBar;
        this.oAuthListener = listener;
        this.oAuthToken = token;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true on catching reject (delegation call) or authentication finish call;
     * otherwise the default handling is used.
     * @param view
     * @param url
     * @return
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        //cancel (delegation call)
        String acceptDelegationParameter = uri.getQueryParameter("acceptDelegation");
        // The null check comes first because switching on a null string throws
        // NullPointerException.
        if (acceptDelegationParameter != null) {
            switch (acceptDelegationParameter) {
                // An accepted delegation is not a final result, so the URL goes on to the token
                // check below; e.g. ?acceptDelegation=true&oauth_token=a&oauth_verifier=b still
                // authenticates.
                case DELEGATION_ACCEPTED:
                    break;
                case DELEGATION_REJECTED:
                    oAuthListener.onAuthenticationDenied();
                    return true;
            }
        }
        //accept (final authentication)
        String token = uri.getQueryParameter("oauth_token");
        String verifier = uri.getQueryParameter("oauth_verifier");
        String oauthUserId = uri.getQueryParameter("userid");
        // userid is optional and may be stored as null; a URL with only one of token and verifier
        // is not intercepted here.
        if (token != null && verifier != null) {
            oAuthToken.setVerifier(verifier);
            oAuthToken.setToken(token);
            oAuthToken.setOauthUserId(oauthUserId);
            oAuthListener.onAuthenticated(oAuthToken);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
