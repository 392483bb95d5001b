// Stand-in for the old Google Places API (com.google.android.gms.location.places): not served by any registry here.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Place look-ups through a client built with Places.GEO_DATA_API. The results are ready at once:
 * await() and setResultCallback both give them.
 */
public interface GeoDataApi {

    /** The places among placeIds that an autocomplete query of this process has found. */
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

    /**
     * Places matching the typed text, inside bounds when given. It asks the platform geocoder and
     * so blocks: call it off the main thread (as a Filter does).
     */
    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
            LatLngBounds bounds);
}
