/*
 * Builds a profile form from a list of property keys and tracks the field components it creates in
 * four lists, grouped by the model each one edits: Patient, Condition, SurgicalProcedure or
 * Haemodialysis. createComponents has to run first. It empties the lists, builds one component for
 * each recognised key, stores the component in its group and attaches the component's view to one
 * of two root containers. Every other method passes a single call on to each component in one
 * group or in all groups. These calls restore from or write to a Bundle, copy values out of a
 * model, write values into a model, collect TextViews into a map, or ask whether the fields differ
 * from a given model. The components hold all field state, and the manager holds only the lists.
 */
package com.dorlezo.transplantbuddy.my_profile

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.Response
import com.dorlezo.transplantbuddy.api.models.Condition
import com.dorlezo.transplantbuddy.api.models.Haemodialysis
import com.dorlezo.transplantbuddy.api.models.Patient
import com.dorlezo.transplantbuddy.api.models.SurgicalProcedure
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileCaregiverTelephoneNumber
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileCountryComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDateOfBirthComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDateOfDiagnosisComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDiagnosisConfirmationComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDialysisDaysComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDialysisDryWeightComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDialysisStartDateComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileDialysisTimeComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileEmailComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileEthnicityComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileFirstSymptomsDateComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileGenderComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileHeightComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileNameComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileSmokingComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileSubConditionComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTelephoneComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTransplantDateComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTransplantDonorTypeComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTransplantNumberComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTreatmentStartDateComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileTreatmentTypeComponent
import com.dorlezo.transplantbuddy.my_profile.components.MyProfileVapingComponent
import com.dorlezo.transplantbuddy.volley.VolleySingleton

/**
 * Holds no view or model state of its own. Its methods act only on components that the latest
 * createComponents call put into the lists, so calling them before that call does nothing.
 */
class MyProfileComponentManager {
    /**
     * Each list keeps the components in the order their keys appeared in the config. The
     * LinearLayout type argument matches every component built in createComponents.
     */
    private val patientComponents: MutableList<MyProfileComponent<Patient, LinearLayout>> = mutableListOf()
    private val conditionComponents: MutableList<MyProfileComponent<Condition, LinearLayout>> = mutableListOf()
    private val surgicalProcedureComponents: MutableList<MyProfileComponent<SurgicalProcedure, LinearLayout>> = mutableListOf()
    private val haemodialysisComponents: MutableList<MyProfileComponent<Haemodialysis, LinearLayout>> = mutableListOf()

    /**
     * Restores all four groups in a fixed order: patient, condition, surgical procedure, then
     * haemodialysis. Each component reads its own values from the bundle. Empty groups are skipped
     * with no effect.
     */
    fun populateComponentsFromBundle(bundle: Bundle) {
        for (component in patientComponents) {
            component.populateFromBundle(bundle)
        }
        for (component in conditionComponents) {
            component.populateFromBundle(bundle)
        }
        for (component in surgicalProcedureComponents) {
            component.populateFromBundle(bundle)
        }
        for (component in haemodialysisComponents) {
            component.populateFromBundle(bundle)
        }
    }

    /**
     * Writes the current field state of every component into the given bundle, in the same group
     * order that populateComponentsFromBundle reads it back. If two components wrote the same key,
     * the one visited later would overwrite the earlier value.
     */
    fun updateBundle(bundle: Bundle) {
        for (component in patientComponents) {
            component.updateBundle(bundle)
        }
        for (component in conditionComponents) {
            component.updateBundle(bundle)
        }
        for (component in surgicalProcedureComponents) {
            component.updateBundle(bundle)
        }
        for (component in haemodialysisComponents) {
            component.updateBundle(bundle)
        }
    }

    /**
     * Copies values from the patient into the patient components only. The other three groups are
     * left unchanged.
     */
    fun populatePatientComponentsFromModel(patient: Patient) {
        for (component in patientComponents) {
            component.populateFromModel(patient)
        }
    }

    /**
     * Writes each patient component's current value into the Patient instance passed in. The
     * caller's object is changed in place, and nothing new is returned.
     */
    fun updatePatient(patient: Patient) {
        for (component in patientComponents) {
            component.updateModel(patient)
        }
    }

    /**
     * Condition counterpart of populatePatientComponentsFromModel. It covers only the components
     * whose keys are listed under the condition section of createComponents.
     */
    fun populateConditionComponentsFromModel(condition: Condition) {
        for (component in conditionComponents) {
            component.populateFromModel(condition)
        }
    }

    /**
     * Writes condition field values into the given Condition in place, one component after another
     * in config order.
     */
    fun updateConditionComponentsModel(condition: Condition) {
        for (component in conditionComponents) {
            component.updateModel(condition)
        }
    }

