/*
 * Reads and posts chat messages for one order, identified by its UUID string. getMessages sends a
 * GET with the UUID in the path. sendMessage sends a POST with the UUID and text in the params,
 * and its reply is parsed the same way as a message list. Both parse a JSON array into ChatMessage
 * objects and pass it to the same ChatMessagesCallback type.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiConnector.ConnectionMethod;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.ChatMessage;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ChatMessagesCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatServices {
    public static void getMessages(Context context, String uuidOrder, final ChatMessagesCallback callback) {
        // No params are sent. The UUID is concatenated into the path as given, so it must already
        // be usable as a path segment.
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "chat/messagesForOrder/"+uuidOrder, null, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<ChatMessage> chatMessages = new ArrayList<>();

                // Messages keep server order. The first element that fails to parse ends the call
                // with a generic error and drops the rest.
                for(int i = 0; i < response.length(); i++) {
                    try {
                        ChatMessage message = new ChatMessage(response.getJSONObject(i));
                        chatMessages.add(message);
                    } catch (JSONException e) {
                        callback.onFailure(ApiError.genericError());
                        return;
                    }
                }

                callback.onSuccess(chatMessages);
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The UUID goes in the body under "uuid", not in the path as in getMessages.
     */
    public static void sendMessage(Context context, String uuidOrder, String message, final ChatMessagesCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", uuidOrder);
            params.put("message", message);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ConnectionMethod.POST, "chat/sendMessageForOrder", params, true, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            // The reply to a send is a message array, so the callback gets a message list here
            // just as it does from getMessages.
            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<ChatMessage> chatMessages = new ArrayList<>();

                for(int i = 0; i < response.length(); i++) {
                    try {
                        ChatMessage message = new ChatMessage(response.getJSONObject(i));
                        chatMessages.add(message);
                    } catch (JSONException e) {
                        callback.onFailure(ApiError.genericError());
                        return;
                    }
                }

                callback.onSuccess(chatMessages);
            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });
    }
}
