/*
 * Receives one BannerSearch on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;

public interface SingleBannerCallback {

    void onSuccess(BannerSearch banner);

    void onFailure(ApiError apiError);

}
