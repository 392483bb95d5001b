// Stand-in for the old Google Places API (com.google.android.gms.location.places): not served by any registry here.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
