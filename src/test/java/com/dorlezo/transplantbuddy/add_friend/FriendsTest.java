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
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("kidney-transplant");
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private AddFriendActivity invite(String name) {
        AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class,
                new Intent(TransplantApplication.getInstance(), AddFriendActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.etDisplayName)).setText(name);
        add.findViewById(R.id.btnAdd).performClick();
        return add;
    }

    @Test
    public void inviteAFriendSharesTheSignupLinkAndAnEmptyNameIsRefused() {
        AddFriendActivity empty = invite("");
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(empty.isFinishing());

        AddFriendActivity add = invite("Sam");
        TestBackend.await(() -> shadowOf(add).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(add).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("signup/?invite="));
        shadowOf(add).receiveResult(shadowOf(add).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(add.isFinishing());
    }

    @Test
    public void friendsListResendsAndCancelsAnInvitation() {
        invite("Sam");
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMore).performClick();
        idle();
        main.findViewById(R.id.cvFriends).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("Sam", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvStatus).getVisibility());

        row.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itResend));
        TestBackend.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);

        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itCancel));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> main.findViewById(R.id.layoutNoFriends).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
