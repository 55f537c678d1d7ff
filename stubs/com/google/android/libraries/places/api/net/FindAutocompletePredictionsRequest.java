// Stand-in for com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest of the
// Google Places SDK: the typed text, with an optional type filter and location bias.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final TypeFilter typeFilter;
    private final LocationBias locationBias;

    private FindAutocompletePredictionsRequest(Builder builder) {
        query = builder.query;
        typeFilter = builder.typeFilter;
        locationBias = builder.locationBias;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    public LocationBias getLocationBias() {
        return locationBias;
    }

    /**
     * Only query, type filter and location bias are kept; the SDK builder also takes countries, an
     * origin and a location restriction.
     */
    public static final class Builder {
        private String query;
        private TypeFilter typeFilter;
        private LocationBias locationBias;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /** The session only groups requests for billing; it does not change the answer. */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            // The token is dropped here, so the built request cannot return it, unlike the SDK
            // request, whose getSessionToken gives it back.
            return this;
        }

        public Builder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
