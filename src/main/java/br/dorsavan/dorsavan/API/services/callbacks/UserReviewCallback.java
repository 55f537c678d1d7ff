/*
 * Receives a list of UserReview entries on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.UserReview;

import java.util.ArrayList;

public interface UserReviewCallback {

    void onSuccess(ArrayList<UserReview> reviews);

    void onFailure(ApiError apiError);

}
