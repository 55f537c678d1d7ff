// Stand-in for com.google.android.libraries.places.api.model.PlaceLikelihood of the Google Places
// SDK: one place the device may be at, in a current-place answer ordered nearest first.
package com.google.android.libraries.places.api.model;

public final class PlaceLikelihood {
    private final Place place;

    public PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
