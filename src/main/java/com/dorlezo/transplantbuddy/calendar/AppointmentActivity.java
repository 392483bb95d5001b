/*
 * Shows a form for creating a new appointment or editing one passed in the intent under
 * ARG_PARCELLED_APPOINTMENT, and sends it to the server. The presence of that extra decides the
 * mode everywhere: edit mode fills the fields, loads the stored photo with Volley, shows the
 * delete menu item and saves with PUT to a per-id URL, while create mode saves with POST to the
 * shared appointment URL. Questions are held twice, as titles in a list and as rows under
 * R.id.questions whose tags carry the same titles, and both must change together. Saving builds an
 * Appointment, sends it once under the requestSent guard, and on success posts an
 * AppointmentUpdateEvent on the bus and finishes. A Google API client connected in onCreate and
 * disconnected in onDestroy feeds place suggestions to the location field.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.app.NavUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.getsentry.raven.android.Raven;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Appointment;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.display_image.DisplayPhotoActivity;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.DatePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler;
import com.dorlezo.transplantbuddy.utils.TimePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for view clicks, picker results, the stored photo's bitmap
 * response and the suggested-question dialog, so each of those callbacks below is shared and must
 * tell its sources apart.
 */
public class AppointmentActivity extends CalendarItemActivity implements View.OnClickListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, FieldErrorHandler.OnFieldErrorHandledListener,
        GoogleApiClient.OnConnectionFailedListener,
        Response.Listener<Bitmap>, DialogInterface.OnClickListener {

    /**
     * Titles in insertion order; a List allows duplicates, and removal then drops the first
     * matching row and the first matching entry.
     */
    private List<String> questions;

    /**
     * Items offered by the add-question dialog; starts empty and is not filled anywhere in this
     * class.
     */
    private String[] suggestedQuestions = {};

    Button btnAddQuestion;

    Button btnDate;
    Button btnTime;

    EditText etAppointmentWith;
    EditText etDescription;
    EditText etLocation;
    EditText etTypeQuestion;
    EditText etNotes;

    ScrollView svAddAppointment;
    ProgressBar pbProgress;
    ImageButton btnAddPicture;
    ImageButton btnRemovePicture;
    ImageView ivAttachedPhoto;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Intent key for the appointment being edited; getUrl, getRequestMethod, getAppointment and
     * onPrepareOptionsMenu all branch on whether it is present.
     */
    public static final String ARG_PARCELLED_APPOINTMENT = "appointment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound and given defaults, then edit-mode data or
        // create-mode tags overwrite them, then saved state overrides both, and only then are Play
        // services and Places set up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_appointment);
        setupActionBar();

        etAppointmentWith = (EditText) findViewById(R.id.etAppointmentWith);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etLocation = (EditText) findViewById(R.id.etLocation);

        btnDate = (Button) findViewById(com.dorlezo.transplantbuddy.R.id.btnDate);
        btnDate.setOnClickListener(this);
        btnTime = (Button) findViewById(com.dorlezo.transplantbuddy.R.id.btnTime);
        btnTime.setOnClickListener(this);

        etTypeQuestion = (EditText) findViewById(R.id.etTypeAQuestion);
        etTypeQuestion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only "done", takes the typed text as a question, empties
                // the box and marks the questions as changed; returning true consumes the action.
                addQuestion(etTypeQuestion.getText().toString());
                etTypeQuestion.setText("");
                questionsModified = true;
                return true;
            }
        });
        etNotes = (EditText) findViewById(R.id.etNotes);

        btnAddQuestion = (Button) findViewById(R.id.btnAddQuestion);
        btnAddQuestion.setOnClickListener(this);

        btnAddPicture = (ImageButton) findViewById(R.id.btnAddPhoto);
        btnAddPicture.setOnClickListener(this);
        btnRemovePicture = (ImageButton) findViewById(R.id.btnRemovePhoto);
        btnRemovePicture.setOnClickListener(this);
        ivAttachedPhoto = (ImageView) findViewById(R.id.ivAttachedPhoto);
        // Layout params are in pixels, so the preview starts 100 px wide before any photo is set.
        ivAttachedPhoto.getLayoutParams().width = 100;
        ivAttachedPhoto.setOnClickListener(this);

        questions = new ArrayList<>();

        pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
        svAddAppointment = (ScrollView) findViewById(R.id.svAddAppointment);

        // Both text and tag default to the current date and time; in create mode the tags are
        // reset to "" below, so a new form shows today and now while its tags stay empty.
        final Calendar calendar = Calendar.getInstance();
        btnTime.setText(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnTime.setTag(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnDate.setText(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));
        btnDate.setTag(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));

        if (getIntent().hasExtra(ARG_PARCELLED_APPOINTMENT)) {
            try {
                populateViewsFromParcelData();
            } catch (ParseException e) {
                // A stored date that cannot be parsed aborts the screen as an unchecked exception
                // instead of showing wrong fields.
                throw new RuntimeException(e);
            }
        } else {

            if (getIntent().hasExtra("date")) {
                // The passed date string is used verbatim as both text and tag, so it must already
                // be in the form the date button shows, since getAppointment joins it with the
                // time.
                String date = getIntent().getStringExtra("date");
                btnDate.setTag(date);
                btnDate.setText(date);
            } else {
                btnDate.setTag("");
            }
            etAppointmentWith.setTag("");
            etDescription.setTag("");
            etLocation.setTag("");
            etTypeQuestion.setTag("");
            btnTime.setTag("");
        }

        // Only date, time, the questions, the modified flags and the photo file are restored by
        // hand here; the EditTexts restore their own text through standard view state. A missing
        // "image_file" gives null and no photo is reloaded.
        if (savedInstanceState != null) {
            btnDate.setText(savedInstanceState.getCharSequence("date"));
            btnTime.setText(savedInstanceState.getCharSequence("time"));
            ArrayList<String> savedQuestions = savedInstanceState.getStringArrayList("questions");
            if (savedQuestions != null) {
                // Iterates over a copy because removeQuestion also removes from questions;
                // clearing first keeps rows added by populateViewsFromParcelData from appearing
                // twice after a restore.
                for (String question : new ArrayList<>(questions)) {
                    removeQuestion(question);
                }
                for (String question : savedQuestions) {
                    addQuestion(question);
                }
            }
            // getBoolean gives false when the key is absent.
            questionsModified = savedInstanceState.getBoolean("questions_modified");
            pictureModified = savedInstanceState.getBoolean("picture_modified");
            takenImageFile = (File) savedInstanceState.getSerializable("image_file");
            if (takenImageFile != null) {
                try {
                    Bitmap bitmap = Utils.loadScaledBitmap(takenImageFile, IMAGE_SIZE);
                    Utils.setIvAttachedPhotoWithLayoutParams(bitmap, ivAttachedPhoto);
                } catch (IOException e) {
                    e.printStackTrace();
                    Raven.capture(e);
                }
            }
        }


        // Check that Google Play services is available
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // If Google Play services is not available, show the error dialog
        if (ConnectionResult.SUCCESS != resultCode) {
            GooglePlayServicesUtil.showErrorDialogFragment(resultCode, this, null, 0, null);
        }

        // The client asks only for the GEO_DATA_API used by the place suggestions and is built
        // even when the Play services check above failed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();
        mGoogleApiClient.connect();

        // This is the same view as etLocation, so the layout must declare it as an
        // AutoCompleteTextView for the cast to succeed.
        final AutoCompleteTextView autocompleteView = (AutoCompleteTextView) findViewById(R.id.etLocation);
        final PlacesAutocompleteAdapter autocompleteAdapter = new PlacesAutocompleteAdapter(this,
                android.R.layout.simple_list_item_1, mGoogleApiClient, null, null);
        autocompleteView.setAdapter(autocompleteAdapter);

        autocompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                AutocompletePrediction place = autocompleteAdapter.getItem(position);
                // Passing a null style gives the suggestion's plain text with no highlighting of
                // the matched part.
                autocompleteView.setText(place.getFullText(null));
            }
        });
        findViewById(R.id.etLocation).setOnClickListener(this);

        parentViewTouchListner(findViewById(R.id.addAppointmentLayout));
    }


    /**
     * Inflates one row into R.id.questions and routes its delete button to onClick. A null title
     * gives a blank row with the delete button hidden, no tag and no list entry. The flag
     * questionsModified is not set here; interactive callers set it, while populate and restore
     * deliberately leave it unchanged.
     */
    public void addQuestion(String title) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.questions);
        View layout = LayoutInflater.from(this).inflate(R.layout.include_question_button, parent, false);
        parent.addView(layout);
        TextView questionText = (TextView) layout.findViewById(com.dorlezo.transplantbuddy.R.id.tvQuestion);
        View deleteView = layout.findViewById(R.id.btnDeleteQuestion);
        deleteView.setOnClickListener(this);

        if (title == null) {
            deleteView.setVisibility(View.INVISIBLE);
        } else {
            questionText.setText(title);
            questions.add(title);
            // The tag is how getQuestionsView later finds this row by title.
            layout.setTag(title);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("date", btnDate.getText());
        outState.putCharSequence("time", btnTime.getText());
        outState.putSerializable("image_file", takenImageFile);
        outState.putStringArrayList("questions", new ArrayList<>(questions));
        outState.putBoolean("questions_modified", questionsModified);
        outState.putBoolean("picture_modified", pictureModified);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (ivAttachedPhoto.getDrawable() != null)
            btnRemovePicture.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onDestroy() {
        // Disconnected before super.onDestroy so the client does not outlive the activity.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The back action is recorded whether or not the unsaved-changes dialog then stops the
        // exit.
        getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
        if (isUnsavedChanges()) {
            createAndShowUnsavedChangesDialog();

        } else {
            super.onBackPressed();
        }

    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In create mode there is no server id to delete, so the item is hidden.
        if (!getIntent().hasExtra(ARG_PARCELLED_APPOINTMENT)) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // With nothing changed, save skips the request and just navigates up; cancel below
                // finishes without any prompt.
                if (isUnsavedChanges())
                    addAppointmentAndClose();
                else
                    NavUtils.navigateUpFromSameTask(this);
                return true;
            case R.id.action_cancel:
                finish();
                return true;
            case R.id.action_delete:
                confirmDelete();
                return true;

            case android.R.id.home:
                if (isUnsavedChanges())
                    createAndShowUnsavedChangesDialog();
                else
                    NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Covers the six text views, including both picker buttons and notes, plus the three modified
     * flags; tagsModified is inherited and never set in this class.
     */
    private boolean isUnsavedChanges() {
        TextView[] textViews = {etAppointmentWith, etDescription, etLocation, btnDate, btnTime, etNotes};

        return Utils.findChanges(textViews, questionsModified, pictureModified, tagsModified);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The capture result carries no data of its own; the photo is read from takenImageFile,
        // scaled to IMAGE_SIZE, and only on success is the picture marked as modified.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            if ((takenImageFile == null)) {
                Toast.makeText(this, "No photo. Please try again", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    Bitmap bitmap = Utils.loadScaledBitmap(takenImageFile, IMAGE_SIZE);
                    Utils.setIvAttachedPhotoWithLayoutParams(bitmap, ivAttachedPhoto);
                    btnRemovePicture.setVisibility(View.VISIBLE);
                    pictureModified = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    Raven.capture(e);
                    Toast.makeText(this, "Error while reading image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Used by the retry button, which ignores the result. Returns true whenever something changed
     * even if validation of date and time fails and nothing is sent; returns false when there is
     * nothing to save.
     */
    private boolean sendData() {
        TextView[] textViews = new TextView[]{etAppointmentWith, etDescription, etLocation, btnDate, btnTime, etNotes};
        if (Utils.findChanges(textViews, questionsModified, pictureModified,tagsModified)) {
            if (Utils.validateInputs(btnDate, btnTime, getString(R.string.field_required))) {
                addAppointmentAndClose();

            }
            return true;
        } else
            return false;

    }


    /**
     * Maps server field names to the views that show their errors. Question errors go to the
     * typing box, and time and notes have no entry. ArrayMap grows past the initial capacity of 4,
     * so five entries fit.
     */
    Map<String, TextView> getFieldMap() {
        Map<String, TextView> fieldViewMap = new ArrayMap<>(4);
        fieldViewMap.put("location", etLocation);
        fieldViewMap.put("questions", etTypeQuestion);
        fieldViewMap.put("doctor", etAppointmentWith);
        fieldViewMap.put("description", etDescription);
        fieldViewMap.put("date", btnDate);
        return fieldViewMap;
    }

    private void addAppointmentAndClose() {
        // Repeated taps while a save is pending are ignored; the flag is cleared again in
        // onResponse, onError and onFieldErrorsHandled.
        if (requestSent) {  //multi touch
            return;
        }

        getTransplantApplication().getUserTracker().recordAction(UserAction.SAVE);
        Utils.toggleProgress(true, pbProgress, svAddAppointment);

        final Appointment mAppointment = getAppointment();
        final int requestMethod = getRequestMethod();

        String profileToken = getTransplantApplication().getAccountManager().getProfileToken();

        // For a POST the new appointment's id is 0, but getUrl ignores it and uses the shared URL.
        Request request = new SubmitRequest<>(requestMethod, getUrl(mAppointment.getId()), profileToken, mAppointment,
                new Response.Listener<Appointment>() {
                    @Override
                    public void onResponse(Appointment appointment) {
                        Utils.toggleProgress(false, pbProgress, svAddAppointment);
                        requestSent = false;
                        Toast.makeText(AppointmentActivity.this, R.string.appointment_saved, Toast.LENGTH_LONG).show();
                        getTransplantApplication().getUserTracker().appointmentAdded(appointment.getDate());
                        // The event code is 1 after a POST and 3 after a PUT; deleteItem posts 2.
                        BusProvider.getInstance().post(new AppointmentUpdateEvent(
                                appointment,
                                (requestMethod == Request.Method.POST) ? 1 : 3));
                        finish();
                    }
                }, new FieldErrorHandler(getFieldMap(), this, this));
        sendRequest(request);
        requestSent = true;
    }

    private Appointment getAppointment() {
        String location = etLocation.getText().toString();
        String appointmentWith = etAppointmentWith.getText().toString();
        String description = etDescription.getText().toString();
        // The date text and time text are joined with a literal "T"; a 12-hour time is first
        // converted by Utils.getSimpleTimeFormatFromAmPmString, and a 24-hour one is used as
        // shown.
        String date = String.format("%sT%s", btnDate.getText().toString(),
               DateTimeFormatterHelper.is24TimeFormat() ? btnTime.getText().toString() :
                       Utils.getSimpleTimeFormatFromAmPmString(btnTime.getText().toString()));
        String questionList = "";
        // Each title is followed by the platform line separator, so ["a", "b"] becomes "a\nb\n"
        // and an empty list gives "". populateViewsFromParcelData splits on runs of CR and LF,
        // which turns that string back into ["a", "b"].
        for (String question : questions) {
            questionList += (question + System.getProperty("line.separator"));
        }
        String notes = etNotes.getText().toString();

        String photoText;
        // The attachment is whatever bitmap is currently shown, including one loaded from the
        // server. It is re-encoded as PNG, where the quality argument has no effect, then as
        // Base64 DEFAULT, which inserts line breaks. With no photo an empty string is sent; in
        // edit mode an unchanged stored photo not shown yet (loading or failed) is kept instead.
        if (ivAttachedPhoto.getDrawable() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap bitmap = ((BitmapDrawable) ivAttachedPhoto.getDrawable()).getBitmap();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] b = baos.toByteArray();
            photoText = Base64.encodeToString(b, Base64.DEFAULT);
        } else {
            photoText = "";
        }

        Appointment mAppointment;
        if (getIntent().hasExtra(ARG_PARCELLED_APPOINTMENT)) {
            // The edit-mode object keeps its other server fields; only the form values are
            // overwritten here.
            mAppointment = getIntent().getParcelableExtra(ARG_PARCELLED_APPOINTMENT);
            mAppointment.setDate(date);
            mAppointment.setDescription(description);
            mAppointment.setLocation(location);
            mAppointment.setDoctor(appointmentWith);
            mAppointment.setQuestions(questionList);
            mAppointment.setNotes(notes);
            // A photo removed by the user (flag set, no drawable) sends the empty string.
            if (pictureModified || ivAttachedPhoto.getDrawable() != null)
                mAppointment.setAttachment(photoText);
        } else {
            // Fields not taken from the form are passed as 0, true or null.
            mAppointment = new Appointment(
                    0,
                    true,
                    null,
                    0,
                    null,
                    null,
                    0,
                    date,
                    location,
                    appointmentWith,
                    description,
                    notes,
                    questionList,
                    photoText
            );
        }
        return mAppointment;
    }

    private String getUrl(int appointmentId) {
        // Edit mode uses the URL for that appointment's id.
        if (getIntent().hasExtra(ARG_PARCELLED_APPOINTMENT))
            return ApiConstants.getAppointmentApi(appointmentId);
        else
            return ApiConstants.APPOINTMENT_API;
    }

    private int getRequestMethod() {
        if (getIntent().hasExtra(ARG_PARCELLED_APPOINTMENT))
            return Request.Method.PUT;
        else
            return Request.Method.POST;
    }

    @Override
    protected void onError(String message, Exception error) {
        // Clears the guard and hides the progress so the form is usable behind the dialog.
        requestSent = false;
        Utils.toggleProgress(false, pbProgress, svAddAppointment);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(R.string.abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abort reports RESULT_CANCELED and closes without saving.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry goes through sendData, so the change check and date and time
                        // validation run again before any new request.
                        sendData();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only records the action; the form stays open with its entries.
                        getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
                    }
                })
                .show();
    }

    /**
     * Fills the form from the intent's appointment. Each field's tag is set to the stored value
     * even when that value is null, while the text is left empty in that case. The date is parsed
     * with ApiConstants.DATETIME_FORMATTER and shown in the device's date and time formats.
     */
    private void populateViewsFromParcelData() throws ParseException {
        Appointment appointment = getIntent().getParcelableExtra(ARG_PARCELLED_APPOINTMENT);
        Calendar calendar = Utils.getCalendarFromString(appointment.getDate(), ApiConstants.DATETIME_FORMATTER);
        btnTime.setText(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnTime.setTag(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnDate.setText(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));
        btnDate.setTag(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));
        if (appointment.getDoctor() != null) {
            etAppointmentWith.setText(appointment.getDoctor());
        }
        etAppointmentWith.setTag(appointment.getDoctor());
        if (appointment.getDescription() != null) {
            etDescription.setText(appointment.getDescription());
        }
        etDescription.setTag(appointment.getDescription());
        if (appointment.getLocation() != null) {
            etLocation.setText(appointment.getLocation());
        }
        etLocation.setTag(appointment.getLocation());
        if (appointment.getNotes() != null) {
            etNotes.setText(appointment.getNotes());
        }
        etNotes.setTag(appointment.getNotes());
        if (appointment.getQuestions() != null) {
            // An empty questions string adds no rows; any other string is split on runs of line
            // breaks, so blank lines yield no empty questions.
            if (!appointment.getQuestions().equals("")) {
                String[] questions = appointment.getQuestions().split("[\\r\\n]+");
                for (String question : questions) {
                    addQuestion(question);
                }
            }
        }
        if (appointment.getAttachment() != null) {
            // The attachment is used as an image URL. Max width and height 0 request the image
            // unscaled, RGB_565 uses 2 bytes per pixel, the error listener is null, and the bitmap
            // arrives later in onResponse(Bitmap).
            Request request = new ImageRequest(appointment.getAttachment(), this, 0, 0, Bitmap.Config.RGB_565, null);
            VolleySingleton.getInstance(this).getRequestQueue().add(request);
            // The remove button is shown before the image has arrived.
            btnRemovePicture.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onFieldErrorsHandled() {
        Utils.toggleProgress(false, pbProgress, svAddAppointment);
        requestSent = false;
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete)
                .setMessage(getString(R.string.confirm_delete))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Only reachable in edit mode, since the delete item is hidden otherwise. It does not touch
     * requestSent, and failures are passed to this activity as the error listener.
     */
    private void deleteItem() {
        Utils.toggleProgress(true, pbProgress, svAddAppointment);
        final Appointment appointment = getIntent().getParcelableExtra(ARG_PARCELLED_APPOINTMENT);

        Request request = new AuthRequest<>(
                Request.Method.DELETE,
                ApiConstants.getAppointmentApi(appointment.getId()),
                getTransplantApplication().getAccountManager().getProfileToken(),
                Appointment.class,
                new Response.Listener<Appointment>() {
                    @Override
                    public void onResponse(Appointment response) {
                        Utils.toggleProgress(false, pbProgress, svAddAppointment);
                        BusProvider.getInstance().post(
                                new AppointmentUpdateEvent(appointment, 2)
                        );
                        finish();
                    }
                },
                this);

        sendRequest(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddPhoto:
                // Replacing clears the current photo and marks it modified before the camera
                // starts, so a cancelled capture leaves no photo.
                if (ivAttachedPhoto.getDrawable() != null) {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.replace_photo))
                            .setMessage(getResources().getString(R.string.replace_photo_warning_message))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ivAttachedPhoto.setImageDrawable(null);
                                    pictureModified = true;
                                    btnRemovePicture.setVisibility(View.GONE);
                                    takePhoto();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                } else {
                    takePhoto();
                }
                break;

            case com.dorlezo.transplantbuddy.R.id.btnDate:
                DatePickerDialogFragment dialogFragment = new DatePickerDialogFragment();
                String date = btnDate.getText().toString();
                // The picker is seeded with the shown date only when there is one.
                if (TextUtils.isEmpty(date) == false) {
                    Bundle args = new Bundle();
                    args.putString("date", date);
                    dialogFragment.setArguments(args);
                }
                dialogFragment.show(getFragmentManager(), "timePickerDialogFragment");
                break;
            case com.dorlezo.transplantbuddy.R.id.btnTime:
                TimePickerDialogFragment fragment = new TimePickerDialogFragment();
                String time = btnTime.getText().toString();
                if (TextUtils.isEmpty(time) == false) {
                    Bundle args = new Bundle();
                    args.putString("time", time);
                    fragment.setArguments(args);
                }
                fragment.show(getFragmentManager(), "timePickerDialogFragment");
                break;

            case R.id.ivAttachedPhoto:
                Appointment appointment = getIntent().getParcelableExtra(ARG_PARCELLED_APPOINTMENT);
                // Nothing opens when there is neither a taken file nor a stored attachment; a
                // taken file takes priority over the stored URL.
                if (takenImageFile == null && (appointment == null || appointment.getAttachment() == null))
                    break;
                Uri imageUri = (takenImageFile != null) ? Uri.fromFile(takenImageFile) : Uri.parse(appointment.getAttachment());
                Intent intent = new Intent(this, DisplayPhotoActivity.class);
                intent.putExtra("imageUri", imageUri.toString());
                startActivity(intent);
                break;
            case R.id.btnAddQuestion:
                // This activity handles both the list items and the cancel button; see
                // onClick(DialogInterface, int).
                new AlertDialog.Builder(this)
                        .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, suggestedQuestions), this)
                        .setNegativeButton(android.R.string.cancel, this)
                        .show();
                break;
            case R.id.btnRemovePhoto:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_photo))
                        .setMessage(getString(R.string.delete_photo_warning_message))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the drawable is enough for getAppointment to send no
                                // photo.
                                ivAttachedPhoto.setImageDrawable(null);
                                pictureModified = true;
                                btnRemovePicture.setVisibility(View.GONE);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                break;

            case R.id.btnDeleteQuestion:
                // The delete button must be a direct child of the inflated row, since the row's
                // tag holds the title.
                View layout = (View) v.getParent();
                String questionTitle = (String) layout.getTag();
                removeQuestion(questionTitle);
                questionsModified = true;
                break;


        }
    }

    /**
     * Removes the first row tagged with the title and the first equal list entry, keeping both
     * stores aligned.
     */
    public void removeQuestion(String title) {
        View questionLayout = getQuestionsView(title);
        if (questionLayout == null)
            throw new NullPointerException("No view mapped to schedule " + title);

        ViewGroup parent = ((ViewGroup) questionLayout.getParent());
        parent.removeView(questionLayout);
        questions.remove(title);
    }

    /**
     * Scans the question rows in order and casts each one to ViewGroup. It throws instead of
     * returning null, so the null check in removeQuestion never triggers. Rows added with a null
     * title have a null tag.
     */
    private View getQuestionsView(String title) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.questions);
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup layout = (ViewGroup) parent.getChildAt(i);
            if (Utils.equals(title, layout.getTag()))
                return layout;
        }
        throw new NullPointerException("Cannot find layout for schedule " + title);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        btnDate.setText(Utils.getDateFromPickerStr(view));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        btnTime.setText(Utils.getTimeFromPicker(view));
    }


    @Override
    public void onResponse(Bitmap response) {
        // A stored photo that arrives after the user has already attached or replaced one does not
        // overwrite it.
        if (ivAttachedPhoto.getDrawable() == null)
            Utils.setIvAttachedPhotoWithLayoutParams(response, ivAttachedPhoto);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel just dismisses; picking any list entry marks the questions as changed.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            default:
                questionsModified = true;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    @Override
    public String toString() {
        return "AddAppointment";
    }
}
