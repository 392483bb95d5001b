/*
 * Defines string keys as compile-time constants, grouped by prefix into floating-button actions,
 * data-entry types, unit types, home-feed items and profile fields. No two constants share a
 * value, so each key matches exactly one constant. Values are not always the lower-cased name, so
 * compare against the constant rather than a string built from its name. Because const values are
 * copied into the code that uses them at compile time, changing a value changes every comparison
 * against it.
 */
package com.dorlezo.transplantbuddy.ux_service

/**
 * Its value begins with add_data_, like the ADD_DATA keys below, so that prefix alone does not
 * tell the two groups apart; FAB_ADD_DATA_MANUALLY does the same.
 */
const val FAB_ADD_QR_CODE = "add_data_qr_code"
const val FAB_ADD_MEDICATION = "add_medication"
const val FAB_ADD_APPOINTMENT = "add_appointment"
/**
 * The value says "zalsaren", not "spirometer".
 */
const val FAB_ADD_SPIROMETER = "add_zalsaren"
/**
 * Distinct from ADD_DATA_PULSE_OX and HOME_FEED_PULSE_OX; the three pulse-ox keys differ only in
 * their prefix.
 */
const val FAB_ADD_PULSE_OX = "add_pulse_ox"
const val FAB_ADD_DATA_MANUALLY = "add_data_manually"
const val FAB_ADD_JOURNAL = "add_journal_entry"
const val FAB_ADD_FRIEND = "add_friend"
const val FAB_ADD_DIARRHOEA = "add_diarrhoea"
/**
 * The value is add_mmrc, while the string add_breathlessness belongs to
 * FAB_ADD_BREATHLESSNESS_COVID19 on the next line.
 */
const val FAB_ADD_BREATHLESSNESS = "add_mmrc"
const val FAB_ADD_BREATHLESSNESS_COVID19 = "add_breathlessness"

/**
 * Keys for single measurement types entered as data, each beginning with add_data_.
 */
const val ADD_DATA_DRY_WEIGHT = "add_data_dry_weight"
const val ADD_DATA_WEIGHT = "add_data_weight"
const val ADD_DATA_HEART_RATE = "add_data_heart_rate"
const val ADD_DATA_BLOOD_PRESSURE = "add_data_blood_pressure"
const val ADD_DATA_BLOOD_GLUCOSE = "add_data_blood_glucose"
const val ADD_DATA_OXYGEN_RATE = "add_data_oxygen_rate"
const val ADD_DATA_TEMPERATURE = "add_data_temperature"
const val ADD_DATA_PEF = "add_data_pef"
/**
 * Spelled fev_1 here but fev1 in ADD_DATA_FEV1_FVC, so the two keys cannot be built from a shared
 * fragment.
 */
const val ADD_DATA_FEV1 = "add_data_fev_1"
const val ADD_DATA_FVC = "add_data_fvc"
const val ADD_DATA_FEV1_FVC = "add_data_fev1_fvc"
/**
 * The home-feed counterpart, HOME_FEED_FEV_25_75, spells fev where this value spells fef.
 */
const val ADD_DATA_FEF_25_75 = "add_data_fef_25_75"
const val ADD_DATA_CRP = "add_data_crp"
const val ADD_DATA_ESR = "add_data_esr"
const val ADD_DATA_HAEMOGLOBIN = "add_data_haemoglobin"
/**
 * Ends in white_blood_cells, while HOME_FEED_WHITE_CELLS ends in white_cells.
 */
const val ADD_DATA_WHITE_BLOOD_CELLS = "add_data_white_blood_cells"
const val ADD_DATA_CREATININE = "add_data_creatinine"
const val ADD_DATA_PHOSPHATE = "add_data_phosphate"
const val ADD_DATA_SPUTUM_VOLUME = "add_data_sputum_volume"
const val ADD_DATA_CNI = "add_data_cni"
const val ADD_DATA_PSA = "add_data_psa"
const val ADD_DATA_PULSE_OX = "add_data_pulse_ox"

/**
 * Eight unit-type keys, each value being its name in lower case.
 */
const val UNIT_TYPE_DISTANCE = "unit_type_distance"
const val UNIT_TYPE_HEIGHT = "unit_type_height"
const val UNIT_TYPE_WEIGHT = "unit_type_weight"
const val UNIT_TYPE_BLOOD_GLUCOSE = "unit_type_blood_glucose"
const val UNIT_TYPE_TEMPERATURE = "unit_type_temperature"
const val UNIT_TYPE_FLOW_RATE = "unit_type_flow_rate"
const val UNIT_TYPE_CREATININE = "unit_type_creatinine"
const val UNIT_TYPE_PHOSPHATE = "unit_type_phosphate"

/**
 * Home-feed item keys. Several share a suffix with an add-data key but not all of them; for
 * example, the add-data key uses oxygen_rate where this group uses oxygen_flow.
 */
const val HOME_FEED_PEF = "home_feed_pef"
const val HOME_FEED_FEV_1 = "home_feed_fev_1"
const val HOME_FEED_FVC = "home_feed_fvc"
/**
 * Spelled fev_1_fvc, unlike add_data_fev1_fvc.
 */
