/*
 * Receives a flat list of FilterHeader objects on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.FilterHeader;

import java.util.ArrayList;

public interface FilterCallback {

    void onSuccess(ArrayList<FilterHeader> filters);

    void onFailure(ApiError apiError);

}
