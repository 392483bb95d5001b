/*
 * Lists information entries fetched from the server and opens the chosen one in InfoActivity. When
 * the view is created, it queues a request carrying the profile token. The response both fills
 * items and installs a new MoreListAdapter built from the same array, which keeps list rows and
 * array indexes aligned for onListItemClick. It also asks MainActivity to mark its menu entry as
 * selected.
 */
package com.dorlezo.transplantbuddy.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.TrackableListFragment;
import com.dorlezo.transplantbuddy.api.models.Information;
import com.dorlezo.transplantbuddy.utils.uri.UriTarget;
import com.dorlezo.transplantbuddy.volley.ModelRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class MoreFragment extends TrackableListFragment implements UriTarget {

    /**
     * Null until the response arrives. No adapter, and so no clickable row, exists before then.
     */
    private Information[] items;

    public static MoreFragment newInstance() {
        return new MoreFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BaseActivity activity = (BaseActivity) getActivity();
        String token = activity.getTransplantApplication().getAccountManager().getProfileToken();

        // No error listener is passed, so Volley delivers failures nowhere and the list stays
        // without an adapter.
        ModelRequest<Information[]> request = new ModelRequest<>(ApiConstants.INFORMATION_API, Information[].class, new Response.Listener<Information[]>() {
            @Override
            public void onResponse(Information[] response) {
                items = response;
                MoreListAdapter adapter = new MoreListAdapter(getContext(), items);
                setListAdapter(adapter);
            }
        }, null).setAuthorizationToken(token);

        // Each call to onViewCreated sends a fresh request and replaces the adapter when it
        // answers.
        VolleySingleton.getInstance(getActivity()).add(request);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.selectMoreMenu();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Intent intent = new Intent(getContext(), InfoActivity.class);
        // position indexes items directly, which holds because the adapter was built from this
        // same array.
        intent.putExtra(InfoActivity.EXTRA_ITEM, items[position]);
        startActivity(intent);
    }

    @Override
    public Intent createIntent(Context context) {
        return null;
    }

    @Override
    public String toString() {
        return "VideosMore";
    }

}
