/*
 * Looks up drug names for an autocomplete field. Filter runs performFiltering off the main thread,
 * so the method can block on a Volley request. It sends that request once the text has at least
 * MIN_CHARACTERS characters, then appends an entry for the typed text itself. Every server drug
 * and every typed text is recorded in stringDrugMap, so getDrugByName can turn a chosen dropdown
 * string back into its Drug. Subclasses supply publishResults to consume the array.
 */
package com.dorlezo.transplantbuddy.medication.edit;

import android.net.Uri;
import android.widget.Filter;

import androidx.collection.ArrayMap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.dorlezo.transplantbuddy.api.models.Drug;
import com.dorlezo.transplantbuddy.user.AccountManager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public abstract class DrugAutocompleteFilter extends Filter {

    /**
     * Keys are drug.toString() for server hits and the name for typed entries. The map is never
     * cleared, so it grows across searches and a later entry with the same key replaces the
     * earlier one.
     */
    private final Map<String, Drug> stringDrugMap;
    private final Object tag;
    private final RequestQueue requestQueue;
    private final AccountManager accountManager;

    /**
     * With fewer characters no request is sent, and only the typed-text entry is returned.
     */
    public static final int MIN_CHARACTERS = 2;

    public DrugAutocompleteFilter(RequestQueue requestQueue, Object tag, AccountManager accountManager) {
        super();
        stringDrugMap = new ArrayMap<>();
        this.tag = tag;
        this.accountManager = accountManager;
        this.requestQueue = requestQueue;
    }

    @Override
    protected FilterResults performFiltering(CharSequence chars) {
        FilterResults result = new FilterResults();
        Drug[] drugs = new Drug[0];

        if (chars != null && chars.length() >= MIN_CHARACTERS) {
            // The typed text is percent-encoded as UTF-8 before it goes into the URL.
            String search = Uri.encode(chars.toString());

            RequestFuture<Drug[]> requestFuture = RequestFuture.newFuture();
            DrugNameAutocompleteRequest request = new DrugNameAutocompleteRequest(search, requestFuture, requestFuture);
            request.setAuthorizationToken(accountManager.getProfileToken());
            // The tag lets the queue cancel these requests as a group.
            request.setTag(tag);
            requestQueue.add(request);
            try {
                // Blocks until Volley delivers a response or an error. On failure no server hits
                // are offered.
                drugs = requestFuture.get();
                // Filter's default convertResultToString uses toString(), so these keys match the
                // text placed in the field when a suggestion is picked.
                for (Drug drug : drugs)  {
                    stringDrugMap.put(drug.toString(), drug);
                }
            } catch (InterruptedException | ExecutionException exception) {
                exception.printStackTrace();
            }
        }

        // Example: "ab" with 3 server hits gives 4 entries, with "ab" last. "a" gives just the one
        // typed entry. Null or empty text leaves values null and count 0, which publishResults
        // treats as no results.
        if (chars != null && !chars.toString().isEmpty()) {
            Drug currentSearch = new Drug();
            currentSearch.setName(chars.toString());
            stringDrugMap.put(currentSearch.getName(), currentSearch);
            drugs = Arrays.copyOf(drugs, drugs.length + 1);
            drugs[drugs.length - 1] = currentSearch;


            result.values = drugs;
            result.count = drugs.length;
        }

        return result;
    }

    /**
     * Returns null for text that no filtering pass has seen.
     */
    public Drug getDrugByName(String name) {
        return stringDrugMap.get(name);
    }


}
