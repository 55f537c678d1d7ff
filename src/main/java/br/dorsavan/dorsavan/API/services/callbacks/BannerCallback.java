/*
 * Receives two BannerSearch lists in one success call, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.BannerSearch;

import java.util.ArrayList;

public interface BannerCallback {

    /**
     * bannersTop arrives alongside banners as a separate list in the same call.
     */
    void onSuccess(ArrayList<BannerSearch> banners, ArrayList<BannerSearch> bannersTop);

    void onFailure(ApiError apiError);

}
