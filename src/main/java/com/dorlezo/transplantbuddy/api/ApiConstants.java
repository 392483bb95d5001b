/*
 * Builds backend addresses from one base URL and supplies shared date and time formatters. The
 * strings are layered: three roots hang off BASE_URL, most endpoints append a path to one of those
 * roots, and the static helper methods append an id or a query string to an endpoint. Because
 * BASE_URL comes from a system property and is not a compile-time constant, the fields are filled
 * in textual order when the class loads, so each root must be declared before the endpoints built
 * from it. The formatters are single shared instances created at that same load, two of them
 * through small helpers that fix their time zone to UTC.
 */
package com.dorlezo.transplantbuddy.api;

import android.content.res.Resources;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.DrugSchedule;
import com.dorlezo.transplantbuddy.api.models.choices.Choice;
import com.dorlezo.transplantbuddy.api.models.choices.Ethnicity;
import com.dorlezo.transplantbuddy.api.models.choices.Gender;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class used for holding API endpoint and date/time format constants.
 */
public class ApiConstants {
    /**
     * Every endpoint below is built by plain concatenation onto this base, and none of the
     * appended paths starts with '/'. The trailing slash here is therefore required, e.g. API_URL
     * = BASE_URL + "api/". The system property transplantbuddy.base_url, read when this class
     * loads, points it at another backend (a run or test on this machine).
     */
    public static final String BASE_URL = System.getProperty("transplantbuddy.base_url", "https://www.app-backend.example/");
    /**
     * The general API root. PROM_URL and DATA_SOURCES_API_URL below are siblings built on
     * BASE_URL, not on this root, so SURVEYS_API, for example, resolves to BASE_URL +
     * "prom/api/surveys/" with no "api/" in front.
     */
    public static final String API_URL = BASE_URL + "api/";
    public static final String PROM_URL = BASE_URL + "prom/api/";
    public static final String DATA_SOURCES_API_URL = BASE_URL + "data_sources/api/";

    // authentication related endpoints
    public static final String SOCIAL_AUTH_API = API_URL + "auth/social/google/";
    public static final String TOKEN_AUTH_API = API_URL + "auth/token-auth/";
    public static final String AUTH_PASSWORD_RESET = API_URL + "auth/password/reset/";
    public static final String AUTH_PASSWORD_CHANGE = API_URL + "auth/password/change/";
    public static final String AUTH_PASSWORD_RESET_CONFIRM = API_URL + "auth/password/reset/confirm/";
    public static final String REGISTRATION_API = API_URL + "auth/registration/";
    /**
     * Ends without a trailing '/', unlike the other registration paths, and the string is used
     * exactly as written.
     */
    public static final String REGISTRATION_FINALIZE_API = API_URL + "auth/registration/finalize";
    public static final String EMAIL_VERIFICATION_API = API_URL + "auth/registration/verify-email/";

    // prom related endpoints
    public static final String FORM_SCHEMA_API = PROM_URL + "%s/schema";
    public static final String SUBMIT_FORM_API = PROM_URL + "%s/";
    public static final String SURVEYS_API = PROM_URL + "surveys/";
    public static final String OUTSTANDING_SURVEYS_API = PROM_URL + "surveys/outstanding/";
    public static final String AGREEMENTS_API = PROM_URL + "agreements/";
    public static final String STUDY_CODE_API = PROM_URL + "studies/";
    /**
     * The %s sits inside the query string, and String.format inserts the value as given without
     * URL encoding, so a code containing characters such as '&' or spaces would change the query.
     */
    public static final String STUDY_CODE_CHECK_API = PROM_URL + "study-code-check/?study_code=%s";

    // data sources app related endpoints
    public static final String OAUTH_URL_API = DATA_SOURCES_API_URL + "oauth/";
    public static final String DATA_SOURCES_TOKENS_API = DATA_SOURCES_API_URL + "tokens/";
    public static final String FIRMWARE_API = DATA_SOURCES_API_URL + "firmware/";

