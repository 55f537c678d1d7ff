/*
 * Receives a list of CashbackSpecial entries on success, or an ApiError describing the failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackSpecial;

import java.util.ArrayList;

public interface CashbackSpecialCallback {

    void onSuccess(ArrayList<CashbackSpecial> cashbackSpecials);

    void onFailure(ApiError apiError);

}
