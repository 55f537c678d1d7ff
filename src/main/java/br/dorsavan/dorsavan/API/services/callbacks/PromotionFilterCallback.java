/*
 * Receives a single map of FilterHeader values keyed by string, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.FilterHeader;

import java.util.Map;

public interface PromotionFilterCallback {

    void onSuccess(Map<String, FilterHeader> filterHeaderMap);

    void onFailure(ApiError apiError);

}
