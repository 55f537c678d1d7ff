// Stand-in for com.google.android.libraries.places.api.model.TypeFilter of the Google Places SDK:
// the filter the app uses. GEOCODE keeps addresses and areas and leaves out businesses and other
// establishments.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    GEOCODE
}