    // static and dynamic data obtaining endpoints
    public static final String PATIENT_API = API_URL + "patient/";
    public static final String HOME_API = API_URL + "home/";
    public static final String SCHEDULE_API = API_URL + "schedule/";
    public static final String HEALTH_GOALS_API = API_URL + "health_goals/";
    public static final String CONDITION_TYPES_API = API_URL + "condition_type/";
    /**
     * This constant and TREATMENT_TYPE_API both take a condition type value in place of %s, and
     * the treatments path ends without '/'.
     */
    public static final String CONDITION_SUBTYPES_API = API_URL + "condition_type/%s/sub_types/";
    public static final String TREATMENT_TYPE_API = API_URL + "condition_type/%s/treatments";
    public static final String DRUG_API = API_URL + "drug/";
    public static final String COUNTRY_API = API_URL + "country/";
    public static final String UNIT_PREFERENCES_API = API_URL + "unit_preferences/";
    public static final String CONSENT_AGREEMENT_API = API_URL + "consent_agreement/";
    public static final String INFORMATION_API = API_URL + "information/";
    public static final String CONDITION_API = API_URL + "condition/";
    public static final String HOSPITAL_API = API_URL + "hospital/";
    public static final String SURGICAL_PROCEDURE_API = API_URL + "surgical_procedure/";
    public static final String APPOINTMENT_API = API_URL + "appointment/";
    public static final String ARTICLES_API = API_URL + "articles/";
    public static final String REMINDER = API_URL + "reminder/";
    public static final String REMINDER_ACTIONS = API_URL + "reminder_actions/";
    public static final String REMINDER_AGGREGATE = API_URL + "reminder_templates/aggregate/";
    public static final String FAB_MENU_CONFIGURATION_API = API_URL + "app-menu-items/";
    public static final String PDF_REPORT_API = API_URL + "patient_measurement/pdf_report/";
    public static final String INVITE_FRIEND_API = API_URL + "friend_invitations/";

    // health journal related endpoints
    public static final String HEALTH_JOURNAL_API = API_URL + "health_journal/";
    public static final String HEALTH_JOURNAL_TAGS_API = API_URL + "health_journal_tags/";
    // patient measurement related endpoints
    public static final String PATIENT_MEASUREMENT_API = API_URL + "patient_measurement/";
    public static final String FITNESS_SUMMARY =
        API_URL + "patient_measurement/fitness_summary/";

    // measurement alert related endpoints
    public static final String MEASUREMENT_ALERTS_API = API_URL + "measurement_alerts/";

    // dystonia related endpoints
    public static final String DYSTONIA_INJECTIONS_API = API_URL + "procedures/dystonia-injections/";
    public static final String DYSTONIA_INJECTION_TYPES_API = API_URL + "procedures/dystonia-injection-types/";

    // active tracking related endpoints
    public static final String ACTIVELY_TRACKED_SYMPTOMS_API = API_URL + "symptom-tracking/actively-tracked-symptoms/";
    public static final String OUTSTANDING_SYMPTOMS_API = API_URL + "symptom-tracking/actively-tracked-symptoms/outstanding/";
    public static final String ADHERENCE_API = API_URL + "adherence/";
    public static final String ZALSAREN_MEASUREMENT_API = API_URL + "zalsaren/";

    // symptom tracking related endpoints
    public static final String SYMPTOM_TRACKING_API = API_URL + "symptom-tracking/";
    public static final String SYMPTOMS_API = API_URL + "symptom-tracking/symptoms/";
    public static final String SYMPTOM_SEVERITY_SCORES_API = API_URL + "symptom-tracking/symptom-severity-scores/";

    // haemodialysis related endpoints
    public static final String HAEMODIALYSIS_API = BASE_URL + "haemodialysis/api/haemodialysis/";

    // admin emails
    public static final String ADMIN_EMAIL = "info@app-backend.example";
    /**
     * Not built from BASE_URL, so setting the base-URL system property redirects neither this link
     * nor the admin address above.
     */
    public static final String WHY_COUNTRY_NOT_AVAILABLE = "https://www.app-backend.example/blog/2016/10/10/supported-countries/";

