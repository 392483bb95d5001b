/*
 * Screen for inviting one friend by display name. The Add button checks the name field, posts an
 * invitation through InvitationManager, and on success hands the returned invitation to the system
 * share chooser. While a request is in flight, showProgressLayout swaps the form for a progress
 * layout; a response or an error routed through onError swaps it back. When the chooser returns
 * with request code RESULT_MESSAGE, the activity finishes whatever the result code. The buddies
 * illustration shows only in portrait; it is re-checked on configuration changes and whenever the
 * form is revealed.
 */
package com.dorlezo.transplantbuddy.add_friend;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TrackableActivity;
import com.dorlezo.transplantbuddy.api.models.FriendInvitation;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.tracker.UserTracker;

public class AddFriendActivity extends TrackableActivity implements View.OnClickListener {

    Button btnAdd;
    Button btnCancel;
    EditText etDisplayName;

    /**
     * Request code for the share chooser; onActivityResult matches it to close this screen once
     * the message step is over.
     */
    public final static int RESULT_MESSAGE = 101;
    private FriendInvitation friendInvitation;
    /**
     * Requests sent through this manager are tagged with this instance.
     */
    private final InvitationManager invitationManager = new InvitationManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        etDisplayName = findViewById(R.id.etDisplayName);
        // This also applies the orientation rule to the buddies image.
        showProgressLayout(false);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        handleBuddiesImage();
    }

    private void handleBuddiesImage() {
        // Example: a landscape configuration gives GONE and portrait gives VISIBLE; any other
        // orientation value also gives GONE.
        int newVisibility = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? View.VISIBLE : View.GONE;
        findViewById(R.id.ivBuddies).setVisibility(newVisibility);
    }

    @Override
    public void onClick(View v) {
        // Each button click is recorded before it takes effect, including an Add that then fails
        // the empty-name check.
        UserTracker tracker = getTransplantApplication().getUserTracker();
        switch (v.getId()) {
            case R.id.btnAdd:
                tracker.recordAction(UserAction.ADD);
                // Only an exactly empty string is rejected; a name made of spaces is sent as
                // typed.
                if (etDisplayName.getText().toString().isEmpty()) {
                    displayDialog(getString(R.string.friend_name_empty));
                } else {
                    sendAddFriend();
                }
                break;
            case R.id.btnCancel:
                tracker.recordAction(UserAction.CANCEL);
                finish();
                break;
        }
    }

    private void displayDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .setOnDismissListener(null);
        builder.show();
    }

    private void sendAddFriend() {
        showProgressLayout(true);
        // The activity is passed as the error listener, so a failed request ends in onError, which
        // shows the form again.
        invitationManager.sendInvitation(this,
                etDisplayName.getText().toString(),
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation friendInvitation) {
                        showProgressLayout(false);
                        AddFriendActivity.this.friendInvitation = friendInvitation;
                        showMessagesIntent(friendInvitation);
                    }
                }, this);

    }

    private void removeInvitation(FriendInvitation invitation) {
        showProgressLayout(true);
        invitationManager.removeInvitation(this,
                invitation,
                new Response.Listener<FriendInvitation>() {
                    @Override
                    public void onResponse(FriendInvitation response) {
                        showProgressLayout(false);
                    }
                }, this);
    }

    private void showMessagesIntent(FriendInvitation invitation) {
        Intent sendIntent = new InvitationManager().messagesIntent(this, invitation);

        // The chooser lists the apps that accept a plain-text send; its result is what
        // onActivityResult waits for.
        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.send_invite_title)), RESULT_MESSAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The screen closes whether the user sent the message or backed out of the chooser.
        if (requestCode == RESULT_MESSAGE) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * With show true, every form control and the image are hidden and the progress layout is
     * shown. With show false it is the reverse, except the image, whose visibility follows
     * orientation.
     */
    private void showProgressLayout(Boolean show) {
        findViewById(R.id.layoutProgress).setVisibility(show ? View.VISIBLE : View.GONE);
        int displayValue = show ? View.GONE : View.VISIBLE;
        if (show) {
            findViewById(R.id.ivBuddies).setVisibility(View.GONE);
        } else {
            handleBuddiesImage();
        }
        findViewById(R.id.tvAddFriendExplanation).setVisibility(displayValue);
        etDisplayName.setVisibility(displayValue);
        btnCancel.setVisibility(displayValue);
        btnAdd.setVisibility(displayValue);
    }

    @Override
    protected void onError(String message, Exception e) {
        super.onError(message, e);
        showProgressLayout(false);
    }

    @Override
    public String toString() {
        // Fixed label returned instead of the default class-and-hash string.
        return "AddFriend";
    }
}
