/*
 * Receives one InAppNotification on success, or an ApiError describing the failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.InAppNotification;

public interface InAppNotificationCallback {
    void onSuccess(InAppNotification notification);

    void onFailure(ApiError apiError);
}