    // intercom url
    public static final String INTERCOM_HMAC_API = PATIENT_API + "intercom-hmac/android/";

    // date time patterns used
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The trailing 'Z' is quoted, so it is matched as a literal letter and no zone is read from
     * the text. The instant parsed therefore depends on the formatter's own zone: the default zone
     * for DATETIME_FORMATTER_MILLIS and UTC for DATETIME_FORMATTER_MILLIS_UTC.
     */
    public static final String DATETIME_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS" + "'Z'"; //2018-06-28T10:15:37.940Z
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Uses a 12-hour clock with no leading zero on the hour, plus an AM/PM marker, e.g. 14:05
     * prints as "2:05 PM" under an English locale.
     */
    public static final String TIME_FORMAT_AM_PM = "h:mm a";
    public static final String DAY_FORMAT = "EEE";
    public static final String DATE_FORMAT_MONTH_STRING = "dd MMMM yyyy";
    public static final String ENCODING = "utf-8";

    /** Formatter used for string->Date conversion of datetimes. */
    public static final DateFormat DATETIME_FORMATTER = new SimpleDateFormat(DATETIME_FORMAT, Locale.ENGLISH);
    /**
     * Uses the same pattern as DATETIME_FORMATTER but is fixed to UTC, so one string maps to
     * different instants through the two formatters unless the device zone is UTC.
     */
    public static final DateFormat DATETIME_FORMATTER_UTC = initialiseDateTimeFormatterUTC();

    /** Formatter used for string->Date conversion of datetimes that include millis. */
    public static final DateFormat DATETIME_FORMATTER_MILLIS = new SimpleDateFormat(DATETIME_FORMAT_MILLIS, Locale.ENGLISH);
    public static final DateFormat DATETIME_FORMATTER_MILLIS_UTC = initialiseDateTimeFormatterMillisUTC();

    /** Formatter used for string->Date conversion. */
    public static final DateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
    public static final DateFormat DATE_FORMATTER_MONTH_STRING = new SimpleDateFormat(DATE_FORMAT_MONTH_STRING, Locale.getDefault());
    public static final DateFormat TIME_FORMATTER = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
    public static final DateFormat DAY_NAME_FORMATTER = new SimpleDateFormat(DAY_FORMAT, Locale.getDefault());
    public static final DateFormat TIME_FORMATTER_AM_PM = new SimpleDateFormat(TIME_FORMAT_AM_PM, Locale.getDefault());

    /**
     * For patientId 42 the result is BASE_URL + "api/patient/42/". The item helpers below build
     * their URLs the same way, each from its own endpoint.
     */
    public static String getPatientApi(final int patientId) {
        return String.format("%s%s/", PATIENT_API, patientId);
    }

    /**
     * Each call builds a new array of four entries in a fixed order, and the labels are fixed
     * English text rather than string resources as in getIntervalChoices.
     */
    public static Ethnicity[] getEthnicities() {
        return new Ethnicity[]{
                new Ethnicity("white", "White"),
                new Ethnicity("black", "Black"),
                new Ethnicity("asian", "Asian"),
                new Ethnicity("other", "Other")
        };
    }

    public static Gender[] getGenders() {
        return new Gender[]{
                new Gender("m", "Male"),
                new Gender("f", "Female")
        };
    }

    /**
     * The double-brace form creates an anonymous ArrayList subclass whose instance initialiser
     * adds three choices in the order daily, every other day, once per week. Their labels are read
     * from the given resources at call time.
     */
    public static ArrayList<Choice> getIntervalChoices(final Resources resources) {
        return new ArrayList<Choice>() {
            {
                add(new Choice(DrugSchedule.INTERVAL_DAILY, resources.getString(R.string.every_day)));
                add(new Choice(DrugSchedule.INTERVAL_EVERY_OTHER_DAY, resources.getString(R.string.every_other_day)));
                add(new Choice(DrugSchedule.INTERVAL_ONCE_PER_WEEK, resources.getString(R.string.once_week)));
            }
        };
    }
    public static String getAppointmentApi(final int appointmentId) {
        return String.format("%s%s/", APPOINTMENT_API, appointmentId);
    }

