// Stand-in for com.google.android.libraries.places.api.model.LocationBias of the Google Places SDK:
// an area that autocomplete answers are ordered toward (nearest first) without being limited to.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public interface LocationBias {
    /** The point the answers are ordered by distance from. */
    LatLng getCenter();
}
