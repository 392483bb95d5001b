/*
 * Turns typed text into place predictions for an AutoCompleteTextView. The Filter from getFilter
 * calls getAutocomplete on its worker thread, which waits on the Places query and copies the
 * predictions into a new list. publishResults then swaps that list into resultList on the UI
 * thread, and getCount, getItem and getView read only resultList. Nothing else writes resultList,
 * so the rows show the last non-empty result.
 */
package com.dorlezo.transplantbuddy.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Feeds an AutoCompleteTextView with place predictions for the typed text. The query runs on the
 * filter's worker thread through the client's Places GEO_DATA_API; null bounds ask for any place.
 * The callers pass no place-type filter, and the query takes none. Rows show the prediction's full
 * text with the matched parts in bold.
 */
public class PlacesAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    /**
     * One span is shared by all rows; getFullText marks the matched ranges of a prediction with
     * it, so no span is built per row.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    private final GoogleApiClient googleApiClient;
    private final LatLngBounds bounds;
    /**
     * Backs getCount and getItem in place of ArrayAdapter's own list, which stays empty; it starts
     * empty so the dropdown has no rows before the first query.
     */
    private ArrayList<AutocompletePrediction> resultList = new ArrayList<>();

    public PlacesAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                                     LatLngBounds bounds, Object filter) {
        super(context, resource);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        return resultList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The base class inflates or reuses the row from the layout resource; the row's text is
        // then replaced with the styled full text.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getFullText(STYLE_BOLD));
        return row;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint skips the query, so count stays 0 and publishResults only
                // invalidates.
                ArrayList<AutocompletePrediction> predictions = constraint == null ? null : getAutocomplete(constraint);
                if (predictions != null) {
                    results.values = predictions;
                    results.count = predictions.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Zero predictions or a failed query keep the previous resultList and only
                // invalidate it: after "Lon" gave 5 rows, a query that answers nothing leaves
                // those 5 in resultList.
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Passing null gives the full text without styling, which is the text the field
                // receives when a row is picked.
                return resultValue instanceof AutocompletePrediction
                        ? ((AutocompletePrediction) resultValue).getFullText(null) : super.convertResultToString(resultValue);
            }
        };
    }

    /**
     * Blocks until the predictions arrive; null while the client is not connected or when the
     * query fails. The predictions are copied out before the buffer is released.
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        if (!googleApiClient.isConnected()) {
            Timber.w("Places client not connected, no predictions for '%s'", constraint);
            return null;
        }
        // await blocks the filter's worker thread for at most 60 seconds, which is why the query
        // runs here and not on the UI thread.
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(googleApiClient, constraint.toString(), bounds)
                .await(60, TimeUnit.SECONDS);
        try {
            if (!buffer.getStatus().isSuccess()) {
                Timber.w("Place predictions failed: %s", buffer.getStatus());
                return null;
            }
            ArrayList<AutocompletePrediction> predictions = new ArrayList<>(buffer.getCount());
            for (int i = 0; i < buffer.getCount(); i++) {
                predictions.add(buffer.get(i).freeze());
            }
            return predictions;
        } finally {
            // The release sits in finally, so the buffer is freed on the failed-status path as
            // well as after the copy.
            buffer.release();
        }
    }
}
