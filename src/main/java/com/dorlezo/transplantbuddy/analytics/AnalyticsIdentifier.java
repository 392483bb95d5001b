/*
 * Holds only public string constants that serve as fixed identifiers for app screens and user
 * actions. The class has no state and no methods, so callers read the values directly, and
 * changing a value changes the identifier callers emit from then on. Values are matched exactly as
 * written, including case: most start with a capital letter, but a few, such as the registry
 * question and custom medication onboarding ones, start lowercase.
 */
package com.dorlezo.transplantbuddy.analytics;

public class AnalyticsIdentifier {
    public static final String ACTIVITY = "Activity";
    public static final String CALENDAR = "Calendar";
    public static final String ADD_DATA_MANUAL = "AddDataManual";
    /**
     * The value is taken as written and is not derived from the constant name, so a search for
     * this identifier must use the string itself, with its exact spelling.
     */
    public static final String ADD_HEALTH_REMINDER_ONBOARDING = "AddHealthReminerOnboard";
    public static final String ADD_JOURNAL = "AddJournal";
    public static final String ADD_REMINDER = "AddReminder";
    public static final String BLOOD_PRESSURE_MEASUREMENT = "BPResults";
    public static final String BREATHLESSNESS_SURVEY = "BreathlessnessSurvey";
    public static final String CONSENTS = "Consents";
    public static final String CONDITION_SELECT = "ConditionSelect";
    public static final String CREATE_DATA_REPORT = "CreateDataReport";
    public static final String PREVIEW_DATA_REPORT = "PreviewDataReport";
    /**
     * Although the constant is named for editing, its value is "AddAppointment", and anything
     * reading the identifier sees that text, not the constant name.
     */
    public static final String EDIT_APPOINTMENT = "AddAppointment";
    public static final String FORGOT_PASSWORD = "ForgotPassword";
    public static final String LOG_IN = "LogIn";
    public static final String DEVICES = "Devices";
    public static final String DASHBOARD = "Dashboard";
    public static final String DASHBOARD_THANK_YOU = "DashboardThankyou";
    public static final String FRIENDS = "Friends";
    public static final String FRIEND_INFO = "FriendInfoDashboard";
    public static final String MEDICATION = "Medication";
    public static final String MY_DATA = "MyData";
    public static final String PROFILE = "Profile";
    public static final String SIGN_UP = "SignUp";
    /**
     * Starts lowercase, unlike most values here, so a case-sensitive comparison against
     * "RkdRegistryQuestion" would not match.
     */
    public static final String RKD_QUESTION = "rkdRegistryQuestion";
    public static final String GOALS_SELECT = "GoalsSelectOnboard";
    public static final String HEALTH_REMINDERS_SETTINGS = "HealthRemindersSettings";
    public static final String ADD_FRIEND = "AddFriend";
    public static final String SETTINGS = "Settings";
    public static final String MEASUREMENT_UNITS = "MeasurementUnits";
    public static final String MORE = "More";
    public static final String ADD_CUSTOM_MEDICATION_ONBOARDING = "addCustomMedOnboard";
    public static final String ADD_MEDICATION_ONBOARDING = "AddMedOnboard";
    public static final String MEDICATION_TAKEN = "MedicationTaken";
    public static final String MEDICATION_SNOOZE = "MedicationSnooze";
    public static final String STUDY_CODE_VALIDATOR_ACTIVITY = "StudyCode";
    /**
     * Not a finished identifier but a String.format pattern: the %d must be filled with an integer
     * page number, e.g. String.format(WELCOME_PAGE, 2) gives "WelcomePage2". Used raw, the literal
     * "%d" would remain in the text.
     */
    public static final String WELCOME_PAGE = "WelcomePage%d";
    public static final String ADD_QR_CODE = "AddQRCode";
    public static final String REMINDER_SETTINGS = "ReminderSettings";
    public static final String POLICY_TERMS_OF_USE = "PolicyAndTermsOfUse";
    public static final String ADD_MEDICATION_REMINDER_ONBOARDING = "AddMedReminderOnboard";
    public static final String ALLOW_AQI = "AllowAQI";
    public static final String DECLINE_AQI = "DeclineAQI";
    public static final String SURVEY = "Survey";
    public static final String SURVEY_COMPLETION = "SurveyCompletion";
    public static final String SPIROMETER_REMINDER = "SpirometerInstruction";
    public static final String SPIROMETER_TEST = "SpirometerTest";
    public static final String SPIROMETER_RESULT = "SpirometerResult";
    public static final String SPIROMETER_DISCONNECT = "SpirometerDisconnect";
    public static final String PULSE_OX_TEST = "PulseOxTest";
    public static final String PULSE_OX_INSTRUCTION = "PulseOxInstruction";
    public static final String PULSE_OX_RESULT = "PulseOxResult";
    public static final String SUPPORT = "Support";
    public static final String UPDATE_MEDICATION = "UpdateMedication";
    public static final String TIME_AND_DOSE = "TimeAndDose";
    public static final String VIDEOS_MORE = "VideosMore";
}
