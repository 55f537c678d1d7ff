// Stand-in for com.google.android.libraries.places.api.net.PlacesClient of the Google Places SDK,
// whose real client only talks to Google's servers. Made by Places.createClient; answers through
// Tasks of play-services-tasks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {
    Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request);

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
