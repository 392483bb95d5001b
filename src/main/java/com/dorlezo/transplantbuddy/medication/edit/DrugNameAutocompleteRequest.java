/*
 * Volley request for drug-name suggestions, parsed by ModelRequest into a Drug array and run at
 * low priority so that other queued requests go first.
 */
package com.dorlezo.transplantbuddy.medication.edit;

import com.android.volley.Request;
import com.android.volley.Response;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.volley.ModelRequest;
import com.dorlezo.transplantbuddy.api.ApiConstants;

public class DrugNameAutocompleteRequest extends ModelRequest<Drug[]> {

    public DrugNameAutocompleteRequest(String name, Response.Listener<Drug[]> listener, Response.ErrorListener errorListener) {
        super(buildUrl(name), Drug[].class, listener, errorListener);
    }

    private static String buildUrl(String name) {
        // The name is inserted unchanged, so the caller must encode it. The filter passes
        // Uri.encode output, for example "ab c" becomes "ab%20c".
        return String.format("%s?autocomplete=%s", ApiConstants.DRUG_API, name);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }


}