    /**
     * Fills the transplant date, donor type and transplant number fields, if they were configured,
     * from the given SurgicalProcedure.
     */
    fun populateSurgicalProcedureComponentsFromModel(surgicalProcedure: SurgicalProcedure) {
        for (component in surgicalProcedureComponents) {
            component.populateFromModel(surgicalProcedure)
        }
    }

    /**
     * Writes the surgical-procedure field values back into the given instance in place.
     */
    fun updateSurgicalProcedureComponentsModel(surgicalProcedure: SurgicalProcedure) {
        for (component in surgicalProcedureComponents) {
            component.updateModel(surgicalProcedure)
        }
    }

    /**
     * Fills the dialysis days, time and dry weight fields, if they were configured, from the given
     * Haemodialysis.
     */
    fun populateHaemodialysisComponentsFromModel(haemodialysis: Haemodialysis) {
        for (component in haemodialysisComponents) {
            component.populateFromModel(haemodialysis)
        }
    }

    /**
     * Writes the haemodialysis field values back into the given instance in place.
     */
    fun updateHaemodialysisComponentsModel(haemodialysis: Haemodialysis) {
        for (component in haemodialysisComponents) {
            component.updateModel(haemodialysis)
        }
    }

    /**
     * Lets every component, across all groups and in the same fixed group order, add its TextViews
     * to the caller's map. The keys come from each component.
     */
    fun addViewsToFieldMap(map: MutableMap<String, TextView>) {
        for (component in patientComponents) {
            component.addViewsToFieldMap(map)
        }
        for (component in conditionComponents) {
            component.addViewsToFieldMap(map)
        }
        for (component in surgicalProcedureComponents) {
            component.addViewsToFieldMap(map)
        }
        for (component in haemodialysisComponents) {
            component.addViewsToFieldMap(map)
        }
    }

    /**
     *
     * @param patient that should be checked for changes
     * @param condition that should be checked for changes
     * @param surgicalProcedure that should be checked for changes
     * @param haemodialysis that should be checked for changes
     * @return Whether any changes are present in any of the given model-objects
     */
    fun hasChanges(
            patient: Patient? = null,
            condition: Condition? = null,
            surgicalProcedure: SurgicalProcedure? = null,
            haemodialysis: Haemodialysis? = null
                ) : Boolean {
        // Checks the groups in order and stops at the first one that reports a change, so later
        // groups are not queried once one returns true. A null argument skips its group. For
        // example, with patient = null and a changed condition, the result is true without
        // checking the surgical or haemodialysis fields. With every argument null, the result is
        // false.
        if (patient != null && hasPatientChanges(patient))
            return true
        if (condition != null && hasConditionChanges(condition))
            return true
        if (surgicalProcedure != null && hasSurgicalProcedureChanges(surgicalProcedure))
            return true

        return haemodialysis != null && hasHaemodialysisChanges(haemodialysis)
    }

    /**
     * Uses any, which stops at the first component reporting a change. A non-null patient with no
     * patient components configured still returns false, because any over an empty list is false.
     */
    fun hasPatientChanges(patient: Patient?) : Boolean {
        if (patient != null) {
            return patientComponents.any { component -> component.hasChanged(patient) }
        }
        return false
    }

    /**
     * Same rule as hasPatientChanges, but for the condition group: false for null or for an empty
     * group.
     */
    fun hasConditionChanges(condition: Condition?) : Boolean {
        if (condition != null) {
            return conditionComponents.any { component -> component.hasChanged(condition) }
        }
        return false
    }

    /**
     * Expression form of the same check. The safe call with ?: false turns a null argument into
     * false instead of null.
     */
    fun hasSurgicalProcedureChanges(surgicalProcedure: SurgicalProcedure?) =
        surgicalProcedure?.let { it -> surgicalProcedureComponents.any { component -> component.hasChanged(it) } } ?: false

    /**
     * Haemodialysis version of the check. hasChanges uses it as its final result.
     */
    fun hasHaemodialysisChanges(haemodialysis: Haemodialysis?) =
        haemodialysis?.let { it -> haemodialysisComponents.any { component -> component.hasChanged(it) } } ?: false

