/*
 * Receives a list of ReviewPendent entries on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewPendent;

import java.util.ArrayList;

public interface ReviewPendentCallback {

    void onSuccess(ArrayList<ReviewPendent> reviews);

    void onFailure(ApiError apiError);

}
