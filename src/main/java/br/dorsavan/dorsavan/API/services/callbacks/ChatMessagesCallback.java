/*
 * Receives a list of ChatMessage objects on success, or an ApiError on failure.
 */
package br.dorsavan.dorsavan.API.services.callbacks;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ChatMessage;

import java.util.ArrayList;

public interface ChatMessagesCallback {

    void onSuccess(ArrayList<ChatMessage> result);

    void onFailure(ApiError apiError);

}
