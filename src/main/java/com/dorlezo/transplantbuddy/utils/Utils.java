package com.dorlezo.transplantbuddy.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.NoConnectionError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: dates and times as the pickers and the API use them,
 * number formats, photos, progress and error texts.
 */
public class Utils {
    /** Numbers with a dot separator, so the text can be read back with toFloat. */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final SimpleDateFormat DAY_MONTH_DATE_FORMAT = new SimpleDateFormat("dd MMM", Locale.getDefault());
    /** The time texts of the date/time buttons: 24-hour "HH:mm" and 12-hour "h:mm a". */
    public static final SimpleDateFormat SIMPLE_TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat SIMPLE_TIME_FORMAT_AM_PM = new SimpleDateFormat("h:mm a", Locale.getDefault());

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isDateToday(Calendar calendar) {
        return isSameDay(calendar, 0);
    }

    public static boolean isDateTomorrow(Calendar calendar) {
        return isSameDay(calendar, 1);
    }

    public static boolean isDateYesterday(Calendar calendar) {
        return isSameDay(calendar, -1);
    }

    private static boolean isSameDay(Calendar calendar, int dayOffset) {
        Calendar day = getDatePlusDayOffset(dayOffset);
        return calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    /** A copy of the calendar at 00:00:00.000 of its day. */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        return start;
    }

    /** The start of the day the given number of days from today. */
    public static Calendar getDatePlusDayOffset(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return startOfDay(calendar);
    }

    /** The day of date at the time of day of time (seconds kept, milliseconds 0). */
    public static Calendar combineDateAndTime(Date date, Date time) {
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTime(time);
        Calendar combined = Calendar.getInstance();
        combined.setTime(date);
        combined.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
        combined.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
        combined.set(Calendar.SECOND, timeOfDay.get(Calendar.SECOND));
        combined.set(Calendar.MILLISECOND, 0);
        return combined;
    }

    public static Calendar getCalendarFromString(String date, DateFormat format) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(format.parse(date));
        return calendar;
    }

    /** The picked day at midnight. */
    public static Calendar getDateFromPicker(DatePicker picker) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar;
    }

    /** The picked day as the API writes dates (yyyy-MM-dd). */
    public static String getDateFromPickerStr(DatePicker picker) {
        return ApiConstants.DATE_FORMATTER.format(getDateFromPicker(picker).getTime());
    }

    /** The picked time in the device's 12/24-hour form; with no picker, the current time. */
    public static String getTimeFromPicker(TimePicker picker) {
        Date time = getPickedTime(picker);
        return DateTimeFormatterHelper.is24TimeFormat() ? SIMPLE_TIME_FORMAT.format(time) : SIMPLE_TIME_FORMAT_AM_PM.format(time);
    }

    /** The picked time as the API writes times (HH:mm:ss). */
    public static String getRawTimeFromPicker(TimePicker picker) {
        return ApiConstants.TIME_FORMATTER.format(getPickedTime(picker));
    }

    @SuppressWarnings("deprecation")
    private static Date getPickedTime(TimePicker picker) {
        Calendar calendar = Calendar.getInstance();
        if (picker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
        }
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /** Today's date as the API writes dates (yyyy-MM-dd), the form the date fields hold. */
    public static String getFormattedCurrentTime() {
        return ApiConstants.DATE_FORMATTER.format(new Date());
    }

    /** "2:30 PM" gives "14:30"; text that is not in the 12-hour form is returned as it is. */
    public static String getSimpleTimeFormatFromAmPmString(String time) {
        try {
            return SIMPLE_TIME_FORMAT.format(SIMPLE_TIME_FORMAT_AM_PM.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    /** A short message for a failed request or job: no connection, network trouble, or a plain error. */
    public static String getHumanReadableError(Exception error, Resources resources) {
        Throwable cause = error instanceof VolleyError || error == null || error.getCause() == null ? error : error.getCause();
        if (cause instanceof NoConnectionError) {
            return resources.getString(R.string.no_internet);
        }
        if (cause instanceof NetworkError || cause instanceof TimeoutError) {
            return resources.getString(R.string.network_error);
        }
        return resources.getString(R.string.error);
    }

    /** A numeric text rounded to a whole number ("87.6" gives "88"); null gives "", other text stays. */
    public static String formattedStringNumericValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return String.valueOf(Math.round(Double.parseDouble(value)));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** Up to two decimals, no trailing zeros ("37.50" gives "37.5"); null gives "". */
    public static String formattedFloatValue(Float value) {
        return value == null ? "" : TWO_DECIMAL_FORMAT.format(value);
    }

    /** A dose amount: 0.5 gives "0.5", 2.0 gives "2". */
    public static String formatAmount(float amount) {
        return TWO_DECIMAL_FORMAT.format(amount);
    }

    /** A dose amount with the drug's formulation, plural above one: "0.5 tab", "2 tabs". */
    public static String formatAmount(float amount, Drug drug) {
        return formatAmount(amount) + " " + (amount > 1f ? drug.getFormulationTypePlural() : drug.getFormulationType());
    }

    public static String capitalizeString(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase(Locale.ENGLISH) + text.substring(1);
    }

    /** Lower-case hex SHA-256 of the UTF-8 text. */
    public static String convertToSha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The android.resource Uri of res/raw/&lt;name&gt;; throws Resources.NotFoundException if there is none. */
    public static Uri uriFromRaw(Context context, String rawName) {
        int id = context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("raw/" + rawName);
        }
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }

    /** Decodes the photo so that its longer side is at most size pixels. */
    public static Bitmap loadScaledBitmap(File file, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + file);
        }
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }

    /** Shows the photo across the view's width, its height following the photo's proportions. */
    public static void setIvAttachedPhotoWithLayoutParams(Bitmap bitmap, ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            imageView.setLayoutParams(params);
        }
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * True when a flag is set or a view's text differs from its tag, the value it was loaded with
     * (a missing tag counts as "").
     */
    public static boolean findChanges(TextView[] views, boolean questionsModified, boolean pictureModified, boolean tagsModified) {
        if (questionsModified || pictureModified || tagsModified) {
            return true;
        }
        for (TextView view : views) {
            Object loaded = view.getTag();
            if (!view.getText().toString().equals(loaded == null ? "" : loaded.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Both fields must hold text; an empty one gets the error message. */
    public static boolean validateInputs(TextView date, TextView time, String errorMessage) {
        boolean valid = true;
        for (TextView field : new TextView[]{date, time}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(errorMessage);
                valid = false;
            }
        }
        return valid;
    }

    /** Shows the progress bar in place of the content, or the content again. */
    public static void toggleProgress(boolean show, ProgressBar progressBar, View content) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public static void showMessage(Context context, View parent, String message) {
        Snackbar.make(parent, message, Snackbar.LENGTH_LONG).show();
    }
}
