/*
 * Runs a form for creating or editing one health journal entry with a date, a time, notes, an
 * optional photo and a set of symptom tags. When the launching intent carries a parcelled
 * JournalEntry, the form is filled from it, saving sends a PUT to that entry's URL and delete is
 * offered; otherwise saving sends a POST to the collection URL. The form stays hidden behind a
 * progress bar until the tag list arrives from the server, and only then are the selected tags
 * rebuilt as chips. A save is submitted only when Utils.findChanges reports a change, judged from
 * the date, time and notes views and the inherited questionsModified, pictureModified and
 * tagsModified flags. Successful saves and deletes post a JournalEntryUpdateEvent on the bus and
 * close the activity.
 */
package com.dorlezo.transplantbuddy.calendar.journal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.getsentry.raven.android.Raven;
import com.google.android.flexbox.FlexboxLayout;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.JournalEntry;
import com.dorlezo.transplantbuddy.api.models.Tag;
import com.dorlezo.transplantbuddy.api.requests.SubmitRequest;
import com.dorlezo.transplantbuddy.calendar.CalendarItemActivity;
import com.dorlezo.transplantbuddy.display_image.DisplayPhotoActivity;
import com.dorlezo.transplantbuddy.event_bus.BusProvider;
import com.dorlezo.transplantbuddy.tracker.UserAction;
import com.dorlezo.transplantbuddy.utils.DatePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.FieldErrorHandler;
import com.dorlezo.transplantbuddy.utils.TimePickerDialogFragment;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.AuthRequest;
import com.dorlezo.transplantbuddy.volley.TagRequest;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/*
 * Represents an activity where user can add a health journal entry
 */
