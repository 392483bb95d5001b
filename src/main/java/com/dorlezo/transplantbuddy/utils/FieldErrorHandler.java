package com.dorlezo.transplantbuddy.utils;

import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps to handle PUT and POST requests errors - fill missing fields
 * on the UI showing message near fields that caused error.
 */
public class FieldErrorHandler implements Response.ErrorListener {

    public static final String NESTED_FIELD_SEPARATOR = ".";

    public interface OnFieldErrorHandledListener {
        void onFieldErrorsHandled();
    }

    private final Map<String,TextView> fieldMap;
    private final Response.ErrorListener fallbackErrorListener;
    private OnFieldErrorHandledListener onFieldErrorHandledListener = null;


    boolean viewFocused = false;

    public FieldErrorHandler(@NonNull final Map<String,TextView> fieldsMap,
                             @Nullable final Response.ErrorListener fallbackErrorListener,
                             @Nullable final OnFieldErrorHandledListener fieldErrorHandledListener) {
        if (fieldsMap == null) {
            throw new NullPointerException("Field map must not be null");
        }
        this.fieldMap = fieldsMap;
        this.fallbackErrorListener = fallbackErrorListener;
        onFieldErrorHandledListener = fieldErrorHandledListener;
    }

    /**
     * Handles errors for single field - supports nested defined field name separated
     * with NESTED_FIELD_SEPARATOR.
     * @param fieldName
     * @param field
     * @param errors
     * @return true if error found and field error set with given field name; otherwise false.
     * @throws JSONException
     */
    boolean handleFieldError(final String fieldName, final TextView field, JSONObject errors) throws JSONException {
        boolean fieldErrorFound = false;
        //for nested fields
        if (fieldName.contains(NESTED_FIELD_SEPARATOR)) {
            final int nestedIndex = fieldName.indexOf(NESTED_FIELD_SEPARATOR);
            final String nestedName = fieldName.substring(0, nestedIndex);
            if (errors.has(nestedName)) {
                JSONObject nestedErrors = errors.getJSONObject(nestedName);
                if (handleFieldError(fieldName.substring(nestedIndex + 1), field, nestedErrors)) {
                    if (nestedErrors.length() == 0) {
                        errors.remove(nestedName);
                    }
                    fieldErrorFound = true;
                }
            }
        } else if (errors.has(fieldName)) {
            final String message = errors.getJSONArray(fieldName).getString(0);
            field.setError(message);
            fieldErrorFound = true;
            if (!viewFocused) {
                if (field instanceof Button) {
                    field.setFocusableInTouchMode(true);
                }
                field.requestFocus();
                viewFocused = true;
            }
            errors.remove(fieldName);
        } else {
            field.setError(null);
        }
        return fieldErrorFound;
    }

    /**
     * Handles server response array of bytes and sets error message to all found fields.
     * Error message is first item in JSONArray under key with name of field.
     * Nested fields should be defined by name like <nested_field>.<field_name> or
     * <nested_field>.<other_nested_field>.<field_name>.
     * @param data
     * @return true if all errors were handled by fields.
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public boolean handleErrors(@NonNull final byte[] data) throws JSONException, UnsupportedEncodingException {
          return handleErrors(new String(data, "utf-8"));
    }

    public boolean handleErrors(@NonNull final String data) throws JSONException {
        boolean fieldsHandled;
        final JSONObject errors = new JSONObject(data);
        for (final String fieldName: fieldMap.keySet()) {
            final TextView field = fieldMap.get(fieldName);
            handleFieldError(fieldName, field, errors);
        }

        if (errors.length() == 0) {
            fieldsHandled = true;
        } else {
            fieldsHandled = false;
        }
        return fieldsHandled;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        boolean fieldsHandled = false;
        if (error.networkResponse != null) {
            try {
                fieldsHandled = handleErrors(error.networkResponse.data);
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        if (fieldsHandled) {
            if (onFieldErrorHandledListener != null) {
                onFieldErrorHandledListener.onFieldErrorsHandled();
            }
        } else if (fallbackErrorListener != null) {
            fallbackErrorListener.onErrorResponse(error);
        }
    }
}
