/*
 * Robolectric tests that drive the calendar's month list and appointment editor end to end against
 * TestBackend, logged in as the kidney-transplant profile. Setup or earlier steps store items
 * through the app's own Volley queue with submit; the screens are then driven and their effect is
 * checked with fetch. Every asynchronous step is waited on with TestBackend.await rather than by
 * idling once. The static helpers takePhoto, submit and fetch are reused by JournalTest, so
 * changing their signatures affects both classes.
 */
package com.dorlezo.transplantbuddy.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.dorlezo.transplantbuddy.MainActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.TestBackend;
import com.dorlezo.transplantbuddy.TransplantApplication;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.display_image.DisplayPhotoActivity;
import com.dorlezo.transplantbuddy.more_menu.MoreMenuTest;
import com.dorlezo.transplantbuddy.my_data.MyDataGraphsTest;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private TransplantApplication app;
    /**
     * Current time in the API's datetime format, used as each stored item's date so the items land
     * in the month the calendar first shows.
     */
    private String now;

    @Before
    public void setUp() {
        // The backend is obtained before logging in, and setUp runs before every test, so each
        // test starts from this profile's login.
        TestBackend.get();
        TestBackend.login("kidney-transplant");
        app = TransplantApplication.getInstance();
        now = ApiConstants.DATETIME_FORMATTER.format(new Date());
    }

    @Test
    public void calendarListsTheMonthsItemsOpensThemAndShowsAnEmptyMonth() {
        // Both items are stored before the calendar opens, so its first load already includes
        // them.
        submit(ApiConstants.APPOINTMENT_API, new Appointment(0, true, null, 0, null, null, 0, now, "Clinic", "Dr Kay", "Check-up", "", "", ""));
        submit(ApiConstants.HEALTH_JOURNAL_API, new JournalEntry(0, true, null, 0, null, null, 0, now, "Felt fine", "", new String[]{"Happy"}));
        ActivityController<MainActivity> main = openCalendar();
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // The month's items load asynchronously; waiting for a count of 2 shows that the
        // appointment and the journal entry were both listed.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 2);

        // getChildAt returns nothing until the RecyclerView has laid out its children, so the list
        // is laid out first.
        MyDataGraphsTest.laidOut(list);
        // The order of the two cards is not fixed, so the appointment card is the one that has a
        // tvAppointmentWith view and the journal card is the other one.
        View appointmentCard = list.getChildAt(0).findViewById(R.id.tvAppointmentWith) != null ? list.getChildAt(0) : list.getChildAt(1);
        assertEquals("Dr Kay", ((TextView) appointmentCard.findViewById(R.id.tvAppointmentWith)).getText().toString());
        appointmentCard.performClick();
        // The click only records the started intent, so it is read back from the shadow instead of
        // a new activity appearing.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppointmentActivity.class.getName(), open.getComponent().getClassName());
        // The tapped appointment travels to AppointmentActivity as the parcelable extra
        // "appointment".
        assertEquals("Check-up", open.<Appointment>getParcelableExtra("appointment").getDescription());
        (list.getChildAt(0) == appointmentCard ? list.getChildAt(1) : list.getChildAt(0)).performClick();
        // The journal card opens its entry with the extra "health_journal", which the journal
        // editor reads the same way.
        assertEquals("Felt fine", shadowOf(main.get()).getNextStartedActivity().<JournalEntry>getParcelableExtra("health_journal").getNotes());

        ((MaterialCalendarView) main.get().findViewById(R.id.calendarView)).goToNext();
        // The next month holds no items, so the calendar hides the list and shows tvError once its
        // reload finishes.
        TextView message = main.get().findViewById(R.id.tvError);
        TestBackend.await(() -> message.getVisibility() == View.VISIBLE);
        assertTrue(message.getText().toString().startsWith("No appointments or journal entries in "));
        assertEquals(View.GONE, list.getVisibility());
        // The activity is taken through pause, stop and destroy before the test returns.
        main.pause().stop().destroy();
    }

    @Test
    public void addAppointmentWithQuestionAndPhotoReloadsTheCalendar() throws Exception {
        // The calendar is opened first and left running, so the reload after the save can be seen
        // at the end.
        ActivityController<MainActivity> main = openCalendar();
        TextView message = main.get().findViewById(R.id.tvError);
        // The empty-month message marks the first load as done, with nothing listed yet.
        TestBackend.await(() -> message.getVisibility() == View.VISIBLE);

        // An intent with no "appointment" extra opens the editor for a new appointment.
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, new Intent(app, AppointmentActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.etAppointmentWith)).setText("Dr Lee");
        ((EditText) a.findViewById(R.id.etDescription)).setText("Blood test");
        ((EditText) a.findViewById(R.id.etLocation)).setText("City Hospital");
        EditText question = a.findViewById(R.id.etTypeAQuestion);
        question.setText("Fasting?");
        // The Done action moves the typed question into the question list and clears the field,
        // which the empty text then confirms.
        question.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("", question.getText().toString());
        takePhoto(a, R.id.btnAddPhoto);
        // The remove button only appears once a photo is attached.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRemovePhoto).getVisibility());
        a.findViewById(R.id.ivAttachedPhoto).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(DisplayPhotoActivity.class.getName(), show.getComponent().getClassName());
        // Before the save the photo is still the local file written by takePhoto, so the viewer
        // gets a file: URI.
        assertTrue(show.getStringExtra("imageUri").startsWith("file:"));

        shadowOf(a).clickMenuItem(R.id.action_save);
        // Saving is asynchronous, and the activity only finishes after the server accepts the
        // appointment.
        TestBackend.await(a::isFinishing);
        assertEquals(app.getString(R.string.appointment_saved), ShadowToast.getTextOfLatestToast());
        // The profile has no other appointments, so the first result is the one just saved.
        Appointment saved = fetch(ApiConstants.getAppointmentsFiltered(0, 0, 0), Appointment[].class)[0];
        assertEquals("City Hospital", saved.getLocation());
        assertEquals("Fasting?", saved.getQuestions().trim());
        // After the save the attachment is a media URL under BASE_URL instead of the local file,
        // so the photo was uploaded with the appointment.
        assertTrue(saved.getAttachment().startsWith(ApiConstants.BASE_URL + "media/"));

        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        // The calendar reloads while in the background, and it goes from its empty month to one
        // item.
        TestBackend.await(() -> list.getAdapter().getItemCount() == 1);
        main.pause().stop().destroy();
    }

    @Test
    public void questionAddedBeforeTheScreenTurnsIsKeptAndSaved() {
        // The controller is kept so the activity can be recreated, as happens when the screen is
        // turned.
        ActivityController<AppointmentActivity> c = Robolectric.buildActivity(AppointmentActivity.class, new Intent(app, AppointmentActivity.class)).setup();
        ((EditText) c.get().findViewById(R.id.etAppointmentWith)).setText("Dr Lee");
        EditText question = c.get().findViewById(R.id.etTypeAQuestion);
        question.setText("Fasting?");
        question.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // recreate destroys the activity and builds a new one, so the question list must survive
        // through saved state.
        AppointmentActivity a = c.recreate().get();
        // One row in the questions container shows that the question added before the recreate was
        // kept.
        assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.questions)).getChildCount());
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestBackend.await(a::isFinishing);
        assertEquals("Fasting?", fetch(ApiConstants.getAppointmentsFiltered(0, 0, 0), Appointment[].class)[0].getQuestions().trim());
    }

    @Test
    public void editAppointmentShowsItsStoredPhotoAndSavesThenDeletes() {
        // The attachment is a Base64 PNG from png(), and the submit returns the stored
        // appointment, which is used to edit it.
        Appointment stored = submit(ApiConstants.APPOINTMENT_API, new Appointment(0, true, null, 0, null, null, 0, now,
                "Clinic", "Dr Kay", "Check-up", "", "What next?\n", png()));
        Intent edit = new Intent(app, AppointmentActivity.class).putExtra("appointment", stored);
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, edit).setup().get();
        assertEquals("Dr Kay", ((EditText) a.findViewById(R.id.etAppointmentWith)).getText().toString());
        // The stored photo is loaded asynchronously into the ImageView, so the test waits for a
        // drawable.
        TestBackend.await(() -> ((ImageView) a.findViewById(R.id.ivAttachedPhoto)).getDrawable() != null);
        a.findViewById(R.id.ivAttachedPhoto).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        // For a stored photo the viewer gets the attachment string exactly as the server returned
        // it.
        assertEquals(stored.getAttachment(), show.getStringExtra("imageUri"));
        ImageView photo = Robolectric.buildActivity(DisplayPhotoActivity.class, show).setup().get().findViewById(R.id.ivPhoto);
        // DisplayPhotoActivity loads the same photo on its own, which the wait for a drawable
        // confirms.
        TestBackend.await(() -> photo.getDrawable() != null);
        ((EditText) a.findViewById(R.id.etDescription)).setText("Follow-up");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestBackend.await(a::isFinishing);
        Appointment saved = fetch(ApiConstants.getAppointmentsFiltered(0, 0, 0), Appointment[].class)[0];
        assertEquals("Follow-up", saved.getDescription());
        // The questions were stored as "What next?\n" and are compared after trimming, so they
        // survive an edit that doesn't touch them.
        assertEquals("What next?", saved.getQuestions().trim());

        // putExtra replaces the "appointment" extra on the same intent, so this editor opens the
        // version just saved.
        AppointmentActivity d = Robolectric.buildActivity(AppointmentActivity.class, edit.putExtra("appointment", saved)).setup().get();
        shadowOf(d).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(d::isFinishing);
        // No appointments remain for the profile.
        assertEquals(0, fetch(ApiConstants.getAppointmentsFiltered(0, 0, 0), Appointment[].class).length);
    }

    @Test
    public void editSavedWhileItsPhotoIsNotShownKeepsTheStoredPhoto() {
        // The stored attachment is a media URL that is saved without being loaded first.
        String photo = ApiConstants.BASE_URL + "media/unavailable.png";
        Appointment stored = submit(ApiConstants.APPOINTMENT_API, new Appointment(0, true, null, 0, null, null, 0, now,
                "Clinic", "Dr Kay", "Check-up", "", "", photo));
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class,
                new Intent(app, AppointmentActivity.class).putExtra("appointment", stored)).setup().get();
        ((EditText) a.findViewById(R.id.etDescription)).setText("Follow-up");
        shadowOf(a).clickMenuItem(R.id.action_save);
        TestBackend.await(a::isFinishing);
        // Editing another field and saving must send back the same attachment string, not an empty
        // one or a new upload.
        assertEquals(photo, fetch(ApiConstants.getAppointmentsFiltered(0, 0, 0), Appointment[].class)[0].getAttachment());
    }

    @Test
    public void serverFieldErrorLandsOnItsFieldAndUnsavedChangesAreGuarded() {
        // A new appointment saved without a doctor's name makes the server reject the request with
        // a field error.
        AppointmentActivity a = Robolectric.buildActivity(AppointmentActivity.class, new Intent(app, AppointmentActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.etDescription)).setText("No doctor given");
        shadowOf(a).clickMenuItem(R.id.action_save);
        EditText doctor = a.findViewById(R.id.etAppointmentWith);
        // The error comes back asynchronously and is set on the doctor field with the server's
        // message.
        TestBackend.await(() -> doctor.getError() != null);
        assertEquals("This field may not be blank.", doctor.getError().toString());
        // The form stays visible and the activity stays open, so the user can correct the field.
        assertEquals(View.VISIBLE, a.findViewById(R.id.svAddAppointment).getVisibility());
        assertTrue(!a.isFinishing());

        // The description was typed but not saved, so Back shows a confirmation dialog instead of
        // closing.
        a.onBackPressed();
        AlertDialog guard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guard.isShowing());
        guard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the dialog's button runs only when the main looper is idled, so the
        // looper is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the quit logs a message starting with "Quit" under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("Quit")));
    }

    // ---- helpers: the camera app, the month view from the launcher and the app's own requests, as the patient ----

    /** Stands in for the camera app: writes a photo where the capture intent asks, answers OK. */
    static void takePhoto(CalendarItemActivity a, int buttonId) throws Exception {
        // CAMERA is granted up front so the button click goes on to the capture intent.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        // A capture activity is registered with the package manager, because ACTION_IMAGE_CAPTURE
        // needs a handler in the DEFAULT category to resolve.
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of an earlier test
        // The click starts the capture intent for a result, which the shadow records instead of
        // running it.
        a.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        // The output URI given to the camera comes from the app's FileProvider authority.
        assertEquals("com.dorlezo.transplantbuddy.fileprovider",
                capture.intent.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());
        // The activity's takenImageFile is the file behind EXTRA_OUTPUT; a 40 by 30 PNG is written
        // there, as a camera would.
        try (OutputStream out = new FileOutputStream(a.takenImageFile)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With EXTRA_OUTPUT the photo is already in the file, so an empty data intent with
        // RESULT_OK finishes the capture.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * Encodes an 8 by 8 PNG as Base64 with the DEFAULT flag, which adds line breaks, for use as a
     * stored item's attachment.
     */
    static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Launcher, More tab, Calendar card: the month view as the user reaches it. */
    static ActivityController<MainActivity> openCalendar() {
        // setup runs the launcher activity through create, start and resume before the More menu
        // is used.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MoreMenuTest.open taps the Calendar card, cvCalendar, in the More menu.
        MoreMenuTest.open(main.get(), R.id.cvCalendar);
        // The month view appears asynchronously, so the helper returns only once calendarView
        // exists.
        TestBackend.await(() -> main.get().findViewById(R.id.calendarView) != null);
        return main;
    }

    /**
     * Posts body to url with the profile's token through the app's Volley queue and waits for the
     * reply.
     */
    public static <T> T submit(String url, T body) {
        AtomicReference<Object> r = new AtomicReference<>();
        String token = TransplantApplication.getInstance().getAccountManager().getProfileToken();
        // Both the success listener and the error listener write into r, so the wait ends
        // whichever way the request goes.
        VolleySingleton.getInstance(TransplantApplication.getInstance()).add(new SubmitRequest<>(Request.Method.POST, url, token, body, r::set, r::set));
        TestBackend.await(() -> r.get() != null);
        // The reply is cast to T without a check, which the language erases, so the caller
        // receives whatever the listener stored.
        @SuppressWarnings("unchecked") T t = (T) r.get();
        return t;
    }

    /**
     * Sends an authorised request for url through the same queue and waits for the reply, typed as
     * cls.
     */
    public static <T> T fetch(String url, Class<T> cls) {
        AtomicReference<Object> r = new AtomicReference<>();
        String token = TransplantApplication.getInstance().getAccountManager().getProfileToken();
        VolleySingleton.getInstance(TransplantApplication.getInstance()).add(new AuthRequest<>(url, token, cls, r::set, r::set));
        TestBackend.await(() -> r.get() != null);
        // cls.cast throws ClassCastException when r holds an error rather than a cls instance, so
        // a failed fetch fails the test at this line.
        return cls.cast(r.get());
    }
}
