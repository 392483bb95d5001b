/*
 * Numeric dose choice whose label is computed once, at construction, from the amount and the drug.
 */
package com.dorlezo.transplantbuddy.api.models.choices;

import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.utils.Utils;

public class DrugAmount extends Choice<Float> {

    public DrugAmount(float value, Drug drug) {
        super(value, Utils.formatAmount(value, drug));
    }
}
