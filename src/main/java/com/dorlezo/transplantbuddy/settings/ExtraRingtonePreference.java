/*
 * Offers a preference whose value is a sound URI picked from a list of raw sound names and titles
 * given as XML attributes. The constructor loads the two lists and prepares a single-choice
 * dialog. Tapping an entry previews its sound and changes the pending value; OK persists that
 * value as a string, while Cancel only stops the preview. onSetInitialValue reads the stored
 * string back into the value, and getSummary turns it into a title by matching it against the
 * list.
 */
package com.dorlezo.transplantbuddy.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class ExtraRingtonePreference extends Preference {

    private AlertDialog.Builder builder;
    private Ringtone ringtone;
    private ArrayList<String> ringtones;
    private ArrayList<String> ringtoneTitles;
    private Uri value;
    private Context context;

    public ExtraRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Index 1 of the styleable is read as the raw sound names and index 0 as their titles; the
        // lists are matched by position, so entry i of one belongs to entry i of the other.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ExtraRingtonePreference, 0, 0);
        ringtones = new ArrayList<>();
        CharSequence[] array = attributes.getTextArray(1);
        for (CharSequence item : array) {
            ringtones.add(item.toString());
        }
        ringtoneTitles = new ArrayList<>();
        array = attributes.getTextArray(0);
        for (CharSequence item : array) {
            ringtoneTitles.add(item.toString());
        }
        attributes.recycle();
        // Runs while value is still null, so the dialog built here starts with no item checked.
        prepareDialogBuilder();
    }

    public Uri getValue() {
        return value;
    }

    /**
     * Finds a title by the position of its raw name; prepareDialogBuilder only passes names taken
     * from the ringtones list itself.
     */
    private String getRingtoneTitle(String name) {
        int index = ringtones.indexOf(name);
        return ringtoneTitles.get(index);
    }

    @Override
    public CharSequence getSummary() {

        String title = null;
        if (this.value != null) {

            int i;
            // Each raw name is turned into a URI and compared with the value; the first match
            // gives the title at the same position, and a name whose resource is missing is logged
            // and skipped.
            for (i = 0; i < ringtones.size(); i++) {
                String raw;
                try {
                    raw = ringtones.get(i);
                    Uri uri = Utils.uriFromRaw(context, raw);
                    if (uri.equals(this.value)) {
                        title = ringtoneTitles.get(i);
                        break;
                    }
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }

            // A value that matches no list entry takes its title from RingtoneManager; an empty
            // title is turned into null.
            if (title == null) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, this.value);
                title = ringtone.getTitle(context);
                if (title == null || title.length() == 0) {
                    title = null;
                }
            }
        } else {

            // With no value, the summary is the title at position 1 of the list.
            title = ringtoneTitles.get(1);
        }

        return title;
    }


    public void prepareDialogBuilder() {

        this.builder = new AlertDialog.Builder(this.context);

        String title;
        String[] titles = new String[this.ringtones.size()];
        Uri[] uriArray = new Uri[this.ringtones.size()];

        // Builds titles and URIs at matching positions; a raw name whose resource is missing keeps
        // a null URI, so picking it later clears the value.
        for (int i = 0; i < this.ringtones.size(); i++) {
            Uri uri = null;
            try {
                uri = Utils.uriFromRaw(this.context, ringtones.get(i));
            } catch (Resources.NotFoundException e) {

            }

            title = getRingtoneTitle(ringtones.get(i));

            titles[i] = title;
            uriArray[i] = uri;

        }

        // -1 tells the dialog to check no item; it stays -1 when value is null or matches no URI
        // in the list.
        int checkedItem = -1;
        if (value != null) {
            checkedItem = Arrays.asList(uriArray).indexOf(value);
        }

        builder.setSingleChoiceItems(titles, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {

                // Stops any preview still playing before the next one starts, so only one sound
                // plays at a time.
                if (ringtone != null) {
                    ringtone.stop();
                }

                Uri uri = uriArray[index];
                if (uri != null) {
                    // A URI with an empty string is kept as the value but not played.
                    if (uri.toString().length() > 0) {
                        ringtone = RingtoneManager.getRingtone(context, uri);
                        ringtone.play();
                    }
                    value = uri;
                } else {
                    value = null;
                }

            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogClosed(true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogClosed(false);
            }
        });
    }

    public void onDialogClosed(boolean positiveResult) {

        // The preview stops on both OK and Cancel; only OK writes the value, storing an empty
        // string for null, and refreshes the summary.
        if (ringtone != null) {
            this.ringtone.stop();
        }

        if (positiveResult) {
            if (this.value != null) {
                persistString(this.value.toString());
            } else {
                persistString("");
            }
            setSummary(getSummary());
            notifyChanged();
        }

    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String ringtone;

        if (restoreValue) {
            // Restoring parses the stored string directly, so an empty stored string gives an
            // empty URI, not null.
            ringtone = getPersistedString("");
            this.value = Uri.parse(ringtone);
        } else {
            if (defaultValue != null && defaultValue.toString().length() > 0) {

                // A default equal to one of the raw names becomes that sound's URI, or null if its
                // resource is missing; any other non-empty default is parsed as a URI string.
                if (ringtones.indexOf(defaultValue) >= 0) {
                    try {
                        this.value = Utils.uriFromRaw(this.context, defaultValue.toString());
                    } catch (Resources.NotFoundException e) {
                        this.value = null;
                    }
                } else {
                    this.value = Uri.parse(defaultValue.toString());
                }
            } else {
                this.value = defaultValue != null ? Uri.parse(defaultValue.toString()) : null;
            }
            // The chosen default is written to storage at once, as an empty string when it is
            // null.
            persistString(this.value != null ? this.value.toString() : "");
        }
    }

    /**
     * Each call shows a new dialog from the same builder, with the checked item fixed when the
     * builder was prepared.
     */
    public void show() {
        builder.show();
    }

}
