/*
 * Robolectric tests for the journal editor, logged in as the lung-transplant profile. Tags are
 * chosen by tapping grids on the category pages of a ViewPager, and each chosen tag appears as a
 * chip in a FlexboxLayout, where tapping the chip removes it. Each test opens JournalActivity with
 * or without a stored entry, changes it, saves or deletes it, and checks the backend with
 * CalendarTest's submit and fetch. The open helper waits until the loaded layout is shown, so
 * every test drives a ready screen.
 */
package com.dorlezo.transplantbuddy.calendar;

import static com.dorlezo.transplantbuddy.calendar.CalendarTest.fetch;
import static com.dorlezo.transplantbuddy.calendar.CalendarTest.submit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.calendar.journal.JournalActivity;
import com.dorlezo.transplantbuddy.calendar.journal.TagsPagerAdapter;
import com.google.android.flexbox.FlexboxLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class JournalTest {
    private TransplantApplication app;

    @Before
    public void setUp() {
        TestBackend.get();
        TestBackend.login("lung-transplant");
        app = TransplantApplication.getInstance();
    }

    @Test
    public void addJournalEntryWithTagsAndPhoto() throws Exception {
        JournalActivity j = open(new Intent(app, JournalActivity.class));
        ViewPager pager = j.findViewById(R.id.vpSymptoms);
        // The first page of the pager is the symptom category.
        assertEquals("symptom", pager.getAdapter().getPageTitle(0));
        tap(pager, "symptom", 0);
        tap(pager, "symptom", 1);
        FlexboxLayout chips = j.findViewById(R.id.fbSymptoms);
        // Tapping the first chip removes the tag chosen from symptom position 0, which leaves the
        // tag from position 1 first.
        chips.getChildAt(0).performClick();
        tap(pager, "mood", 0);
        // The chip left first is "Nausea", so symptom position 1 is Nausea.
        assertEquals("Nausea", ((TextView) chips.getChildAt(0)).getText().toString());
        ((EditText) j.findViewById(R.id.etJournalNotes)).setText("Slept badly");
        CalendarTest.takePhoto(j, R.id.btnAddJournalPhoto);
        // The "add photo" label is hidden once a photo is attached.
        assertEquals(View.GONE, j.findViewById(R.id.tvAddPhoto).getVisibility());

        shadowOf(j).clickMenuItem(R.id.action_save);
        TestBackend.await(j::isFinishing);
        assertEquals(app.getString(R.string.journal_entry_saved), ShadowToast.getTextOfLatestToast());
        JournalEntry saved = fetch(ApiConstants.getJournalEntryFiltered(0, 0, 0), JournalEntry[].class)[0];
        // Tags are saved in the order they were chosen: the symptom first, then the mood tapped at
        // mood position 0.
        assertArrayEquals(new String[]{"Nausea", "Happy"}, saved.getTags());
        assertEquals("Slept badly", saved.getNotes());
        // The photo is uploaded, so the saved attachment is a media URL under BASE_URL.
        assertTrue(saved.getAttachment().startsWith(ApiConstants.BASE_URL + "media/"));
    }

    @Test
    public void editJournalEntryTagsThenDeleteIt() {
        Intent edit = editStoredEntry();
        JournalActivity j = open(edit);
        FlexboxLayout chips = j.findViewById(R.id.fbSymptoms);
        // The stored entry's two tags, Tiredness and Exercise, show as two chips.
        assertEquals(2, chips.getChildCount());
        tap(j.findViewById(R.id.vpSymptoms), "symptom", 2);
        // Tapping a tag that is already chosen takes it off again, which leaves one chip; the
        // saved result shows that symptom position 2 is Tiredness.
        assertEquals(1, chips.getChildCount());
        shadowOf(j).clickMenuItem(R.id.action_save);
        TestBackend.await(j::isFinishing);
        JournalEntry saved = fetch(ApiConstants.getJournalEntryFiltered(0, 0, 0), JournalEntry[].class)[0];
        assertArrayEquals(new String[]{"Exercise"}, saved.getTags());

        // The "health_journal" extra on the same intent is replaced, so this editor opens the
        // entry just saved.
        JournalActivity d = open(edit.putExtra("health_journal", saved));
        shadowOf(d).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(d::isFinishing);
        assertEquals(0, fetch(ApiConstants.getJournalEntryFiltered(0, 0, 0), JournalEntry[].class).length);
    }

    /** An entry opened and left unchanged closes without asking; a tag taken off by its chip is saved. */
    @Test
    public void unchangedEntryClosesWithoutAskingAndARemovedChipIsSaved() {
        Intent edit = editStoredEntry();
        // Both parts of this test open the same stored entry through one intent.
        JournalActivity unchanged = open(edit);
        unchanged.onBackPressed();
        // With no change made, Back finishes the activity at once and no unsaved-changes dialog
        // appears.
        assertTrue(unchanged.isFinishing());

        JournalActivity j = open(edit);
        ((FlexboxLayout) j.findViewById(R.id.fbSymptoms)).getChildAt(0).performClick();
        shadowOf(j).clickMenuItem(R.id.action_save);
        TestBackend.await(j::isFinishing);
        assertArrayEquals(new String[]{"Exercise"}, fetch(ApiConstants.getJournalEntryFiltered(0, 0, 0), JournalEntry[].class)[0].getTags());
    }

    @Test
    public void editSavedWhileItsPhotoIsNotShownKeepsTheStoredPhoto() {
        // The stored attachment is a media URL that is saved without being loaded first.
        String photo = ApiConstants.BASE_URL + "media/unavailable.png";
        JournalEntry stored = submit(ApiConstants.HEALTH_JOURNAL_API, new JournalEntry(0, true, null, 0, null, null, 0,
                ApiConstants.DATETIME_FORMATTER.format(new Date()), "Tired", photo, new String[]{"Tiredness"}));
        JournalActivity j = open(new Intent(app, JournalActivity.class).putExtra("health_journal", stored));
        ((EditText) j.findViewById(R.id.etJournalNotes)).setText("Slept badly");
        shadowOf(j).clickMenuItem(R.id.action_save);
        TestBackend.await(j::isFinishing);
        // Saving changed notes sends back the same attachment string unchanged.
        assertEquals(photo, fetch(ApiConstants.getJournalEntryFiltered(0, 0, 0), JournalEntry[].class)[0].getAttachment());
    }

    /** Stores an entry tagged Tiredness and Exercise and returns the intent that edits it. */
    private Intent editStoredEntry() {
        // Submitting returns the stored entry, which is then used as the extra to edit.
        JournalEntry stored = submit(ApiConstants.HEALTH_JOURNAL_API, new JournalEntry(0, true, null, 0, null, null, 0,
                ApiConstants.DATETIME_FORMATTER.format(new Date()), "Tired", "", new String[]{"Tiredness", "Exercise"}));
        return new Intent(app, JournalActivity.class).putExtra("health_journal", stored);
    }

    private static JournalActivity open(Intent intent) {
        JournalActivity j = Robolectric.buildActivity(JournalActivity.class, intent).setup().get();
        // layoutJournal becomes visible only after the activity's asynchronous setup, so the
        // helper waits for it before returning.
        TestBackend.await(() -> j.findViewById(R.id.layoutJournal).getVisibility() == View.VISIBLE);
        return j;
    }

    /** A tap on a tag of a category's page. */
    private static void tap(ViewPager pager, String category, int position) {
        // The pager adapter keeps a fragment for each category, and that fragment's view is the
        // AdapterView grid of its tags.
        AdapterView<?> grid = (AdapterView<?>) ((TagsPagerAdapter) pager.getAdapter()).getItemByCategory(category).getView();
        // performItemClick calls the grid's item listener with no view, using position as both the
        // position and the id.
        grid.performItemClick(null, position, position);
    }
}
