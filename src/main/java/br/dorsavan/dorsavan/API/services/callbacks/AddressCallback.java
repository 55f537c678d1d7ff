/*
 * Receives address results, either a single Address or a list of them, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;

import java.util.ArrayList;

public interface AddressCallback {

    void onSuccess(Address address);

    void onSuccess(ArrayList<Address> results);

    void onFailure(ApiError apiError);

}
