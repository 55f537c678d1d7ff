/*
 * Receives a moment split into six ints, year through second, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;

public interface CashbackAmountCallback {

    void onSuccess(int year, int month, int day, int hour, int minute, int second);

    void onFailure(ApiError apiError);

}
