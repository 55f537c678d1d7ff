/*
 * Receives two Listing lists together, listings and selectedListings, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Listing;

import java.util.ArrayList;

public interface ListingCallback {

    void onSuccess(ArrayList<Listing> listings, ArrayList<Listing> selectedListings);

    void onFailure(ApiError apiError);

}
