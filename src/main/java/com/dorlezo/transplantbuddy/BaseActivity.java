package com.dorlezo.transplantbuddy;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.login.LoginActivity;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.welcome.WelcomeActivity;

import java.sql.SQLException;

/**
 * Base of the app's activities: sends requests tagged with the activity, receives their errors
 * in onError, swaps fragments in R.id.container and leads a logged-out user to the login screens.
 */
public class BaseActivity extends AppCompatActivity implements Response.ErrorListener {

    /**
     * Preference that tells a user who has logged in on this device before (the login screen)
     * from a new one (the welcome tour).
     */
    public static final String PREF_HAS_LOGGED_IN = "has-logged-in";
    public static final String EXTRA_EMAIL = "email";

    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) getApplication();
    }

    /**
     * Queues the request tagged with this activity, so that cancelAll(this) drops it.
     */
    protected <T> void sendRequest(Request<T> request) {
        request.setTag(this);
        VolleySingleton.getInstance(this).add(request);
    }

    /**
     * The screen's answers are dropped with it.
     */
    @Override
    protected void onDestroy() {
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onError(Utils.getHumanReadableError(error, getResources()), error);
    }

    protected void onError(String message, Exception error) {
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.toString())
                .commitAllowingStateLoss();
    }

    public void showFragmentAddToBackStack(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.toString())
                .addToBackStack(fragment.toString())
                .commitAllowingStateLoss();
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Clears the account and leaves for the login screens.
     */
    protected void logout() {
        logout(null);
    }

    public void logout(String email) {
        VolleySingleton.getInstance(this).getRequestQueue().cancelAll(this);
        try {
            getTransplantApplication().getAccountManager().clearLogin(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        getTransplantApplication().getUserTracker().logout();
        startActivity(createLoginIntent().putExtra(EXTRA_EMAIL, email));
        finish();
    }

    /**
     * Replaces the app's screens with LoginActivity, or with the welcome tour for a user who has
     * never logged in here.
     */
    public void goToLogin() {
        startActivity(createLoginIntent());
        finish();
    }

    private Intent createLoginIntent() {
        boolean hasLoggedIn = getTransplantApplication().getSharedPreferences().getBoolean(PREF_HAS_LOGGED_IN, false);
        return new Intent(this, hasLoggedIn ? LoginActivity.class : WelcomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
