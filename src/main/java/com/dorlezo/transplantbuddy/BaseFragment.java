package com.dorlezo.transplantbuddy;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

/**
 * Base of the app's fragments: requests tagged with the fragment, their errors in onError, and
 * the host BaseActivity's screen changes.
 */
public class BaseFragment extends Fragment implements Response.ErrorListener {

    public TransplantApplication getTransplantApplication() {
        return (TransplantApplication) requireContext().getApplicationContext();
    }

    public UserTracker getUserTracker() {
        return getTransplantApplication().getUserTracker();
    }

    private BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    /**
     * Queues the request tagged with this fragment, so that cancelRequests drops it.
     */
    public <T> void sendRequest(Request<T> request) {
        request.setTag(this);
        VolleySingleton.getInstance(requireContext()).add(request);
    }

    public void cancelRequests() {
        if (getContext() != null) {
            VolleySingleton.getInstance(getContext()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * The screen's answers are dropped with it.
     */
    @Override
    public void onDestroy() {
        cancelRequests();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A response may arrive after the fragment has left its activity.
        if (isAdded()) {
            onError(Utils.getHumanReadableError(error, getResources()));
        }
    }

    protected void onError(String message) {
        if (message != null && getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = getView();
        return view == null ? null : (T) view.findViewById(id);
    }

    public void showFragment(Fragment fragment) {
        getBaseActivity().showFragment(fragment);
    }

    public void showFragmentAddToBackStack(Fragment fragment) {
        getBaseActivity().showFragmentAddToBackStack(fragment);
    }

    /**
     * Puts the given view in the host's toolbar; null gives the toolbar back its own content.
     */
    public void updateToolbar(View toolbarView) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateToolbar(toolbarView);
        }
    }

    public void hideKeyboard(View view) {
        getBaseActivity().hideKeyboard(view);
    }

    public void logout() {
        getBaseActivity().logout();
    }

    public void logout(String email) {
        getBaseActivity().logout(email);
    }

    public void goToLogin() {
        getBaseActivity().goToLogin();
    }
}
