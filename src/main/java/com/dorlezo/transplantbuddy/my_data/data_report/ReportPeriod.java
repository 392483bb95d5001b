/*
 * Holds a report's date window as a period type plus from and to Calendars, and turns it into
 * display text and a Parcel. The constructors and setType fix toDate (now, unless a date is
 * passed) and derive fromDate by stepping back from a copy of it. setCustom instead stores both
 * ends as given and marks the type CUSTOM. The text methods need the Context, which the Parcel
 * constructor does not restore, so setContext has to be called before getDescription on an
 * unparcelled instance.
 */
package com.dorlezo.transplantbuddy.my_data.data_report;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.Utils;

import java.text.DateFormat;
import java.util.Calendar;

public class ReportPeriod implements Parcelable {

    /**
     * With the defaults, a new period covers the three months that end at the moment of
     * construction.
     */
    private ReportPeriodType type = ReportPeriodType.LAST_THREE_MONTHS;
    private Calendar fromDate;
    private Calendar toDate = Calendar.getInstance();
    private Context context;

    public ReportPeriod(Context context) {
        this.context = context;
        // updateFromDate clones toDate, so it must run only after toDate and type hold their final
        // values.
        updateFromDate();
    }

    public ReportPeriod(Context context, ReportPeriodType type) {
        this.type = type;
        this.context = context;
        updateFromDate();
    }

    public ReportPeriod(Context context, ReportPeriodType type, Calendar toDate) {
        this.type = type;
        // The caller's Calendar is stored without a copy, so a later change to it moves the end of
        // the window.
        this.toDate = toDate;
        this.context = context;
        updateFromDate();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Calendar getFromDate() {
        return fromDate;
    }

    public Calendar getToDate() {
        return toDate;
    }

    public ReportPeriodType getType() {
        return type;
    }

    public void setType(ReportPeriodType type) {
        this.type = type;
        // Picking a preset always resets the end to now, so an end date given earlier is dropped.
        this.toDate = Calendar.getInstance();
        updateFromDate();
    }

    /**
     * No derivation runs here: both ends are kept exactly as passed, and the custom text handles
     * either one being null.
     */
    public void setCustom(Calendar from, Calendar to) {
        this.type = ReportPeriodType.CUSTOM;
        this.fromDate = from;
        this.toDate = to;
    }

    private void updateFromDate() {
        // The clone lets fromDate shift while toDate stays put. CUSTOM matches no case, so on this
        // path fromDate equals toDate. A one-month step back from the 31st lands on the last day
        // of a shorter month.
        this.fromDate = (Calendar) toDate.clone();
        switch (type) {
            case LAST_WEEK:
                fromDate.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case LAST_MONTH:
                fromDate.add(Calendar.MONTH, -1);
                break;
            case LAST_THREE_MONTHS:
                fromDate.add(Calendar.MONTH, -3);
                break;
            case LAST_YEAR:
                fromDate.add(Calendar.YEAR, -1);
                break;
        }
    }

    public String getDescription() {
        switch (type) {
            case LAST_WEEK:
                return context.getString(R.string.from_last_week);
            case LAST_MONTH:
                return context.getString(R.string.from_last_month);
            case LAST_THREE_MONTHS:
                return context.getString(R.string.from_last_three_months);
            case LAST_YEAR:
                return context.getString(R.string.from_last_year);
            case CUSTOM:
                return getCustomPeriodString();
        }
        // Every current enum value returns above, so this line only satisfies the compiler.
        return "";
    }

    private String getCustomPeriodString() {
        // A custom period whose ends were set to null falls back to a generic label.
        if (fromDate == null || toDate == null) {
            return context.getString(R.string.custom_period);
        }
        DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
        // Both ends today gives the single today text. Otherwise the start is formatted as a short
        // date, and the end is either the today text or a short date, joined as "from - to".
        if (Utils.isDateToday(fromDate) && Utils.isDateToday(toDate))
            return context.getString(R.string.today);
        else {
            String from = formatter.format(fromDate.getTime());
            String to = Utils.isDateToday(toDate) ? context.getString(R.string.today) : formatter.format(toDate.getTime());
            return String.format("%s - %s", from, to);
        }
    }

    public String getFromDateString() {
        return DateTimeFormatterHelper.getFormattedDateString(fromDate.getTime());
    }

    public String getToDateString() {
        return DateTimeFormatterHelper.getFormattedDateString(toDate.getTime());
    }

    public String getDatesString(){
        return String.format("%s-%s", DateTimeFormatterHelper.getFormattedShortDateString(fromDate.getTime()),
                DateTimeFormatterHelper.getFormattedShortDateString(toDate.getTime()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as type name, then from millis, then to millis, and the Parcel
        // constructor must read them back in this order.
        dest.writeString(type.name());
        dest.writeLong(fromDate.getTimeInMillis());
        dest.writeLong(toDate.getTimeInMillis());
    }

    ReportPeriod(Parcel in) {
        // valueOf throws if the stored name is not an enum constant. Only the instants are
        // restored, in the default time zone, and context stays null.
        this.type = ReportPeriodType.valueOf(in.readString());
        long fromTime = in.readLong();
        this.fromDate = Calendar.getInstance();
        this.fromDate.setTimeInMillis(fromTime);
        long toTime = in.readLong();
        this.toDate = Calendar.getInstance();
        this.toDate.setTimeInMillis(toTime);
    }

    public static final Creator<ReportPeriod> CREATOR = new Creator<ReportPeriod>() {
        @Override
        public ReportPeriod createFromParcel(Parcel in) {
            return new ReportPeriod(in);
        }

        @Override
        public ReportPeriod[] newArray(int size) {
            return new ReportPeriod[size];
        }
    };

}
