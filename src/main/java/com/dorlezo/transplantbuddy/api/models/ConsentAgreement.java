/*
 * Request body that records whether the user agreed to one consent for one condition, holding only
 * numeric ids; Gson writes the condition field as condition_type.
 */
package com.dorlezo.transplantbuddy.api.models;

import com.google.gson.annotations.SerializedName;
import com.dorlezo.transplantbuddy.tasks.survey.models.Consent;

public class ConsentAgreement {
    private int consent;
    private boolean agreed;
    @SerializedName("condition_type")
    private int conditionType;

    public ConsentAgreement() {}

    public ConsentAgreement(int consent, boolean agreed, int conditionType) {
        this.consent = consent;
        this.agreed = agreed;
        this.conditionType = conditionType;
    }

    public ConsentAgreement(Consent consent, boolean agreed, ConditionType conditionType) {
        // Reduces both objects to their ids, so neither argument may be null.
        this(consent.getId(), agreed, conditionType.getId());
    }
}
