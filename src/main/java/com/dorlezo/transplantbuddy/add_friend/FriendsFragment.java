/*
 * Lists the user's friend invitations and lets the user cancel, remove, resend or undo-remove each
 * one. Every onResume, pull-to-refresh and the reload button fetch the list with an authenticated
 * GET and hand it to FriendsAdapter. Tapping a row opens a popup menu whose items, after a
 * confirmation dialog where needed, lead to InvitationManager calls, and the success handlers
 * mostly refetch the list. A resend is a delete followed by a new POST for the same name, after
 * which the share chooser opens with the new signup link.
 */
package com.dorlezo.transplantbuddy.add_friend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.android.material.snackbar.Snackbar;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableFragment;
import com.dorlezo.transplantbuddy.api.models.FriendInvitation;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.tracker.UserTracker;
import com.dorlezo.transplantbuddy.utils.OnItemClickListener;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsFragment extends TrackableFragment
        implements OnItemClickListener<FriendInvitation>, View.OnClickListener {

    private RecyclerView rvFriends;
    private FriendsAdapter friendsAdapter;
    private final InvitationManager invitationManager = new InvitationManager();
    /**
     * Request code for the share chooser opened after a resend.
     */
    private final static int RESULT_MESSAGE = 101;
    /**
     * Invitation to delete if the share chooser comes back without RESULT_OK; cleared after a
     * successful send.
     */
    private FriendInvitation newInvitation;

    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);
        rvFriends = view.findViewById(R.id.recyclerView);
        // A fixed size lets RecyclerView skip re-measuring itself when item contents change.
        rvFriends.setHasFixedSize(true);
        rvFriends.setLayoutManager(new LinearLayoutManager(getContext()));
        friendsAdapter = new FriendsAdapter();
        friendsAdapter.setOnItemClickListener(this);
        rvFriends.setAdapter(friendsAdapter);
        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to MainActivity; selectMoreMenu is skipped only when no activity is
        // attached.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) activity.selectMoreMenu();

        // Pull-to-refresh and the reload button both end in onReload.
        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        view.findViewById(R.id.btnReload).setOnClickListener(this);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onReload();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded each time the fragment comes back to the foreground.
        fetchInvitations();
    }

    private void fetchInvitations() {
        // When rows are already shown, a refetch keeps them visible instead of blanking to the
        // progress layout.
        if (!friendsAdapter.hasItems()) showProgress(true);
        String token = getTransplantApplication().getAccountManager().getProfileToken();
        // The fragment is passed as the error listener, so failures reach this fragment's error
        // handling.
        sendRequest(new AuthRequest<>(Request.Method.GET,
                ApiConstants.INVITE_FRIEND_API,
                token,
                FriendInvitation[].class,
                new Response.Listener<FriendInvitation[]>() {
                    @Override
                    public void onResponse(FriendInvitation[] response) {
                        // Copied into an ArrayList because setInvitations takes one; Arrays.asList
                        // alone gives a fixed-size list.
                        ArrayList<FriendInvitation> invitations = new ArrayList<>(Arrays.asList(response));
                        friendsAdapter.setInvitations(invitations);
                        showProgress(false);
                        // Must come after showProgress(false), which always hides the placeholder;
                        // an empty response then swaps the list for the no-friends layout.
                        showNoFriendsPlaceholder(invitations.isEmpty());
                        SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
                        // Stops the swipe spinner whether or not a swipe started this fetch.
                        swipeContainer.setRefreshing(false);
                    }
                },
                this
        ));
    }


    @Override
    public void onItemClicked(final FriendInvitation invitation, View view) {
        final UserTracker tracker = getUserTracker();
        // Anchored on the row's ivMore icon so the menu opens beside it.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view.findViewById(R.id.ivMore));
        // Accepted friends and pending invitations get different menus; the switch below handles
        // items from both.
        if (invitation.isAccepted()) {
            popupMenu.inflate(R.menu.invite_accepted_menu);
        } else {
            popupMenu.inflate(R.menu.invite_pending_menu);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.itCancel:
                        tracker.recordAction(UserAction.CANCEL_INVITE);
                        createAndShowCancelWarningAlertDialog(invitation);
                        break;
                    case R.id.itRemove:
                        tracker.recordAction(UserAction.REMOVE_FRIEND);
                        confirmDelete(invitation);
                        break;
                    case R.id.itResend:
                        tracker.recordAction(UserAction.RESEND_INVITE);
                        resendInvitation(invitation);
                        break;
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // run.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Both branches hide the no-friends placeholder, so showNoFriendsPlaceholder has to run after
     * this to show it.
     */
    private void showProgress(boolean show) {
        if (show) {
            getView().findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
            rvFriends.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.layoutProgress).setVisibility(View.GONE);
            rvFriends.setVisibility(View.VISIBLE);
        }
        getView().findViewById(R.id.layoutNoFriends).setVisibility(View.GONE);
    }


    /**
     * Only an accepted friend gets the undo snackbar; a cancelled pending invitation simply drops
     * out of the refetched list.
     */
    private void removeInvitation(final FriendInvitation invitation) {
        showProgress(true);
        invitationManager.removeInvitation((BaseActivity) getActivity(),
                invitation,
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation response) {
                        fetchInvitations();
                        if (invitation.isAccepted()) displayDeletedMessage(invitation);
                    }
                }, this);
    }

    /**
     * The old invitation is deleted first, and the new one is posted only when that delete
     * succeeds, so a failed delete leaves the original in place.
     */
    private void resendInvitation(FriendInvitation invitation) {
        showProgress(true);
        invitationManager.removeInvitation((BaseActivity) getActivity(),
                invitation,
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation response) {
                        sendInvitation(invitation);
                    }
                }, this);
    }

    private void sendInvitation(FriendInvitation invitation) {
        showProgress(true);
        invitationManager.sendInvitation((BaseActivity) getActivity(),
                invitation.getName(),
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation response) {
                        fetchInvitations();
                        // The server's new invitation, not the deleted one, supplies the signup
                        // link.
                        showMessagesIntent(response);
                    }
                }, this);
    }

    private void recoverInvitation(FriendInvitation invitation) {
        showProgress(true);
        invitationManager.recoverInvitation((BaseActivity) getActivity(),
                invitation,
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation response) {
                        fetchInvitations();
                    }
                }, this);
    }

    private void showMessagesIntent(FriendInvitation invitation) {
        Intent sendIntent = new InvitationManager().messagesIntent(getActivity(), invitation);
        Intent chooseIntent = Intent.createChooser(sendIntent, getString(R.string.send_invite_title));
        // If no activity can handle the chooser, the exception's message is shown in a dialog.
        try {
            startActivityForResult(chooseIntent, RESULT_MESSAGE);
        } catch (ActivityNotFoundException e) {
            displayDialog(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_MESSAGE) {
            // RESULT_OK refreshes the list and forgets the stored invitation; any other result
            // deletes the stored invitation, if there is one.
            if (resultCode == Activity.RESULT_OK) {
                fetchInvitations();
                newInvitation = null;
            } else if (newInvitation != null) {
                removeInvitation(newInvitation);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void displayDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .setOnDismissListener(null);
        builder.show();
    }

    private void displayDeletedMessage(final FriendInvitation invitation) {
        // The string resource is used as a format pattern with the friend's name as its argument.
        String message = String.format(getString(R.string.friend_removed), invitation.getName());
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        // Undo re-publishes the deleted invitation through recoverInvitation, which then refetches
        // the list.
        snackbar.setAction(R.string.undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recoverInvitation(invitation);
            }
        });
        snackbar.show();
    }

    private void confirmDelete(final FriendInvitation invitation) {
        // Removing an accepted friend uses the platform yes/no labels, while cancelling a pending
        // invite uses the app's own strings.
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.confirm_delete_friend))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeInvitation(invitation);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Each branch sets all three views, so the outcome does not depend on what was visible before.
     */
    private void showNoFriendsPlaceholder(boolean show) {
        if (show) {
            getView().findViewById(R.id.layoutNoFriends).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layoutProgress).setVisibility(View.GONE);
            rvFriends.setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.layoutNoFriends).setVisibility(View.GONE);
            getView().findViewById(R.id.layoutProgress).setVisibility(View.GONE);
            rvFriends.setVisibility(View.VISIBLE);
        }
    }

    private void createAndShowCancelWarningAlertDialog(final FriendInvitation invitation) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.invitation_remove_warning_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        removeInvitation(invitation);
                    }
                })
                .show();
    }

    @Override
    protected void onError(String message) {
        super.onError(message);
        showProgress(false);
    }

    public void onReload() {
        fetchInvitations();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnReload) onReload();
    }

    @Override
    public String toString() {
        return "Friends";
    }
}
