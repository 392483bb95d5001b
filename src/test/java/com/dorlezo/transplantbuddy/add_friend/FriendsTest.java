/*
 * Drives the friend-invitation screens against TestBackend under Robolectric. Each test logs in as
 * a kidney-transplant account and invites "Sam" through AddFriendActivity. It then either checks
 * the share intent or opens MainActivity's Friends list from the More tab, taps the single row,
 * picks a popup entry with choose and accepts any confirmation dialog. TestBackend.await then
 * polls until the backend's answer shows in the views. invite itself never waits, so callers idle
 * or await before reading results.
 */
package com.dorlezo.transplantbuddy.add_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuTest;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Address returned by login; removedFriendComesBackWithUndo uses it to reach the account's
     * stored invitation records.
     */
    private String email;

    @Before
    public void setUp() {
        TestBackend.get();
        email = TestBackend.login("kidney-transplant");
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted clicks and callbacks finish before
        // the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps a row of the shown popup menu (invite_pending_menu: Resend, Cancel). */
    private static void choose(int position) {
        // The popup's rows sit in a ListView that is the content view of the latest popup window;
        // the position is also passed as the item id.
        ListView items = (ListView) shadowOf(TransplantApplication.getInstance()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
        idle();
    }

    private AddFriendActivity invite(String name) {
        // Each call builds a new resumed activity, types the name and taps Add; the result arrives
        // asynchronously, so the caller must wait for it.
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
                new Intent(TransplantApplication.getInstance(), AddFriendActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etDisplayName)).setText(name);
        add.findViewById(R.id.btnAdd).performClick();
        return add;
    }

    @Test
    public void inviteAFriendSharesTheSignupLinkAndAnEmptyNameIsRefused() {
        AddFriendActivity empty = invite("");
        // An empty name gets a dialog and the screen stays open instead of finishing.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(empty.isFinishing());

        AddFriendActivity add = invite("Sam");
        // The backend creates the invitation first, and only after it answers is the share chooser
        // started for a result.
        TestBackend.await(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        // The started intent is the chooser, which wraps the actual share intent in EXTRA_INTENT;
        // its text carries the signup link with the invite parameter.
        Intent share = shadowOf(add).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("signup/?invite="));
        // Even a cancelled share finishes the screen.
        shadowOf(add).receiveResult(shadowOf(add).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());
    }

    /** Launcher, More tab, Friends card: the list once the invitations arrived. */
    private RecyclerView friends(MainActivity main) {
        MoreMenuTest.open(main, R.id.cvFriends);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Waits for exactly one item, the invitation made before MainActivity started.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);
        // A RecyclerView has no child views until it is measured and laid out, so it gets a
        // 1080x1920 frame here and getChildAt(0) then returns the row.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void friendsListResendsAndCancelsAnInvitation() {
        invite("Sam");
        // Lets the invitation's queued work run before the main screen is built.
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = friends(main);
        View row = list.getChildAt(0);
        assertEquals("Sam", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // The status text is shown while the invitation is pending; once it carries a friend, as
        // in the undo test, it is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvStatus).getVisibility());

        row.performClick();
        // Position 0 is Resend: it starts a new share and shows progress until the backend
        // answers, and the list still holds the one invitation afterwards.
        choose(0);
        TestBackend.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null
                && main.findViewById(R.id.layoutProgress).getVisibility() == View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());

        // Laid out again so that child 0 is the row bound after the resend.
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        // Position 1 is Cancel, which asks for confirmation; accepting it empties the list and
        // shows the no-friends layout.
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> main.findViewById(R.id.layoutNoFriends).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void removedFriendComesBackWithUndo() throws Exception {
        AddFriendActivity add = invite("Sam");
        TestBackend.await(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        // Attaching a friend object with an empty user to the first stored invitation makes the
        // backend report it as accepted, so the row shows a friend without a pending status.
        JsonObject friend = new JsonObject();
        friend.add("user", new JsonObject());
        TestBackend.records(email, "invitations").get(0).add("friend", friend);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = friends(main);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tvStatus).getVisibility());
        list.getChildAt(0).performClick();
        // For a friend, the first popup entry removes them after the confirmation dialog.
        choose(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal shows a snackbar whose action undoes it; the wait covers both the action view
        // appearing and the list emptying.
        TestBackend.await(() -> main.findViewById(com.google.android.material.R.id.snackbar_action) != null
                && list.getAdapter().getItemCount() == 0);
        // Tapping the action brings the friend back as the only row.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);
    }
}
