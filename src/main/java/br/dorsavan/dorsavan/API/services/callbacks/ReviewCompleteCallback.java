/*
 * Receives a list of ReviewComplete entries on success, or an ApiError describing the failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ReviewComplete;

import java.util.ArrayList;

public interface ReviewCompleteCallback {

    void onSuccess(ArrayList<ReviewComplete> reviews);

    void onFailure(ApiError apiError);

}