    public static String getHealthJournalApi(final int journalId) {
        return String.format("%s%s/", HEALTH_JOURNAL_API, journalId);
    }

    /**
     * Each positive argument adds a name=value pair, and zero or negative ones are left out, so
     * the URL always ends in '?' or '&'. For example, (0, 6, 0) gives APPOINTMENT_API +
     * "?month=6&" and (0, 0, 0) gives APPOINTMENT_API + "?".
     */
    public static String getAppointmentsFiltered(final int year, final int month, final int day) {
        StringBuilder sb = new StringBuilder(ApiConstants.APPOINTMENT_API);
        sb.append('?');

        if (year > 0) {
            sb.append("year=");
            sb.append(year);
            sb.append('&');
        }

        if (month > 0) {
            sb.append("month=");
            sb.append(month);
            sb.append('&');
        }

        if (day > 0) {
            sb.append("day=");
            sb.append(day);
            sb.append('&');
        }

        return sb.toString();
    }

    /**
     * Builds the query the same way as getAppointmentsFiltered, on the health journal endpoint.
     */
    public static String getJournalEntryFiltered(final int year, final int month, final int day) {
        StringBuilder sb = new StringBuilder(ApiConstants.HEALTH_JOURNAL_API);
        sb.append('?');

        if (year > 0) {
            sb.append("year=");
            sb.append(year);
            sb.append('&');
        }

        if (month > 0) {
            sb.append("month=");
            sb.append(month);
            sb.append('&');
        }

        if (day > 0) {
            sb.append("day=");
            sb.append(day);
            sb.append('&');
        }

        return sb.toString();
    }

    /**
     * String.format writes a null Integer as "null", so a null id yields SURGICAL_PROCEDURE_API +
     * "null/" instead of throwing. getConditionApi, getHaemodialysisApi and
     * getPatientMeasurementApi behave the same way.
     */
    public static String getProcedureApi(final Integer procedureId) {
        return String.format("%s%s/", ApiConstants.SURGICAL_PROCEDURE_API, procedureId);
    }

    public static String getConditionApi(final Integer conditionId) {
        return String.format("%s%s/", ApiConstants.CONDITION_API, conditionId);
    }

    public static String getHaemodialysisApi(final Integer sessionId) {
        return String.format("%s%s/", ApiConstants.HAEMODIALYSIS_API, sessionId);
    }

    /**
     * The date is formatted with DATE_FORMATTER in the device's default zone, so a Calendar set to
     * another zone can give a different day. The source is inserted without URL encoding, e.g.
     * source "x" ends the URL with "&source=x", and a null calendar throws NullPointerException.
     */
    public static String getFitnessSummaryApi(final Calendar calendar, final String source) {
        return String.format("%s?date=%s&source=%s", FITNESS_SUMMARY, DATE_FORMATTER.format(calendar.getTime()), source);
    }

    public static String getPatientMeasurementApi(final Integer measurementId) {
        return String.format("%s%s/", PATIENT_MEASUREMENT_API, measurementId);
    }

    /**
     * A method is needed because setTimeZone is a statement, while a field initialiser is a single
     * expression. Each call returns a new formatter.
     */
    private static DateFormat initialiseDateTimeFormatterUTC(){
        DateFormat dateFormatUTC = new SimpleDateFormat(DATETIME_FORMAT,Locale.ENGLISH);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormatUTC.setTimeZone(timeZone);
        return dateFormatUTC;
    }

    /**
     * Works the same as initialiseDateTimeFormatterUTC but with the millisecond pattern, whose
     * quoted 'Z' sets no zone, so UTC has to be set here.
     */
    private static DateFormat initialiseDateTimeFormatterMillisUTC(){
        DateFormat dateFormatMillisUTC = new SimpleDateFormat(DATETIME_FORMAT_MILLIS, Locale.ENGLISH);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormatMillisUTC.setTimeZone(timeZone);
        return dateFormatMillisUTC;
    }
}