const val HOME_FEED_FEV_1_FVC = "home_feed_fev_1_fvc"
const val HOME_FEED_PERCENT_PREDICTED_FVC = "home_feed_percent_predicted_fvc"
const val HOME_FEED_PERCENT_PREDICTED_FEV1 = "home_feed_percent_predicted_fev1"
const val HOME_FEED_FEV_25_75 = "home_feed_fev_25_75"
const val HOME_FEED_CRP = "home_feed_crp"
const val HOME_FEED_WHITE_CELLS = "home_feed_white_cells"
const val HOME_FEED_HAEMOGLOBIN = "home_feed_haemoglobin"
const val HOME_FEED_ESR = "home_feed_esr"
const val HOME_FEED_CREATININE = "home_feed_creatinine"
const val HOME_FEED_PHOSPHATE = "home_feed_phosphate"
const val HOME_FEED_DIARRHOEA = "home_feed_diarrhoea"
const val HOME_FEED_PSA = "home_feed_psa"
const val HOME_FEED_LOCATION_PERMISSION = "home_feed_location_permission"
const val HOME_FEED_AIR_QUALITY = "home_feed_air_quality"
const val HOME_FEED_COMPLIANCE = "home_feed_compliance"
const val HOME_FEED_MEDICATION = "home_feed_medication"
const val HOME_FEED_APPOINTMENTS = "home_feed_appointments"
const val HOME_FEED_DYSPNEA = "home_feed_dyspnea"
const val HOME_FEED_HEART_RATE = "home_feed_heart_rate"
const val HOME_FEED_BLOOD_PRESSURE = "home_feed_blood_pressure"
const val HOME_FEED_BLOOD_GLUCOSE = "home_feed_blood_glucose"
const val HOME_FEED_OXYGEN_FLOW = "home_feed_oxygen_flow"
const val HOME_FEED_TEMPERATURE = "home_feed_temperature"
const val HOME_FEED_BREATHLESSNESS = "home_feed_breathlessness"
const val HOME_FEED_FITNESS_SUMMARY = "home_feed_fitness_summary"
const val HOME_FEED_KIDNEY_FUNCTION = "home_feed_kidney_function"
const val HOME_FEED_WEIGHT = "home_feed_weight"
const val HOME_FEED_SYMPTOM_SCORES = "home_feed_symptom_scores"
const val HOME_FEED_SPUTUM_VOLUME = "home_feed_sputum_volume"
/**
 * Ends in cni_trough, while ADD_DATA_CNI ends in cni.
 */
const val HOME_FEED_CNI_TROUGH = "home_feed_cni_trough"
const val HOME_FEED_ARTICLES = "home_feed_articles"
const val HOME_FEED_MEASUREMENT_FLOW = "home_feed_measurement_flow"
const val HOME_FEED_PULSE_OX = "home_feed_pulse_ox"
const val HOME_FEED_HAEMODIALYSIS = "home_feed_haemodialysis"

/**
 * Profile field keys, most of whose values are the lower-cased name.
 */
const val MY_PROFILE_NAME = "my_profile_name"
const val MY_PROFILE_EMAIL = "my_profile_email"
const val MY_PROFILE_COUNTRY = "my_profile_country"
const val MY_PROFILE_ETHNICITY = "my_profile_ethnicity"
const val MY_PROFILE_GENDER = "my_profile_gender"
const val MY_PROFILE_DATE_OF_BIRTH = "my_profile_date_of_birth"
const val MY_PROFILE_HEIGHT = "my_profile_height"
const val MY_PROFILE_DATE_OF_DIAGNOSIS = "my_profile_date_of_diagnosis"
const val MY_PROFILE_DATE_OF_FIRST_SYMPTOMS = "my_profile_date_of_first_symptoms"
const val MY_PROFILE_STATE_OF_DIAGNOSIS = "my_profile_state_of_diagnosis"
const val MY_PROFILE_TELEPHONE_NUMBER = "my_profile_telephone_number"
/**
 * The value is my_profile_telephone_number_status, which contains no "caregiver", and it differs
 * from MY_PROFILE_TELEPHONE_NUMBER only by the _status suffix.
 */
const val MY_PROFILE_CAREGIVER_TELEPHONE_NUMBER = "my_profile_telephone_number_status"

const val MY_PROFILE_VAPE_STATUS = "my_profile_vape_status"
const val MY_PROFILE_SMOKING_STATUS = "my_profile_smoking_status"

const val MY_PROFILE_CONDITION_SUB_TYPE = "my_profile_condition_sub_type"

const val MY_PROFILE_TRANSPLANT_NUMBER = "my_profile_transplant_number"
const val MY_PROFILE_TRANSPLANT_DATE = "my_profile_transplant_date"
const val MY_PROFILE_TRANSPLANT_DONOR_TYPE = "my_profile_transplant_donor_type"

const val MY_PROFILE_TREATMENT_TYPE = "my_profile_treatment_type"
const val MY_PROFILE_TREATMENT_START_DATE = "my_profile_treatment_start_date"
/**
 * Differs from ADD_DATA_DRY_WEIGHT only by its prefix, so the profile dry weight and the
 * data-entry dry weight remain separate keys.
 */
const val MY_PROFILE_DRY_WEIGHT = "my_profile_dry_weight"
const val MY_PROFILE_DIALYSIS_START_DATE = "my_profile_dialysis_start_date"
const val MY_PROFILE_DIALYSIS_TIME = "my_profile_dialysis_time"
const val MY_PROFILE_DIALYSIS_DAYS = "my_profile_dialysis_days"
