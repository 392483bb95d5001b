/*
 * Enumerates the buttons, tabs, cells and choices whose taps are passed to
 * UserTracker.recordAction, pairing each constant with a fixed string key. The key does not always
 * match the constant's name: for example DONE carries "DoneButton" and QR_READING carries
 * "QRCodeScannerPresented". Any lookup by string must therefore go through key rather than name.
 */
package com.dorlezo.transplantbuddy.tracker

enum class UserAction(val key: String) {
    UNDERSTOOD("Understood"),
    DONE("DoneButton"),
    ADD_NOTE("AddNoteButton"),
    SAVE("Save"),
    EDIT("Edit"),
    CANCEL("Cancel"),
    UPDATE("Update"),
    ADD("Add"),
    BACK("Back"),
    QUIT("Quit"),
    CLOSE("Close"),
    SHARE("Share"),
    CONTINUE("Continue"),
    GO_TO_PROFILE("GoToProfile"),
    GO_TO_CALENDAR("GoToCalendar"),
    GO_TO_MEDICATION("GoToMedication"),
    GO_TO_ACTIVITY("GoToActivity"),
    GO_TO_MY_FRIENDS("GoToMyFriends"),
    GO_TO_VIDEOS_AND_MORE("GoToVideosAndMore"),
    GO_TO_SETTINGS("GoToSettings"),
    GO_TO_DEVICES("GoToDevices"),
    GO_TO_SUPPORT("GoToSupport"),
    TAB_HOME("TabHome"),
    TAB_MY_SYMPTOMS("TabMySymptoms"),
    TAB_MY_DATA("TabMy Data"),
    /**
     * TAB_FAB and FAB further down are separate constants with different keys, so the two stay
     * distinguishable.
     */
    TAB_FAB("TabFAB"),
    TAB_SURVEYS("TabSurveys"),
    TAB_MORE("TabMore"),
    HAMBURGER("HamburgerButton"),
    AQI_CELL("AQICell"),
    MEDICATIONS_CELL("MedicationsCell"),
    PROGRESS_CELL("ProgressCell"),
    MEASUREMENT_CELL("MeasurementCell"),
    LINK_CELL("LinkCell"),
    ACTIVITY_CELL("ActivityCell"),
    CALENDAR_CELL("CalendarCell"),
    SYMPTOM_CARD("TapSymptomCard"),
    /**
     * Each FAB_-prefixed entry that follows carries a key beginning with "FAB".
     */
    FAB("FAB"),
    FAB_SPIROMETER("FABSpirometerTest"),
    FAB_PULSE_OX("FABPulseOxTest"),
    FAB_ADD_DATA("FABAddDataManually"),
    FAB_BREATHLESSNESS("FABBreathlessness"),
    FAB_BREATHLESSNESS_COVID19("FABAddBreathlessnessCovid19"),
    FAB_ADD_MEDICATION("FABAddMedication"),
    FAB_JOURNAL_ENTRY("FABJournalEntry"),
    FAB_ADD_FRIEND("FABAddFriend"),
    FAB_QR("FABAddQRCode"),
    FAB_APPOINTMENT("FABAddAppointment"),
    FAB_DIARRHOEA("FABDiarrhoea"),
    FAB_DATA_FLOW("FABDataFlow"),
    SELECT_MED("SelectMed"),
    CUSTOM_MED("CustomMed"),
    /**
     * ADD_REMINDER and ADD_REMINDERS further down are distinct constants whose keys differ only by
     * the plural, so callers must pick the exact one.
     */
    ADD_REMINDER("AddReminder"),
    TO_DO_SECTION("ToDoSection"),
    COMPLETED_SECTION("CompletedSection"),
    START_SURVEY("StartSurvey"),
    SUBMIT_SURVEY("SubmitSurvey"),
    PREVIOUS("Previous"),
    QR_READING("QRCodeScannerPresented"),
    LIST_VIEW("ListView"),
    GRAPH_VIEW("GraphView"),
    CREATE_REPORT("CreateReport"),
    RESEND_INVITE("ResendInvite"),
    CANCEL_INVITE("CancelInvite"),
    REMOVE_FRIEND("RemoveFriend"),
    LOGOUT("LogOut"),
    LOGIN("LogIn"),
    SIGN_UP("SignUp"),
    GOOGLE_SIGN_IN("GoogleSignIn"),
    GET_STARTED("GetStarted"),
    NEXT("Next"),
    SKIP("Skip"),
    ADD_REMINDERS("AddReminders"),
    YES_BUTTON("yesButton"),
    NO_BUTTON("noButton"),
    /**
     * AGREE and DISAGREE carry the past-tense keys "Agreed" and "Disagreed".
     */
    AGREE("Agreed"),
    DISAGREE("Disagreed"),
    ACCEPT("Accept"),
    DECLINE("Decline"),
    SUBMIT_SYMPTOM_SCORE("SubmitSymptomScore"),
}
