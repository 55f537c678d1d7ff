/*
 * Receives a list of maps, each keying FilterHeader values by a string, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.FilterHeader;

import java.util.ArrayList;
import java.util.Map;

public interface FastFilterCallback {

    void onSuccess(ArrayList<Map<String, FilterHeader>> filters);

    void onFailure(ApiError apiError);

}
