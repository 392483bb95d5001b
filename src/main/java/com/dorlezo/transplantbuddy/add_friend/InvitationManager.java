/*
 * Wraps the invitation REST calls under ApiConstants.INVITE_FRIEND_API and builds the share intent
 * that carries a signup link. Each call reads the profile token from the activity's account
 * manager, builds an authenticated Volley request, and queues it on the app-wide VolleySingleton
 * queue tagged with this manager. Results come back only through the listeners the caller passes.
 * The class has no fields, so callers may create instances freely.
 */
package com.dorlezo.transplantbuddy.add_friend;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.FriendInvitation;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class InvitationManager {


    public void sendInvitation(BaseActivity activity, String name,
                               Response.Listener<FriendInvitation> responseListener,
                               Response.ErrorListener errorListener){
        // The POST body is built from the name alone; callers read the id and signup URL from the
        // invitation their listener receives.
        FriendInvitation invitation = new FriendInvitation(name);
        String token = activity.getTransplantApplication().getAccountManager().getProfileToken();
        SubmitRequest<FriendInvitation> request = new SubmitRequest<>(
                Request.Method.POST,
                ApiConstants.INVITE_FRIEND_API,
                token,
                invitation,
                responseListener,
                errorListener
        );
        sendRequest(activity, request);
    }

    public void removeInvitation(BaseActivity activity, FriendInvitation invitation,
                                 Response.Listener<FriendInvitation> responseListener,
                                 Response.ErrorListener errorListener) {
        String token = activity.getTransplantApplication().getAccountManager().getProfileToken();
        // Example: with id 42 the URL is INVITE_FRIEND_API followed by "42/". The trailing slash
        // comes from the format, and a null id throws here before any request is queued.
        String url = String.format("%s%s/", ApiConstants.INVITE_FRIEND_API,
                invitation.getId().toString());
        AuthRequest<FriendInvitation> request = new AuthRequest<>(Request.Method.DELETE, url,
                token, FriendInvitation.class, responseListener, errorListener);
        sendRequest(activity, request);
    }

    public void recoverInvitation(BaseActivity activity, FriendInvitation invitation,
                                  Response.Listener<FriendInvitation> responseListener,
                                  Response.ErrorListener errorListener) {
        // Changes the caller's object: publish is set to true before the PATCH, which is what
        // restores the removed invitation, and the object stays flagged afterwards.
        invitation.setPublish(true);
        String token = activity.getTransplantApplication().getAccountManager().getProfileToken();
        String url = String.format("%s%s/", ApiConstants.INVITE_FRIEND_API,
                invitation.getId().toString());
        SubmitRequest<FriendInvitation> request = new SubmitRequest<>(
                Request.Method.PATCH,
                url,
                token,
                invitation,
                responseListener,
                errorListener
        );
        sendRequest(activity, request);
    }

    /**
     * Builds a plain-text share intent carrying the invitation's signup link.
     */
    public Intent messagesIntent(Activity activity, FriendInvitation invitation) {
        // Example: the message is the invite_message text, a space, then BASE_URL joined directly
        // to the signup path, with no separator added between those two.
        String signupUrl = invitation.getSignupUrl();
        String message = String.format("%s %s%s", activity.getString(R.string.invite_message),
                ApiConstants.BASE_URL,
                signupUrl);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_subject));
        return sendIntent;
    }

    private <T> void sendRequest(BaseActivity activity, Request<T> request) {
        // Tagging with the manager lets all of its queued requests be cancelled together by tag.
        request.setTag(this);
        VolleySingleton.getInstance(activity.getApplicationContext()).add(request);
    }


}
