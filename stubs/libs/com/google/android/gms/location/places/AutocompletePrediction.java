// Stand-in for the old Google Places API (com.google.android.gms.location.places): not served by any registry here.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    /** The place's full description; a non-null style marks the parts that match the query. */
    CharSequence getFullText(CharacterStyle matchStyle);

    /** The id that GeoDataApi.getPlaceById takes. */
    String getPlaceId();

    /** A copy that stays readable after its buffer is released. */
    AutocompletePrediction freeze();
}