    /**
     * Rebuilds the form from config. Each known key adds one component to its model group and
     * attaches its view to aboutMeRoot or aboutMyConditionRoot. The group depends on which model
     * the field edits, not on which container shows it.
     */
    fun createComponents(
            config: Iterable<String>,
            activity: MyProfileActivity,
            aboutMeRoot: ViewGroup,
            aboutMyConditionRoot: ViewGroup
                        ) {
        // Empties all four lists so that a second call does not keep components from a previous
        // config. Only the lists are cleared here; views already attached to the roots are not
        // touched.
        resetComponents()
        // The request queue and the profile token are fetched once and shared by every component
        // that needs network access: height, country, condition sub type, treatment type and dry
        // weight.
        val queue = VolleySingleton.getInstance(activity.applicationContext)
        val accountManager = activity.transplantApplication.accountManager
        val profileToken = accountManager.profileToken

        // Config order decides both the on-screen order and the list order. A key listed twice
        // creates two independent components.
        for (property in config) {

            // Keys not matched by any branch fall through to the empty else branch, so they add
            // nothing and raise no error.
            when (property) {
                // PATIENT
                "my_profile_name" -> {
                    val nameComponent = MyProfileNameComponent(activity, aboutMeRoot)
                    patientComponents.add(nameComponent)
                    aboutMeRoot.addView(nameComponent.getView())
                }
                "my_profile_gender" -> {
                    val genderComponent = MyProfileGenderComponent(activity, aboutMeRoot)
                    patientComponents.add(genderComponent)
                    aboutMeRoot.addView(genderComponent.getView())
                }
                "my_profile_email" -> {
                    val emailComponent = MyProfileEmailComponent(activity, aboutMeRoot)
                    patientComponents.add(emailComponent)
                    aboutMeRoot.addView(emailComponent.getView())
                }
                "my_profile_telephone_number" -> {
                    val telephoneNumberComponent = MyProfileTelephoneComponent(activity, aboutMeRoot)
                    patientComponents.add(telephoneNumberComponent)
                    aboutMeRoot.addView(telephoneNumberComponent.getView())
                }
                "my_profile_height" -> {
                    // Height is one of the two components that get the profile token. The activity
                    // is also cast to Response.ErrorListener, and that cast throws
                    // ClassCastException if the activity does not implement the interface.
                    val heightComponent = MyProfileHeightComponent(
                            activity,
                            aboutMeRoot,
                            profileToken,
                            queue,
                            activity as Response.ErrorListener
                                     )
                    patientComponents.add(heightComponent)
                    aboutMeRoot.addView(heightComponent.getView())
                }
                "my_profile_telephone_number_status" -> {
                    // The key my_profile_telephone_number_status builds the caregiver telephone
                    // component, so key and class names differ here.
                    val caregiverTelephoneNumberComponent = MyProfileCaregiverTelephoneNumber(
                            activity,
                            aboutMeRoot
                                                                                             )
                    patientComponents.add(caregiverTelephoneNumberComponent)
                    aboutMeRoot.addView(caregiverTelephoneNumberComponent.getView())
                }
                "my_profile_date_of_birth" -> {
                    val dateOfBirthComponent = MyProfileDateOfBirthComponent(activity, aboutMeRoot)
                    patientComponents.add(dateOfBirthComponent)
                    aboutMeRoot.addView(dateOfBirthComponent.getView())
                }
                "my_profile_vape_status" -> {
                    val vapingComponent = MyProfileVapingComponent(activity, aboutMeRoot)
                    patientComponents.add(vapingComponent)
                    aboutMeRoot.addView(vapingComponent.getView())
                }
                "my_profile_ethnicity" -> {
                    val ethnicityComponent = MyProfileEthnicityComponent(activity, aboutMeRoot)
                    patientComponents.add(ethnicityComponent)
                    aboutMeRoot.addView(ethnicityComponent.getView())
                }
                "my_profile_country" -> {
                    // Country gets the shared queue and the error listener but no profile token.
                    val countryComponent = MyProfileCountryComponent(
                            activity,
                            aboutMeRoot,
                            queue,
                            activity as Response.ErrorListener
                                    )
                    patientComponents.add(countryComponent)
                    aboutMeRoot.addView(countryComponent.getView())
                }
                "my_profile_smoking_status" -> {
                    val smokingComponent = MyProfileSmokingComponent(activity, aboutMeRoot)
                    patientComponents.add(smokingComponent)
                    aboutMeRoot.addView(smokingComponent.getView())
                }

                // CONDITION
                "my_profile_date_of_diagnosis" -> {
                    // Condition keys start here. Their views are added to aboutMyConditionRoot,
                    // even though most of these components are constructed with aboutMeRoot.
                    val dateOfDiagnosisComponent = MyProfileDateOfDiagnosisComponent(activity, aboutMeRoot)
                    conditionComponents.add(dateOfDiagnosisComponent)
                    aboutMyConditionRoot.addView(dateOfDiagnosisComponent.getView())
                }
                "my_profile_date_of_first_symptoms" -> {
                    // Only this condition component is constructed with aboutMyConditionRoot
                    // instead of aboutMeRoot.
                    val firstSymptomsComponent = MyProfileFirstSymptomsDateComponent(activity, aboutMyConditionRoot)
                    conditionComponents.add(firstSymptomsComponent)
                    aboutMyConditionRoot.addView(firstSymptomsComponent.getView())
                }
                "my_profile_state_of_diagnosis" -> {
                    val diagnosisConfirmationComponent = MyProfileDiagnosisConfirmationComponent(activity, aboutMeRoot)
                    conditionComponents.add(diagnosisConfirmationComponent)
                    aboutMyConditionRoot.addView(diagnosisConfirmationComponent.getView())
                }
                "my_profile_dialysis_start_date" -> {
                    // The dialysis start date is grouped with Condition, not Haemodialysis, so it
                    // is read and written through the Condition model methods.
                    val dialysisDateComponent = MyProfileDialysisStartDateComponent(activity, aboutMeRoot)
                    conditionComponents.add(dialysisDateComponent)
                    aboutMyConditionRoot.addView(dialysisDateComponent.getView())

                }
                "my_profile_condition_sub_type" -> {
                    // The sub type component receives the queue and the error listener, like
                    // treatment type below, but no profile token.
                    val subTypeComponent = MyProfileSubConditionComponent(activity, aboutMeRoot, queue, activity as Response.ErrorListener)
                    conditionComponents.add(subTypeComponent)
                    aboutMyConditionRoot.addView(subTypeComponent.getView())

                }
                "my_profile_treatment_start_date" -> {
                    val treatmentStartDateComponent = MyProfileTreatmentStartDateComponent(activity, aboutMeRoot)
                    conditionComponents.add(treatmentStartDateComponent)
                    aboutMyConditionRoot.addView(treatmentStartDateComponent.getView())

                }
                "my_profile_treatment_type" -> {
                    val treatmentTypeComponent = MyProfileTreatmentTypeComponent(activity, aboutMeRoot, queue, activity as Response.ErrorListener)
                    conditionComponents.add(treatmentTypeComponent)
                    aboutMyConditionRoot.addView(treatmentTypeComponent.getView())

                }

                // SURGICAL PROCEDURE
                "my_profile_transplant_date" -> {
                    // Surgical procedure keys start here. These components go into their own list,
                    // and their views go to aboutMyConditionRoot.
                    val transplantDateComponent = MyProfileTransplantDateComponent(activity, aboutMeRoot)
                    surgicalProcedureComponents.add(transplantDateComponent)
                    aboutMyConditionRoot.addView(transplantDateComponent.getView())
                }
                "my_profile_transplant_donor_type" -> {
                    val donorTypeComponent = MyProfileTransplantDonorTypeComponent(activity, aboutMeRoot)
                    surgicalProcedureComponents.add(donorTypeComponent)
                    aboutMyConditionRoot.addView(donorTypeComponent.getView())
                }
                "my_profile_transplant_number" -> {
                    val transplantNumberComponent = MyProfileTransplantNumberComponent(activity, aboutMeRoot)
                    surgicalProcedureComponents.add(transplantNumberComponent)
                    aboutMyConditionRoot.addView(transplantNumberComponent.getView())
                }

                // HAEMODIALYSIS
                "my_profile_dialysis_days" -> {
                    // Haemodialysis keys start here. hasHaemodialysisComponents reports whether
                    // any of them were created.
                    val dialysisDaysComponent = MyProfileDialysisDaysComponent(activity, aboutMeRoot)
                    haemodialysisComponents.add(dialysisDaysComponent)
                    aboutMyConditionRoot.addView(dialysisDaysComponent.getView())
                }
                "my_profile_dialysis_time" -> {
                    val dialysisTimeComponent = MyProfileDialysisTimeComponent(activity, aboutMeRoot)
                    haemodialysisComponents.add(dialysisTimeComponent)
                    aboutMyConditionRoot.addView(dialysisTimeComponent.getView())

                }
                "my_profile_dry_weight" -> {
                    // Dry weight is the second component that receives the profile token, together
                    // with the queue and the activity cast to Response.ErrorListener.
                    val dryWeightComponent = MyProfileDialysisDryWeightComponent(
                            activity,
                            aboutMeRoot,
                            profileToken,
                            queue,
                            activity as Response.ErrorListener
                                                )
                    haemodialysisComponents.add(dryWeightComponent)
                    aboutMyConditionRoot.addView(dryWeightComponent.getView())
                }

                else -> {
                }
            }
        }
    }

    /**
     * True once createComponents has added at least one patient component. It returns to false
     * after resetComponents runs.
     */
    fun hasPatientComponents() = patientComponents.size > 0

    /**
     * Same check for the haemodialysis group: false when none of the dialysis days, time or dry
     * weight keys were in config.
     */
    fun hasHaemodialysisComponents() = haemodialysisComponents.size > 0
    /**
     * Clears only the four lists. createComponents calls it first so that every later fan-out call
     * reaches only the components from the newest config.
     */
    private fun resetComponents() {
        patientComponents.clear()
        conditionComponents.clear()
        surgicalProcedureComponents.clear()
        haemodialysisComponents.clear()
    }
}
