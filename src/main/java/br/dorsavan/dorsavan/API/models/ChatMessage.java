/*
 * Holds one chat message, either created on the device or read from JSON, and builds its caption
 * line.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    public String message;
    public Date createdAt;
    public boolean fromUser;

    /**
     * Stamps the message with the current time, for a message just written on the device.
     */
    public ChatMessage(String message, boolean fromUser) {
        this.message = message;
        this.fromUser = fromUser;
        createdAt = new Date();
    }

    public ChatMessage(JSONObject jsonMessage) throws JSONException {
        message = jsonMessage.getString("message");
        // Only the integer 1 marks a message sent by the user.
        fromUser = (jsonMessage.getInt("fromUser") == 1);
        createdAt = DateUtils.dateFromString(jsonMessage.getString("created_at"));
    }

    /**
     * Captions the user's own messages with "Você" and other messages with the given name,
     * followed by the date and hour from DateUtils.
     */
    public String info(String userName) {
        if (fromUser) {
            return String.format(
                    "Você - %s",
                    DateUtils.stringFromDateWithHour(createdAt));
        } else {
            return String.format(
                    "%s - %s",
                    userName,
                    DateUtils.stringFromDateWithHour(createdAt));
        }

    }
}
