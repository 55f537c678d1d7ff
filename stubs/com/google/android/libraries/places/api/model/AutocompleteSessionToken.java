// Stand-in for com.google.android.libraries.places.api.model.AutocompleteSessionToken of the Google
// Places SDK: an opaque token that groups an autocomplete session's requests (for Google's
// billing, which the stand-in client has none of, so it only carries a random id).
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id;

    private AutocompleteSessionToken(String id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
