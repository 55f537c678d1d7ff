/*
 * Receives a list of CashbackStatement entries on success, or an ApiError describing the failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackStatement;

import java.util.ArrayList;

public interface CashbackStatementCallback {

    void onSuccess(ArrayList<CashbackStatement> results);

    void onFailure(ApiError apiError);

}