public class JournalActivity extends CalendarItemActivity implements View.OnClickListener, FieldErrorHandler
        .OnFieldErrorHandledListener, Response.Listener<Bitmap>, TimePickerDialog.OnTimeSetListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Constant to indicate bundle data is parcelled.
     */
    public static final String ARG_PARCELLED_HEALTH_JOURNAL = "health_journal";
    /*
     * Keys to store the taken image file and the selected tags in the instance state.
     */
    private static final String STATE_IMAGE_FILE = "image_file";
    private static final String STATE_TAGS = "tags";
    Button btnJournalDate;
    Button btnJournalTime;
    EditText etJournalNotes;
    ImageButton btnRemoveJournalPhoto;
    ImageView ivAttachedJournalPhoto;
    /**
     * Assigned only in showTagsList, once the tag response has arrived, so it stays null until
     * then.
     */
    ViewPager vpSymptoms;
    /**
     * Built in showTagsList from the server tag list; addTag and removeTag use it to look up
     * categories and to update the icons of the category pages.
     */
    TagsPagerAdapter spAdapter;
    ProgressBar pbJournalProgress;
    ScrollView svAddJournalEntry;
    /**
     * The selected tag chips in the order they were added. Each view's tag object is its Tag, and
     * this list is the only source for getCurrentTags and for the tag names saved in instance
     * state.
     */
    private ArrayList<TextView> tags;
    /**
     * Tag names of the parcelled entry, set by populateViewsFromParcelData before the tag request
     * is sent. showTagsList reads them to mark adapter items as added and, on first creation, to
     * build the chips.
     */
    private String[] loadedTags;
    /**
     * Kept because showTagsList runs later, from the asynchronous tag response, and must know
     * whether to rebuild chips from saved state or from loadedTags.
     */
    private Bundle savedInstanceState;

    /*
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_add_journal_entry);
        setupActionBar();
        btnJournalDate = findViewById(R.id.btnJournalDate);
        btnJournalDate.setOnClickListener(this);
        btnJournalTime = findViewById(R.id.btnJournalTime);
        btnJournalTime.setOnClickListener(this);
        etJournalNotes = findViewById(R.id.etJournalNotes);
        findViewById(R.id.btnAddJournalPhoto).setOnClickListener(this);
        ivAttachedJournalPhoto = findViewById(R.id.ivAttachedJournalPhoto);
        ivAttachedJournalPhoto.setOnClickListener(this);
        btnRemoveJournalPhoto = findViewById(R.id.btnRemoveJournalPhoto);
        btnRemoveJournalPhoto.setOnClickListener(this);
        pbJournalProgress = findViewById(R.id.pbJournalProgress);
        svAddJournalEntry = findViewById(R.id.svAddJournalEntry);
        // Defaults the date and time to now. Each button's view tag keeps the same string as its
        // text, so the view carries its starting value next to the one shown.
        Calendar calendar = Calendar.getInstance();
        btnJournalTime.setText(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnJournalTime.setTag(DateTimeFormatterHelper.getFormattedTimeString(calendar.getTime()));
        btnJournalDate.setText(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));
        btnJournalDate.setTag(DateTimeFormatterHelper.getFormattedDateString(calendar.getTime()));
        tags = new ArrayList<>();
        // Edit mode. The parcelled values replace the defaults just set.
        if (getIntent().hasExtra(ARG_PARCELLED_HEALTH_JOURNAL)) {
            try {
                populateViewsFromParcelData();
            } catch (ParseException e) {
                // android.net.ParseException is unchecked and is rethrown, while a
                // java.text.ParseException is only printed, so the activity keeps running with
                // whatever values were set before the failure.
                throw new RuntimeException(e);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        } else {
            // A new entry can be opened on a preset date from the "date" extra. Both text and tag
            // are set, so the preset becomes the starting value just like the default.
            if (getIntent().hasExtra("date")) {
                String date = getIntent().getStringExtra("date");
                btnJournalDate.setTag(date);
                btnJournalDate.setText(date);
            }
            // An empty starting value for the notes of a new entry.
            etJournalNotes.setTag("");
        }

        // After recreation, only the displayed date and time text is restored; the view tags keep
        // the starting values computed above.
        if (savedInstanceState != null) {
            btnJournalDate.setText(savedInstanceState.getCharSequence("date"));
            btnJournalTime.setText(savedInstanceState.getCharSequence("time"));
            // The camera file is reloaded at IMAGE_SIZE. Drawing it here lets
            // onRestoreInstanceState, which runs after onCreate, find a drawable and show the
            // remove button.
            takenImageFile = (File) savedInstanceState.getSerializable(STATE_IMAGE_FILE);
            if (takenImageFile != null) {
                try {
                    Bitmap bitmap = Utils.loadScaledBitmap(takenImageFile, IMAGE_SIZE);
                    Utils.setIvAttachedPhotoWithLayoutParams(bitmap, ivAttachedJournalPhoto);
                    findViewById(R.id.tvAddPhoto).setVisibility(View.GONE);
                    ivAttachedJournalPhoto.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Raven.capture(e);
                }
            }
        }
        // Sent last. Its response arrives later and runs showTagsList, which reveals the form.
        loadTagsList();
        parentViewTouchListner(findViewById(R.id.layoutJournal));
    }

    /**
     * The success lambda wraps the returned Tag array in a list and hands it to showTagsList.
     */
    private void loadTagsList() {
        String url = ApiConstants.HEALTH_JOURNAL_TAGS_API;
        sendRequest(new TagRequest(url, this, getTransplantApplication().getSharedPreferences(), Tag[].class,
                tags -> {
                    ArrayList<Tag> tagArrayList = new ArrayList<Tag>(Arrays.asList(tags));
                    showTagsList(tagArrayList);
                }, this));
    }

    /**
     * Tags whose names appear in loadedTags are marked as added before the adapter is built, by
     * comparing every tag with every loaded name.
     */
    public void showTagsList(ArrayList<Tag> tagsList) {
        if (tagsList != null) {
            if (loadedTags != null) {
                for (Tag tagsListItem : tagsList) {
                    for (String loadedTag : loadedTags) {
                        if (tagsListItem.getName().equals(loadedTag)) {
                            tagsListItem.setAdded(true);
                        }
                    }
                }
            }
            spAdapter = new TagsPagerAdapter(getSupportFragmentManager(), tagsList);
            vpSymptoms = findViewById(R.id.vpSymptoms);
            // Keeps two pages on each side of the current one alive in the pager.
            vpSymptoms.setOffscreenPageLimit(2);
            vpSymptoms.setAdapter(spAdapter);
        }
        // On first creation, chips come from the entry's tags. addTag sets tagsModified, so it is
        // reset afterwards, and the preselected tags do not count as a user change.
        if (savedInstanceState == null) {
            if (loadedTags != null) {
                for (String loadedTag : loadedTags) {
                    addTag(new Tag(loadedTag, spAdapter.getTagCategory(loadedTag)));
                }
                tagsModified = false;
            }
        } else {
            // After recreation, chips are rebuilt from the names saved in onSaveInstanceState, and
            // tagsModified is left true by addTag.
            if (savedInstanceState.getStringArray(STATE_TAGS) != null) {
                String[] tagsArr = savedInstanceState.getStringArray(JournalActivity.STATE_TAGS);
                for (String s : tagsArr) {
                    // The category is looked up by name in the adapter, which only exists once the
                    // tag list has arrived.
                    addTag(new Tag(s, spAdapter.getTagCategory(s)));
                }
            }
        }
        /*
         * Update UI
         */
        findViewById(R.id.pbJournalProgress).setVisibility(View.GONE);
        // The form becomes visible only here, after the tag response.
        findViewById(R.id.layoutJournal).setVisibility(View.VISIBLE);
    }

    /*
     * Called when the activity is re-initialized from a previously saved state.
     * Shows the attached photo views again when a photo is loaded.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The drawable is present when onCreate reloaded a saved camera photo. A remote photo that
        // arrives later through onResponse does not pass through here.
        if (ivAttachedJournalPhoto.getDrawable() != null) {
            btnRemoveJournalPhoto.setVisibility(View.VISIBLE);
            ivAttachedJournalPhoto.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Called to retrieve per-instance state from an activity before being
     * killed. These states are restored in the onCreate() method.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the displayed text is saved; onCreate puts it back as text, not as view tags.
        savedInstanceState.putCharSequence("date", btnJournalDate.getText());
        savedInstanceState.putCharSequence("time", btnJournalTime.getText());
        // The camera file is stored as a Serializable File and reloaded from disk in onCreate.
        savedInstanceState.putSerializable(STATE_IMAGE_FILE, takenImageFile);
        ArrayList<String> tagsArr = new ArrayList<>();
        // Chip names in display order; showTagsList re-adds them with addTag after the tag list
        // reloads.
        for (TextView tv : tags) {
            tagsArr.add(((Tag) tv.getTag()).getName());
        }
        savedInstanceState.putStringArray(STATE_TAGS, tagsArr.toArray(new String[0]));
    }

    @Override
    public void onBackPressed() {
        getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
        if (isUnsavedChanges()) {
            createAndShowUnsavedChangesDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The three views and three flags are the same inputs that sendData passes to
     * Utils.findChanges. The result decides whether back and up show the unsaved-changes dialog
     * and whether save submits at all.
     */
    private boolean isUnsavedChanges() {
        TextView[] values = new TextView[3];
        values[0] = btnJournalDate;
        values[1] = btnJournalTime;
        values[2] = etJournalNotes;
        return Utils.findChanges(values, questionsModified, pictureModified, tagsModified);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /*
         * Hide the delete menu option if no health journal entry was
         * passed while launching the activity.
         */
        if (!getIntent().hasExtra(ARG_PARCELLED_HEALTH_JOURNAL)) {
            // Delete only applies to an entry that already exists on the server.
            menu.findItem(R.id.action_delete).setVisible(false);
        }
        // Cancel is hidden in both create and edit mode.
        menu.findItem(R.id.action_cancel).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Handle the action bar item when tapped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isUnsavedChanges()) {
                    createAndShowUnsavedChangesDialog();
                } else {
                    getTransplantApplication().getUserTracker().recordAction(UserAction.BACK);
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            case R.id.action_save:
                // Save with nothing changed only navigates up and sends no request.
                if (isUnsavedChanges()) {
                    addJournalEntryAndClose();
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
            case R.id.action_delete:
                confirmDelete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Show confirmation dialog to discard changes.
     */
    private void confirmDiscardChanges() {
        new AlertDialog.Builder(this).setTitle(R.string.discard).setMessage(getString(R.string.discard_changes)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /*
     * Called when an activity you launched exits in this case when camera application exits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Intent from camera application is with RESULT_OK
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            /*
             * No image file was prepared for the camera application
             */
            if (takenImageFile == null) {
                Toast.makeText(this, R.string.no_photo, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The captured file is loaded scaled to IMAGE_SIZE. Setting pictureModified
                    // makes getJournalEntry send the new image even on an edited entry.
                    Bitmap bitmap = Utils.loadScaledBitmap(takenImageFile, IMAGE_SIZE);
                    Utils.setIvAttachedPhotoWithLayoutParams(bitmap, ivAttachedJournalPhoto);
                    ivAttachedJournalPhoto.setVisibility(View.VISIBLE);
                    btnRemoveJournalPhoto.setVisibility(View.VISIBLE);
                    pictureModified = true;
                    findViewById(R.id.tvAddPhoto).setVisibility(View.GONE);
                } catch (IOException e) {
                    e.printStackTrace();
                    Raven.capture(e);
                    Toast.makeText(this, R.string.error_image, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Used by the retry button of the error dialog. It resubmits only when changes exist and the
     * date and time pass Utils.validateInputs. The returned value says whether changes were found,
     * not whether a request was sent.
     */
    private boolean sendData() {
        TextView[] values = new TextView[3];
        values[0] = btnJournalDate;
        values[1] = btnJournalTime;
        values[2] = etJournalNotes;
        boolean isChanged = Utils.findChanges(values, questionsModified, pictureModified, tagsModified);
        if (isChanged) {
            if (Utils.validateInputs(btnJournalDate, btnJournalTime, getString(R.string.field_required))) {
                addJournalEntryAndClose();
            }
            isChanged = true;
        }

        return isChanged;
    }

    /*
     * Map of server field error keys to the views showing them.
     */
    Map<String, TextView> getFieldMap() {
        Map<String, TextView> fieldMap = new ArrayMap<>(4);
		/*
		 * Add question notes key to map it to relevant view.
		 * value on the left hand side should be the key
		 * sent by server as field error.
		 */
        fieldMap.put("questions", etJournalNotes);
		/*
		 * Add date key to map it to relevant view.
		 * value on the left hand side should be the key
		 * sent by server as field error
		 */
        fieldMap.put("date", btnJournalDate);
        return fieldMap;
    }

    /*
     * A method that is called when save button on the action bar is tapped.
     * This method adds user health journal entry and
     * closes the activity.
     */
    private void addJournalEntryAndClose() {
        // requestSent blocks a second submission while one is in flight. It is cleared on success,
        // in onError and in onFieldErrorsHandled.
        if (requestSent) {
            return;
        }
        // Hides the form and pager behind the progress bar until a response or an error restores
        // them.
        Utils.toggleProgress(true, pbJournalProgress, svAddJournalEntry);
        vpSymptoms.setVisibility(View.GONE);
        final int requestMethod = getRequestMethod();
        // POST means a new entry, tracked as SAVE; PUT means an edit, tracked as EDIT.
        UserAction userAction = (requestMethod == Request.Method.POST) ? UserAction.SAVE : UserAction.EDIT;
        getTransplantApplication().getUserTracker().recordAction(userAction);
        JournalEntry journalEntry = getJournalEntry();
        String authToken = getTransplantApplication().getAccountManager()
                .getProfileToken();
        // For a new entry the id is 0, which getUrl ignores because it uses the collection URL in
        // create mode.
        SubmitRequest<JournalEntry> submitJournalRequest = new SubmitRequest<>(requestMethod, getUrl(journalEntry.getId()), authToken, journalEntry, entry -> {
            Utils.toggleProgress(false, pbJournalProgress, svAddJournalEntry);
            vpSymptoms.setVisibility(View.VISIBLE);
            requestSent = false;
            Toast.makeText(JournalActivity.this, R.string.journal_entry_saved, Toast.LENGTH_LONG).show();
            getTransplantApplication().getUserTracker().journalAdded(entry.getDate());
            // Event code 1 marks a created entry and 3 an updated one; deleteItem posts 2.
            BusProvider.getInstance().post(new JournalEntryUpdateEvent(entry, requestMethod != Request.Method.POST ? 3 : 1));
            finish();
        }, new FieldErrorHandler(getFieldMap(), this, this));
        sendRequest(submitJournalRequest);
        requestSent = true;
    }

    /*
     * Return JournalEntry instance.
     * @return The JournalEntry instance
     */
    private JournalEntry getJournalEntry() {
        String notes = etJournalNotes.getText().toString();

        // Builds "<date text>T<time text>". In 12-hour display mode the AM/PM time text is
        // converted by Utils.getSimpleTimeFormatFromAmPmString first; in 24-hour mode a time text
        // of 14:30 is used as shown, giving "<date text>T14:30".
        String journalDateStr = String.format("%sT%s",
                btnJournalDate.getText().toString(),
                !DateTimeFormatterHelper.is24TimeFormat() ?
                        Utils.getSimpleTimeFormatFromAmPmString(btnJournalTime.getText().toString()) :
                        btnJournalTime.getText().toString());

        String[] currentTags = getCurrentTags();
        // This stays empty when no photo is shown, so a removed photo is sent as an empty
        // attachment; an unchanged stored photo not shown yet (loading or failed) is kept.
        String attachment = "";
        // The shown bitmap is re-encoded as PNG, which ignores the quality value of 100.
        // Base64.DEFAULT also inserts line breaks into the encoded text.
        if (ivAttachedJournalPhoto.getDrawable() != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            Bitmap imageBitmap = ((BitmapDrawable) ivAttachedJournalPhoto.getDrawable()).getBitmap();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            attachment = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        }
        // Edit mode reuses the parcelled entry, so its id and any fields the form does not edit
        // are sent back unchanged.
        if (getIntent().hasExtra(ARG_PARCELLED_HEALTH_JOURNAL)) {
            JournalEntry journalEntry = getIntent().getParcelableExtra(ARG_PARCELLED_HEALTH_JOURNAL);
            journalEntry.setDate(journalDateStr);
            journalEntry.setNotes(notes);
            if (pictureModified || ivAttachedJournalPhoto.getDrawable() != null) {
                journalEntry.setAttachment(attachment);
            }
            journalEntry.setTags(currentTags);
            return journalEntry;
        }

        // A new entry takes only its date, notes, attachment and tags from the form; the other
        // constructor arguments are fixed zero, true and null values.
        return new JournalEntry(0, true,
                null, 0,
                null, null, 0,
                journalDateStr, notes, attachment, currentTags);
    }

    /*
     * Retrieve the server api url
     * @return Url according to the call
     */
    private String getUrl(int journalEntryId) {
        // The entry id is used only in edit mode, where it selects the single entry's URL.
        String url;
        if (getIntent().hasExtra(ARG_PARCELLED_HEALTH_JOURNAL)) {
            url = ApiConstants.getHealthJournalApi(journalEntryId);
        } else {
            url = ApiConstants.HEALTH_JOURNAL_API;
        }
        return url;
    }

    /*
     * Retrieve the request method constant
     * @return Post for creating new entries else put for updating
     */
    private int getRequestMethod() {
        return getIntent().hasExtra(ARG_PARCELLED_HEALTH_JOURNAL) ? Request.Method.PUT : Request.Method.POST;
    }

    /*
     * Handle request errors
     * @param message The message to display
     * @param cause The exception
     */
    @Override
    protected void onError(String message, Exception cause) {
        // Restores the form for any failed request. The null check covers an error that arrives
        // before showTagsList has assigned the pager.
        Utils.toggleProgress(false, pbJournalProgress, svAddJournalEntry);
        if (vpSymptoms != null) {
            vpSymptoms.setVisibility(View.VISIBLE);
        }
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setNeutralButton(R.string.abort, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Abort leaves with RESULT_CANCELED, retry goes through sendData, and cancel only
                // records the action and keeps the form open.
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendData();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getTransplantApplication().getUserTracker().recordAction(UserAction.CANCEL);
            }
        }).show();
        // Cleared so that a later save can submit again.
        requestSent = false;
    }

    /*
     * Called in a healthJournal entry view or edit scenario, populates UI with data
     * passed as parcelled data for health journal entry.
     */
    private void populateViewsFromParcelData() throws ParseException, java.text.ParseException {
        JournalEntry mEntry = getIntent().getParcelableExtra(ARG_PARCELLED_HEALTH_JOURNAL);
        if (mEntry != null) {
            // The stored date-time is parsed with ApiConstants.DATETIME_FORMATTER. Text and tag
            // both get the formatted values, so the loaded values become the starting values.
            Calendar cal = Utils.getCalendarFromString(mEntry.getDate(), ApiConstants.DATETIME_FORMATTER);
            btnJournalTime.setText(DateTimeFormatterHelper.getFormattedTimeString(cal.getTime()));
            btnJournalTime.setTag(DateTimeFormatterHelper.getFormattedTimeString(cal.getTime()));
            btnJournalDate.setText(DateTimeFormatterHelper.getFormattedDateString(cal.getTime()));
            btnJournalDate.setTag(DateTimeFormatterHelper.getFormattedDateString(cal.getTime()));
            if (mEntry.getNotes() != null) {
                etJournalNotes.setText(mEntry.getNotes());
                // The tag keeps the loaded notes as the starting value.
                etJournalNotes.setTag(mEntry.getNotes());
            }
            if (mEntry.getAttachment() != null) {
                // The attachment string is loaded as an image URL. Volley's ImageRequest treats 0
                // for both maximum sizes as no scaling. The result goes to onResponse; with a null
                // error listener, a failed load just leaves the photo hidden.
                Request<Bitmap> request = new ImageRequest(mEntry.getAttachment(), this, 0, 0, Bitmap.Config.RGB_565, null);
                VolleySingleton.getInstance(this).getRequestQueue().add(request);
                // The remove button is shown before the image arrives.
                btnRemoveJournalPhoto.setVisibility(View.VISIBLE);
            }
            if (mEntry.getTags() != null) {
                // Consumed later by showTagsList.
                loadedTags = mEntry.getTags();
            }
        }
    }

    /*
     * Called when all field errors are handled.
     */
    @Override
    public void onFieldErrorsHandled() {
        // Brings the form back and allows the corrected entry to be submitted again.
        Utils.toggleProgress(false, pbJournalProgress, svAddJournalEntry);
        vpSymptoms.setVisibility(View.VISIBLE);
        requestSent = false;
    }

    /**
     * Creates a delete confirmation dialog if content
     * has already been saved.
     */
    private void confirmDelete() {
        new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(getString(R.string.confirm_delete)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteItem();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }


    /*
     * Deletes the health journal entry on the server and closes the activity.
     */
    private void deleteItem() {
        Utils.toggleProgress(true, pbJournalProgress, svAddJournalEntry);
        vpSymptoms.setVisibility(View.GONE);
        JournalEntry journalEntry = getIntent().getParcelableExtra(ARG_PARCELLED_HEALTH_JOURNAL);
        String token;
        // Delete only runs from the menu item shown in edit mode, so the parcelled entry supplies
        // the id.
        String url = ApiConstants.getHealthJournalApi(journalEntry.getId());
        token = getTransplantApplication().getAccountManager().getProfileToken();

        // The DELETE response is parsed as a JournalEntry and posted with event code 2. Failures
        // go to onError through the last argument.
        AuthRequest<JournalEntry> deleteItemRequest = new AuthRequest<>(Request.Method.DELETE, url, token, JournalEntry.class, response -> {
            Utils.toggleProgress(false, pbJournalProgress, svAddJournalEntry);
            vpSymptoms.setVisibility(View.VISIBLE);
            BusProvider.getInstance().post(new JournalEntryUpdateEvent(response, 2));
            finish();
        }, this);
        sendRequest(deleteItemRequest);
    }

    /*
     * Handle the click listeners to buttons
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnJournalDate:
                // Set the date of health journal entry.
                DatePickerDialogFragment dpdf = new DatePickerDialogFragment();
                // Passes the shown date so the picker opens on it. An empty text leaves the
                // fragment without arguments.
                String strDate = btnJournalDate.getText().toString();
                if (!TextUtils.isEmpty(strDate)) {
                    Bundle args = new Bundle();
                    args.putString("date", strDate);
                    dpdf.setArguments(args);
                }
                dpdf.show(getFragmentManager(), "datePickerDialogFragment");
                break;
            case R.id.btnJournalTime:
                // Set the time of health journal entry.
                TimePickerDialogFragment tpdf = new TimePickerDialogFragment();
                // Passes the shown time in the same way; the picker's result comes back through
                // onTimeSet.
                String time = btnJournalTime.getText().toString();
                if (!TextUtils.isEmpty(time)) {
                    Bundle args = new Bundle();
                    args.putString("time", time);
                    tpdf.setArguments(args);
                }
                tpdf.show(getFragmentManager(), "timePickerDialogFragment");
                break;
            case R.id.btnAddJournalPhoto:
                // Take a photo of anything, posted along with health journal entry.
                if (ivAttachedJournalPhoto.getDrawable() != null) {
                    // On confirmation the shown photo is cleared and pictureModified is set before
                    // the camera starts, so a cancelled capture leaves no photo attached.
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.replace_photo)).setMessage(getResources().getString(R.string.replace_photo_warning_message)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ivAttachedJournalPhoto.setImageDrawable(null);
                            pictureModified = true;
                            btnRemoveJournalPhoto.setVisibility(View.GONE);
                            takePhoto();
                        }
                    }).setNegativeButton(android.R.string.no, null).show();
                } else {
                    takePhoto();
                }
                break;
            case R.id.btnRemoveJournalPhoto:
                // Remove a photo from this activity that was selected
                new AlertDialog.Builder(this).setTitle(this.getString(R.string.delete_photo)).setMessage(this.getString(R.string.delete_photo_warning_message)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the drawable makes getJournalEntry send an empty attachment for
                        // this entry.
                        ivAttachedJournalPhoto.setImageDrawable(null);
                        pictureModified = true;
                        ivAttachedJournalPhoto.setVisibility(View.GONE);
                        btnRemoveJournalPhoto.setVisibility(View.GONE);
                        findViewById(R.id.tvAddPhoto).setVisibility(View.VISIBLE);
                    }
                }).setNegativeButton(android.R.string.no, null).show();
                break;
            case R.id.ivAttachedJournalPhoto:
                // Open the photo in full screen mode
                JournalEntry journalEntry = getIntent().getParcelableExtra(ARG_PARCELLED_HEALTH_JOURNAL);
                Uri imageUri;
                // A photo taken in this session is opened from its local file; otherwise the
                // parcelled entry's attachment string is used as the image URI.
                if (takenImageFile != null) {
                    imageUri = Uri.fromFile(takenImageFile);
                } else {
                    imageUri = Uri.parse(journalEntry.getAttachment());
                }

                Intent intent = new Intent(this, DisplayPhotoActivity.class);
                intent.putExtra("imageUri", imageUri.toString());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResponse(Bitmap response) {
        // The remote photo is applied only when nothing is drawn yet, so it never replaces a photo
        // taken or restored before it finished loading.
        if (ivAttachedJournalPhoto.getDrawable() == null) {
            Utils.setIvAttachedPhotoWithLayoutParams(response, ivAttachedJournalPhoto);
            findViewById(R.id.tvAddPhoto).setVisibility(View.GONE);
            ivAttachedJournalPhoto.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Called when a date has been set in dialog fragment.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the text changes; the view tag keeps its starting value.
        btnJournalDate.setText(Utils.getDateFromPickerStr(view));
    }

    /*
     * Called when a time has been set in dialog fragment.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the text changes; the view tag keeps its starting value.
        btnJournalTime.setText(Utils.getTimeFromPicker(view));
    }

    /**
     * Add a tag to the ui
     *
     * @param tag The tag item
     */
    public void addTag(final Tag tag) {
        // Works as a toggle. If a chip with the same name already exists, it is removed instead,
        // so calling this twice with one name leaves no chip. tagsModified is set in both cases.
        tagsModified = true;
        for (final TextView tv : tags) {
            if (((Tag) tv.getTag()).getName().equals(tag.getName())) {
                removeTag(tv);
                return;
            }
        }

        final TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.item_tag, null);
        tagView.setTag(tag);
        tagView.setText(tag.getName());
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tagView.getId() == view.getId()) {
                    removeTag(tagView);
                }
            }
        });

        ((FlexboxLayout) findViewById(R.id.fbSymptoms)).addView(tagView);
        tags.add(tagView);

        // Marks the tag as selected on the adapter page for its category.
        spAdapter.getItemByCategory(((Tag) tagView.getTag()).getCategory()).updateIcon(true, tag.getName());
    }

    /**
     * Remove a tag from the ui
     *
     * @param tagView The tag item View
     */
    public void removeTag(TextView tagView) {
        tagsModified = true;
        // Clears the selected icon on the category page before the chip leaves the layout and the
        // list.
        spAdapter.getItemByCategory(((Tag) tagView.getTag()).getCategory()).updateIcon(false, ((Tag) tagView.getTag()).getName());
        ((FlexboxLayout) findViewById(R.id.fbSymptoms)).removeView(tagView);
        tags.remove(tagView);
    }

    /**
     * Retrieve the current tags
     *
     * @return Array of string of current tags
     */
    public String[] getCurrentTags() {
        // Names in chip order; with no chips this is an empty array, which is still sent as the
        // entry's tags.
        String[] tagArray = new String[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            tagArray[i] = ((Tag) tags.get(i).getTag()).getName();
        }
        return tagArray;
    }

    /*
     * Clears the focus of the notes field and hides the keyboard on a touch outside it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only a press that starts outside the notes field's on-screen rectangle clears its focus
        // and hides the keyboard. Raw coordinates are used because getGlobalVisibleRect gives
        // screen positions. The event is still dispatched normally afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && etJournalNotes.isFocused()) {
            Rect screenRect = new Rect();
            etJournalNotes.getGlobalVisibleRect(screenRect);
            if (!screenRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                etJournalNotes.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etJournalNotes.getWindowToken(), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AddJournal";
    }

}
