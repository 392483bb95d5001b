/*
 * Links or unlinks an external data source for the Service passed in the launching intent. If that
 * Service already holds a token, a dialog offers to unlink it with a DELETE request. Otherwise
 * beginAuth fetches an AuthUrl from the API, and onResponse loads its auth_url in the WebView.
 * When the OAuth flow completes, onAuthenticated saves the token with PUT or POST and reports
 * RESULT_OK. Denial, request errors and a redirect back into the app each close the activity.
 */
package com.dorlezo.transplantbuddy.settings.data_sources;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.OAuthToken;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.calendar.MeasurementUpdateEvent;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.utils.OAuthWebViewClient;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class AddSourceActivity extends BaseActivity implements Response.Listener<AuthUrl>,
        OAuthWebViewClient.OAuthListener {
    public static final String ARG_SERVICE = "service";
    private Service service;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_source);
        // The Service must arrive as a Parcelable extra under ARG_SERVICE; without it the activity
        // fails at once instead of hitting null later in getAuthUrl or onAlreadyAuthenticated.
        service = getIntent().getParcelableExtra(ARG_SERVICE);
        if (service == null) {
            throw new NullPointerException("Service argument must be passed to AddSourceActivity");
        }
        progressBar = findViewById(R.id.progressBar);
        // The WebView is set up before either branch so that onResponse can attach its client and
        // load the auth page.
        setupWebview();
        if (service.isLinked()) {
            onAlreadyAuthenticated(service.getToken());
        } else {
            beginAuth();
        }
    }

    private void setupWebview() {
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        WebView.setWebContentsDebuggingEnabled(false);
    }

    String getAuthUrl() {
        // Appends the slug directly to the OAuth endpoint; for example, slug "abc" gives
        // OAUTH_URL_API followed by "abc".
        return String.format(ApiConstants.OAUTH_URL_API + "%s", service.getSlug());
    }

    String getTokensUrl() {
        return String.format(ApiConstants.DATA_SOURCES_TOKENS_API + "?service=%s", service.getSlug());
    }

    /**
     * The message formats the Service through its toString, which returns its display name. Any
     * dismissal, including back or a tap outside the dialog, also finishes the activity.
     */
    void onAlreadyAuthenticated(final OAuthToken oAuthToken) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.data_sources)
                .setMessage(getString(R.string.unlink_data_source, service))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeToken(oAuthToken);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();

    }

    /**
     * DELETEs the token at its own URL, authorised by the profile token; success finishes the
     * activity and failures go to onError through this activity as the error listener.
     */
    void removeToken(OAuthToken token) {
        sendRequest(new AuthRequest<>(
                Request.Method.DELETE, token.getUrl(), getProfileToken(), OAuthToken.class,
                new Response.Listener<OAuthToken>() {

                    @Override
                    public void onResponse(OAuthToken token) {
                        finish();
                    }
                }, this));
    }

    void beginAuth() {
        String profileToken = getProfileToken();
        // This activity is both the success listener, receiving the AuthUrl in onResponse, and the
        // error listener.
        sendRequest(new AuthRequest<>(getAuthUrl(), profileToken, AuthUrl.class, this, this));
    }

    private String getProfileToken() {
        return getTransplantApplication().getAccountManager().getProfileToken();
    }

    @Override
    public void onResponse(final AuthUrl url) {
        final OAuthToken oauthToken = url.getOauthToken();
        // Pairs the server-provided OAuthToken with a client that reports back to this activity
        // through onAuthenticated and onAuthenticationDenied.
        OAuthWebViewClient webViewClient =
                new OAuthWebViewClient(progressBar, this, oauthToken) {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A blank page, or any URL under the app's own path (absolute or
                        // relative), means the server finished linking. Returning true stops the
                        // WebView from loading it, and the activity closes with a success toast.
                        if ("about:blank".equals(url) || url.startsWith(ApiConstants.BASE_URL + "app/")
                                || url.startsWith("/app/")) {
                            Toast.makeText(AddSourceActivity.this,
                                    getString(R.string.data_source_link_success, service),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                };
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url.getAuthUrl());
    }

    @Override
    public void onAuthenticated(OAuthToken token) {
        // Hides the WebView and shows the progress bar while the token is submitted.
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        // A token the server already saved is updated in place with PUT at its own URL; a new one
        // is created with POST to the tokens collection.
        int method = token.isSaved() ? Request.Method.PUT : Request.Method.POST;
        String savedUrl = token.isSaved() ?
                token.getUrl() : ApiConstants.DATA_SOURCES_TOKENS_API;
        sendRequest(new SubmitRequest<>(
                method, savedUrl,
                getProfileToken(), token,
                new Response.Listener<OAuthToken>() {
                    @Override
                    public void onResponse(OAuthToken token) {
                        String msg = getString(R.string.data_source_added, token.getService());
                        Toast.makeText(AddSourceActivity.this, msg, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                        // Posts on the event bus so that listeners for measurement updates can
                        // refresh after a source is added.
                        BusProvider.getInstance().post(
                                new MeasurementUpdateEvent(null, 1));
                    }
                }, this));
    }

    @Override
    public void onAuthenticationDenied() {
        finish();
    }

    @Override
    protected void onError(String msg, Exception error) {
        // Every request failure logs the error, shows the message and closes the activity, so no
        // retry happens here.
        error.printStackTrace();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }
}
