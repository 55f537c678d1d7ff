/*
 * Carries an error code, a short message and longer details for API failures. An error can be
 * built from a server error object, from plain text, or through factory methods for the generic
 * and offline cases. Plain-text errors get code -1 and reuse the message as details.
 */
package br.dorsavan.dorsavan.API;

import android.content.Context;

import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError {

    public static final int UNAUTHORIZED = 403;
    public static final int NO_INTERNET_CONNECTION = 400;

    private String message;
    private String details;
    private int errorCode;

    /**
     * Requires an int code in the error object, or a JSONException propagates to the caller. Code
     * 403 also logs the user out as a side effect of construction, and a missing message or
     * details falls back to the generic text.
     */
    public ApiError(Context context, JSONObject error, String url) throws JSONException {
        this.errorCode = error.getInt("code");
        if (this.errorCode == UNAUTHORIZED) {
            PreferenceData.logout();
        }

        if (error.has("message")) {
            this.message  = error.getString("message");
        } else {
            this.message  = "Ops... Ocorreu um erro, por favor tente novamente.";
        }

        if (error.has("details")) {
            this.details  = error.getString("details");
        } else {
            this.details  = "Ops... Ocorreu um erro, por favor tente novamente.";
        }

    }

    public ApiError(String errorMessage) {
        this.message = errorMessage;
        this.errorCode = -1;
        this.details = errorMessage;
    }

    public ApiError(int code, String message) {
        this.errorCode = code;
        this.message = message;
        this.details = message;
    }

    public ApiError(int code, String message, String details) {
        this.errorCode = code;
        this.message = message;
        this.details = details;
    }

    public static String genericMessage() {
        return "Ops... Ocorreu um erro, por favor tente novamente.";
    }

    /**
     * Code -1 comes from the string constructor; only the details differ from a plain message
     * error.
     */
    public static ApiError genericError() {
        ApiError apiError = new ApiError(genericMessage());
        apiError.details = "Generic Error";
        return apiError;
    }

    /**
     * Code 400 here marks a missing connection, not a status from a server reply.
     */
    public static ApiError noInternetError() {
        String genericMessage = "Verifique sua conexão com a internet e tente novamente.";
        ApiError apiError = new ApiError(genericMessage);

        apiError.details = "Network unreachable";
        apiError.errorCode = NO_INTERNET_CONNECTION;

        return apiError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
