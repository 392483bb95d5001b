package com.dorlezo.transplantbuddy.utils;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorlezo.transplantbuddy.R;

/**
 * Checks a form before it is sent.
 */
public class Validator {

    /**
     * Every filled-in number field in the group, nested ones included, must hold a plain number
     * (the text the add-data components read with toFloat). Each one that does not gets an error.
     */
    public static boolean validateGroup(ViewGroup group) {
        boolean valid = true;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                valid &= validateGroup((ViewGroup) child);
            } else if (child instanceof EditText && child.getVisibility() == View.VISIBLE) {
                EditText field = (EditText) child;
                String text = field.getText().toString().trim();
                if ((field.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER && !text.isEmpty()) {
                    try {
                        Float.parseFloat(text);
                    } catch (NumberFormatException e) {
                        field.setError(field.getContext().getString(R.string.invalid_number));
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }
}
