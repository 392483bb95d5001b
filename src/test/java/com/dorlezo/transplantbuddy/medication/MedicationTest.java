/*
 * Robolectric tests that drive the medication screens end to end against the test backend. Courses
 * are seeded through the schedule API, the launcher is built and navigated to the Medications
 * pager, and the editor activities are built from the intents those screens start. After saving,
 * each test checks the outcome by fetching the stored schedules back. The helpers find a day's
 * page and lay out its list so cards exist, run the drug autocomplete filter off the main thread,
 * and wait for an editor to finish. Seeding has to happen after setUp's login and before
 * MainActivity is built if the screen is to load the seeded course.
 */
package com.dorlezo.transplantbuddy.medication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.calendar.CalendarTest;
import com.dorlezo.transplantbuddy.medication.create.CreateMedicationActivity;
import com.dorlezo.transplantbuddy.medication.edit.UpdateMedicationActivity;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuTest;
import com.dorlezo.transplantbuddy.no_data.NoDataView;
import com.dorlezo.transplantbuddy.ui.PMPClearEditText;
import com.dorlezo.transplantbuddy.utils.DrugScheduleTimePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.ScheduleUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.StoredScheduleRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MedicationTest {
    @Before
    public void setUp() {
        TestBackend.get();
        // The profile token read by fetchSchedules, and by every request the screens make, comes
        // from this login, so each test depends on it having run.
        TestBackend.login("kidney-transplant");
    }

    /** Stores a course of drug 1 (Tacrolimus 1 mg) from today on the backend, as the editor sends it. */
    public static void seed(String time, int interval) {
        DrugSchedule s = new DrugSchedule();
        s.setDrugId(1);
        s.setTime(time);
        // An amount of 2 is what the first test reads back as "2 caps" and what the time-picker
        // test expects as spinner position 2.
        s.setAmount(2);
        // The start date is today formatted with DATE_FORMATTER, so the course is due on the
        // pager's day offset 0. setStartDate returns the schedule, which lets setInterval chain
        // onto it.
        s.setStartDate(ApiConstants.DATE_FORMATTER.format(new Date())).setInterval(interval);
        CalendarTest.submit(ApiConstants.SCHEDULE_API, s);
    }

    /**
     * Reads the stored schedules back through the app's shared Volley queue with the logged-in
     * profile token. Both the success listener and the error listener store into the same
     * reference, so the wait ends on either outcome; the final cast expects the success array.
     */
    public static DrugSchedule[] fetchSchedules() {
        AtomicReference<Object> done = new AtomicReference<>();
        TransplantApplication app = TransplantApplication.getInstance();
        VolleySingleton.getInstance(app).add(new StoredScheduleRequest(app.getDatabaseManager(), ApiConstants.SCHEDULE_API,
                done::set, done::set).setAuthorizationToken(app.getAccountManager().getProfileToken()));
        TestBackend.await(() -> done.get() != null);
        return (DrugSchedule[]) done.get();
    }

    /** Launcher → More → Medications; returns the pager's page for today plus dayOffset. */
    private View openDay(MainActivity main, int dayOffset) {
        MoreMenuTest.open(main, R.id.cvMedications);
        return page(main, dayOffset);
    }

    private View page(MainActivity main, int dayOffset) {
        // MoreMenuTest shows that the Medications card puts a MedicationFragment in the container;
        // the day pages are its child fragments.
        MedicationFragment medication = (MedicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Pages are matched by their ARG_DATE string, so the target day is formatted with the same
        // DATE_FORMATTER. An offset of 1 gives tomorrow's date string.
        String day = ApiConstants.DATE_FORMATTER.format(Utils.getDatePlusDayOffset(dayOffset).getTime());
        AtomicReference<View> page = new AtomicReference<>();
        TestBackend.await(() -> {
            for (androidx.fragment.app.Fragment f : medication.getChildFragmentManager().getFragments()) {
                // A page qualifies only once it has a view and a non-empty ARG_SCHEDULES list. The
                // first test finds tomorrow's page this way even though tomorrow has no doses, so
                // the wait is for loaded schedules rather than for doses on that day.
                if (day.equals(f.getArguments().getString(MedicationPageFragment.ARG_DATE)) && f.getView() != null
                        && !f.getArguments().getParcelableArrayList(MedicationPageFragment.ARG_SCHEDULES).isEmpty()) {
                    // If several fragments match, the last one in the manager's list wins.
                    page.set(f.getView());
                }
            }
            return page.get() != null;
        });
        return page.get();
    }

    /**
     * Returns the view at a list position on a page: position 0 is the dose-time header and
     * position 1 the first drug card, as the first test reads them.
     */
    private static View card(View page, int position) {
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        // RecyclerView binds no view holders until it is measured and laid out, so it is forced
        // into a fixed 480 by 800 box first. A position outside the laid-out rows would give a
        // null holder here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void scheduleShowsTodaysDosesUnderTheirTimeAndAnEmptyDay() {
        // A weekly course started today is due today but not tomorrow, which gives both a filled
        // day and an empty one.
        seed("08:00:00", DrugSchedule.INTERVAL_ONCE_PER_WEEK);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View today = openDay(main, 0);
        assertEquals(View.GONE, today.findViewById(R.id.layoutNoData).getVisibility());
        // The header at position 0 holds the course's 08:00 time, checked by containment of
        // "8:00".
        assertTrue(((TextView) card(today, 0)).getText().toString().contains("8:00"));
        View drug = card(today, 1);
        assertEquals("Tacrolimus", ((TextView) drug.findViewById(R.id.tvDrugName)).getText().toString());
        assertEquals("2 caps", ((TextView) drug.findViewById(R.id.tvAmount)).getText().toString());

        // Tomorrow's page shows the no-data view with the schedule_empty text until something is
        // due.
        NoDataView tomorrow = openDay(main, 1).findViewById(R.id.layoutNoData);
        assertEquals(View.VISIBLE, tomorrow.getVisibility());
        assertEquals(main.getString(R.string.schedule_empty), ((TextView) tomorrow.findViewById(R.id.tvNoData)).getText().toString());
        // Reload on the empty day fetches again: a daily course added meanwhile shows.
        seed("09:00:00", DrugSchedule.INTERVAL_DAILY);
        tomorrow.findViewById(R.id.btnReload).performClick();
        MedicationFragment medication = (MedicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Two courses are now stored, so the fragment's items reaching two shows the reload
        // fetched again. The daily course then makes tomorrow's page hide its no-data view.
        TestBackend.await(() -> medication.items.size() == 2);
        assertEquals(View.GONE, page(main, 1).findViewById(R.id.layoutNoData).getVisibility());
    }

    @Test
    public void tappingTheDrugPictureShowsItsInformation() {
        seed("08:00:00", DrugSchedule.INTERVAL_DAILY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picture on the first drug card opens the drug information dialog.
        card(openDay(main, 0), 1).findViewById(R.id.imgDrug).performClick();
        // Idling lets the dialog fragment commit so it can be found by its "drug-info" tag.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((DrugInfoDialogFragment) main.getSupportFragmentManager().findFragmentByTag("drug-info")).getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Prevents rejection of a transplanted organ.", ((TextView) dialog.findViewById(R.id.tvPurpose)).getText().toString());
    }

    /**
     * Sets the text without the view's own filtering and then waits until the adapter's last item
     * is a Drug named exactly as typed. That entry is the custom-drug row the later tests pick,
     * and its presence shows that filtering has finished for this text.
     */
    private UpdateMedicationActivity typeDrug(UpdateMedicationActivity editor, String text) {
        AutoCompleteTextView actv = editor.findViewById(R.id.actvDrugName);
        actv.setText(text, false);
        // Robolectric filters on the calling thread; the platform uses a worker thread, as here.
        Thread worker = new Thread(() -> ((Filterable) actv.getAdapter()).getFilter().filter(text, count -> { }));
        worker.start();
        TestBackend.await(() -> actv.getAdapter().getCount() > 0
                && text.equals(((Drug) actv.getAdapter().getItem(actv.getAdapter().getCount() - 1)).getName()));
        return editor;
    }

    /**
     * Callers press save, or confirm a delete, first. This waits for the editor to finish and then
     * checks that the latest toast is medication_saved.
     */
    private void saveAndAwait(UpdateMedicationActivity editor) {
        TestBackend.await(() -> editor.isFinishing());
        assertEquals(editor.getString(R.string.medication_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addMedicationThroughTheAutocompleteSavesTheCourse() {
        // The add_medication deep link makes MainActivity start the editor; idling lets that start
        // happen so it can be read as the next started activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("transplantbuddy://open/app/add_medication"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        UpdateMedicationActivity editor = typeDrug(Robolectric.buildActivity(UpdateMedicationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get(), "Tacro");
        AutoCompleteTextView actv = editor.findViewById(R.id.actvDrugName);
        // Picking position 0, the first match (Tacrolimus), adds exactly one dose-time row.
        actv.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.llScheduleTimes)).getChildCount());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        saveAndAwait(editor);
        DrugSchedule[] saved = fetchSchedules();
        assertEquals(1, saved.length);
        // The single row saved without edits gives the course a time of 10:00:00.
        assertEquals("10:00:00", saved[0].getTime());
        assertEquals("Tacrolimus", saved[0].getDrug().getName());
    }

    @Test
    public void editorFromAScheduleCardDeletesTheCourse() {
        seed("08:00:00", DrugSchedule.INTERVAL_DAILY);
        seed("20:00:00", DrugSchedule.INTERVAL_DAILY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the drug card, not the header, opens the editor for that drug.
        card(openDay(main, 0), 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        UpdateMedicationActivity editor = Robolectric.buildActivity(UpdateMedicationActivity.class, intent).setup().get();
        // The editor shows both seeded courses of drug 1 as two time rows.
        assertEquals(2, ((LinearLayout) editor.findViewById(R.id.llScheduleTimes)).getChildCount());
        // Delete asks for confirmation, and the positive button carries it out.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        saveAndAwait(editor);
        // The saved course reaches the open schedule through the bus, which fetches it again.
        MedicationFragment medication = (MedicationFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        TestBackend.await(() -> medication.items.isEmpty());
    }

    @Test
    public void customDrugNeedsNameWholeDoseAndUnitThenJoinsTheCourse() {
        // An editor built without an intent starts a new course.
        UpdateMedicationActivity editor = typeDrug(Robolectric.buildActivity(UpdateMedicationActivity.class).setup().get(), "Zzdrug");
        AutoCompleteTextView actv = editor.findViewById(R.id.actvDrugName);
        // The last adapter row is the typed-name entry, which opens CreateMedicationActivity for a
        // result rather than adding a time row.
        actv.getOnItemClickListener().onItemClick(null, null, actv.getAdapter().getCount() - 1, 0);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        CreateMedicationActivity create = Robolectric.buildActivity(CreateMedicationActivity.class, intent).setup().get();
        View add = create.findViewById(R.id.btnAdd);
        // Add stays disabled while the form loads and again after loading until a dose is given.
        assertFalse(add.isEnabled());
        TestBackend.await(() -> create.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertFalse(add.isEnabled());
        PMPClearEditText dose = create.findViewById(R.id.etDosage);
        // A dose of 5 with the name carried over from the editor is enough to enable Add.
        dose.setText("5");
        assertTrue(add.isEnabled());
        ((PMPClearEditText) create.findViewById(R.id.etName)).setText("");
        assertFalse(add.isEnabled());
        ((PMPClearEditText) create.findViewById(R.id.etName)).setText("Zzdrug");
        add.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();

        // The created drug is handed back to the editor as the activity result, which lets the
        // course be saved with it.
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, result);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        saveAndAwait(editor);
        Drug saved = fetchSchedules()[0].getDrug();
        // The saved drug's text combines the name, the dose of 5 and the unit shown as mg.
        assertEquals("Zzdrug 5 mg", saved.toString());
    }

    /**
     * Saving a name that was typed but never picked shows DrugListDialogFragment; idling lets that
     * fragment attach before it is looked up by TAG.
     */
    private androidx.appcompat.app.AlertDialog saveTyped(UpdateMedicationActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        return (androidx.appcompat.app.AlertDialog) ((DrugListDialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag(DrugListDialogFragment.TAG)).getDialog();
    }

    @Test
    public void aTypedNameNotPickedOffersSimilarDrugsOrAnEmailForAMissingOne() {
        UpdateMedicationActivity editor = typeDrug(Robolectric.buildActivity(UpdateMedicationActivity.class).setup().get(), "Tacro");
        // Choosing the first similar drug from the list picks it, as the single time row shows.
        shadowOf(saveTyped(editor).getListView()).performItemClick(0);
        assertEquals(1, ((LinearLayout) editor.findViewById(R.id.llScheduleTimes)).getChildCount());

        UpdateMedicationActivity other = typeDrug(Robolectric.buildActivity(UpdateMedicationActivity.class).setup().get(), "Qqqdrug");
        // For a name with no similar drugs, the positive button starts an ACTION_SENDTO intent
        // whose text carries the typed name.
        saveTyped(other).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent email = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Qqqdrug"));
    }

    @Test
    public void aDoseTimeAndAmountEditedFromAScheduleCardAreSavedInPlace() {
        seed("08:00:00", DrugSchedule.INTERVAL_DAILY);
        // The id is kept to prove that the edit updates this record rather than adding another
        // one.
        int id = fetchSchedules()[0].getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        card(openDay(main, 0), 1).performClick();
        UpdateMedicationActivity editor = Robolectric.buildActivity(UpdateMedicationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((LinearLayout) editor.findViewById(R.id.llScheduleTimes)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((androidx.fragment.app.DialogFragment)
                editor.getSupportFragmentManager().findFragmentByTag(DrugScheduleTimePickerDialogFragment.TAG)).getDialog();
        android.widget.TimePicker picker = dialog.findViewById(R.id.timePicker);
        android.widget.Spinner amount = dialog.findViewById(R.id.spAmount);
        // The dialog opens on the seeded 08:00 hour and on spinner position 2 for the seeded
        // amount of 2.
        assertEquals(8, (int) picker.getCurrentHour());
        assertEquals(2, amount.getSelectedItemPosition());
        picker.setCurrentHour(21);
        // Spinner positions are not the amounts themselves: position 0 is saved as 0.5.
        amount.setSelection(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        saveAndAwait(editor);
        DrugSchedule[] saved = fetchSchedules();
        assertEquals(1, saved.length);
        // One schedule with the same id shows the change was saved in place.
        assertEquals(id, (int) saved[0].getId());
        assertEquals("21:00:00", saved[0].getTime());
        assertEquals(0.5f, saved[0].getAmount(), 0f);
    }

    @Test
    public void aCourseIsDueFromItsStartOnItsIntervalUntilItsEnd() throws Exception {
        DrugSchedule s = new DrugSchedule();
        // An every-other-day course with an end date four days after its start, checked without
        // the backend.
        s.setStartDate("2024-01-01").setInterval(DrugSchedule.INTERVAL_EVERY_OTHER_DAY).setEndDate("2024-01-05");
        // Two days after the start falls on the interval, so it is due. Three days after is off
        // the interval, a day before the start is too early, and six days after is on the interval
        // but past the end date, so those three are not due.
        assertTrue(ScheduleUtils.isItemScheduledForDay(s, ApiConstants.DATE_FORMATTER.parse("2024-01-03")));
        assertFalse(ScheduleUtils.isItemScheduledForDay(s, ApiConstants.DATE_FORMATTER.parse("2024-01-04")));
        assertFalse(ScheduleUtils.isItemScheduledForDay(s, ApiConstants.DATE_FORMATTER.parse("2023-12-30")));
        assertFalse(ScheduleUtils.isItemScheduledForDay(s, ApiConstants.DATE_FORMATTER.parse("2024-01-07")));
    }
}
