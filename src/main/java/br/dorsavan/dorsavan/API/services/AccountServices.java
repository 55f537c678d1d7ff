/*
 * Static wrappers for the account endpoints of the backend. Each method builds a JSON body from
 * its arguments, hands it to ApiConnector.connectWithMethod with an HTTP method, a path under
 * accounts and a boolean flag, and turns the reply into calls on the caller's callback. Login,
 * Facebook login, account creation, phone or name updates, unbinding and referral checks pass the
 * reply object to PreferenceData.loginUser before reporting success, so the stored user matches
 * the server's answer. Most bodies also carry the push token held in PreferenceData when one is
 * stored.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.JSONCallback;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods; results reach the caller through the callback objects
 * passed in.
 */
public class AccountServices {
    /**
     * Posts the phone number to accounts/sendVerificationCode with the flag false and reports the
     * message string of the reply object.
     */
    public static void sendVerificationCode(final Context context, String phone,
                                            final MessageCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("phone", phone);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/sendVerificationCode", params, false, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // getString throws when message is absent or not convertible, so such
                            // a reply reaches the caller as a failure carrying the JSON error text
                            // rather than a null message.
                            callback.onSuccess(result.getString("message"));
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    // Errors produced by the connector are forwarded unchanged, so the caller sees
                    // the same ApiError instance.
                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Follows the same flow as sendVerificationCode, but the body carries both phone and code and
     * the path is accounts/validadeCode.
     */
    public static void validadeCode(final Context context, String phone, String code,
                                            final MessageCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("phone", phone);
            params.put("code", code);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/validadeCode", params, false, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            callback.onSuccess(result.getString("message"));
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
    /**
     * Sends email, password and phone to accounts/login with the flag false; success is reported
     * only after PreferenceData.loginUser accepts the reply object, so a reply it cannot parse
     * reaches the caller as a failure.
     */
    public static void loginWithEmail(final Context context, String email, String password,
                                      String phone, final LoginCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("email", email);
            params.put("password", password);
            params.put("phone", phone);
            // The push token is optional: when none is stored the key is left out of the body
            // entirely rather than sent as null.
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);

        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/login", params, false, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // The user is stored before callback.onSuccess runs, so code started
                            // from the callback already sees the logged-in state.
                            PreferenceData.loginUser(result, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * The Facebook token takes the place of email and password; the reply is stored through
     * loginUser the same way as in loginWithEmail.
     */
    public static void loginWithFacebook(final Context context, String fbToken, String phone,
                                         final LoginCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("fbToken", fbToken);
            params.put("phone", phone);

            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);

        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/facebookLogin", params, false, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            PreferenceData.loginUser(result, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Asks accounts/reminder to start recovery for an email; the reply body is never read, so an
     * object reply and an array reply both count as success.
     */
    public static void requestPasswordRecovery(final Context context, String email,
                                               final SimpleCallback responseHandler) {
        JSONObject params = new JSONObject();

        try {
            params.put("email", email);
        } catch (JSONException e) {
            responseHandler.onFailure(new ApiError(e.getMessage()));
            // Returning here makes the failure the only callback, and no request is sent.
            return;
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/reminder", params, false, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        responseHandler.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray result) {
                        responseHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        responseHandler.onFailure(error);
                    }
                });
    }

    /**
     * Registers a new account with POST to accounts and logs the user in from the reply. The name
     * is nested inside a contact object, so name X yields contact {"full_name": X} next to email,
     * password and phone at the top level.
     */
    public static void createAccount(final Context context, String name, String email, String password,
                                     String phone, String affiliateId, final LoginCallback callback) {
        JSONObject params = new JSONObject();
        JSONObject contact = new JSONObject();

        try {
            params.put("email", email);
            params.put("password", password);
            contact.put("full_name", name);
            params.put("contact", contact);
            params.put("phone", phone);


            // The affiliate id is sent only when it is non-null and non-empty: null and "" both
            // leave the key out, while a string such as "42" is sent as given.
            if (affiliateId != null)
            {
                if (affiliateId.length() > 0) {
                    params.put("affiliateId", affiliateId);
                }
            }

            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        // The flag is false as in the login calls, and the reply is handled exactly as in
        // loginWithEmail.
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "accounts", params, false, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    PreferenceData.loginUser(result, context);
                    callback.onSuccess();
                } catch (JSONException e) {
                    callback.onFailure(new ApiError(e.getMessage()));
                }
            }

            @Override
            public void onSuccess(JSONArray result) {

            }

            @Override
            public void onFailure(ApiError error) {
                callback.onFailure(error);
            }
        });


    }

    /**
     * Changes the phone with PUT to accounts and the flag true; the reply is passed to loginUser
     * before success is reported, so the stored user follows the server.
     */
    public static void updatePhone(final Context context, String phone,
                                   final SimpleCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("phone", phone);
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        // The flag is true here and false in the login and account creation calls above.
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.PUT, "accounts", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            PreferenceData.loginUser(result, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Sends the same PUT as updatePhone, but the body holds the new name under contact.full_name,
     * the same shape createAccount uses.
     */
    public static void updateName(final Context context, String name, final SimpleCallback callback) {
        JSONObject params = new JSONObject();

        try {
            JSONObject contact = new JSONObject();
            contact.put("full_name", name);
            params.put("contact", contact);
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.PUT, "accounts", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            PreferenceData.loginUser(result, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Sends only the stored push token with PUT to accounts; the callback may be null in the reply
     * handlers, and unlike the other PUT calls the reply is not stored.
     */
    public static void updatePushToken(final Context context, final SimpleCallback callback) {

        String pushToken = PreferenceData.getPushToken();

        // With no token stored the method returns without calling the callback at all, so a caller
        // waiting on it gets no answer in that case.
        if (pushToken == null)
            return;

        JSONObject params = new JSONObject();


        try {
            params.put("pushToken", pushToken);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.PUT, "accounts", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray result) {
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null)
                            callback.onFailure(error);
                    }
                });
    }

    /**
     * Posts the address's city and state plus the push token to accounts/updateStatistics; address
     * must be non-null because its fields are read directly.
     */
    public static void updateStatistics(final Context context, Address address, final SimpleCallback callback) {
        try {
            JSONObject params = new JSONObject();
            String cidade = null;

            // Keys are added one at a time, so a null city or state is left out of the body rather
            // than sent as null; an address with both null sends only the push token, if one is
            // stored.
            if (address.cidade != null) {
                cidade = address.cidade;
                params.put("cidade", address.cidade);
            }
            if (address.estado != null) {
                params.put("estado", address.estado);
                cidade = String.format("/%s", address.estado);
            }
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null)
                params.put("pushToken", pushToken);

            // The flag comes from PreferenceData.isUserLogedIn(), so its value follows the current
            // login state instead of being fixed. The request is sent inside the try, so a
            // JSONException while building the body skips it and only the catch reports.
            ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "accounts/updateStatistics",
                    params, PreferenceData.isUserLogedIn(), new AppDataCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            if (callback != null)
                                callback.onSuccess();
                        }

                        @Override
                        public void onSuccess(JSONArray result) {
                            if (callback != null)
                                callback.onSuccess();
                        }

                        @Override
                        public void onFailure(ApiError error) {
                            if (callback != null)
                                callback.onFailure(error);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(new ApiError(e.getMessage()));
        }
    }

    /**
     * Posts with no body to accounts/deleteAccount with the flag true; either reply shape counts
     * as success, and the callback may be null. Nothing in PreferenceData is changed by this
     * method.
     */
    public static void deleteAccount(final Context context, final SimpleCallback callback){
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST, "accounts/deleteAccount",
                null, true,  new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray result) {
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null)
                            callback.onFailure(error);
                    }
                });
    }

    /**
     * Fetches the timeline with GET and the flag true; the caller receives the reply object, or
     * null under the rule inside the handler below.
     */
    public static void getTimeline(Context context, final JSONCallback callback){
        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET, "accounts/timeline", null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // An empty timeline is reported as null
                        if (result.length() == 0)
                            result = null;

                        if (callback != null)
                            callback.onSuccess(result);
                    }

                    // A timeline must arrive as an object, so an array reply is reported as a
                    // generic error rather than passed on.
                    @Override
                    public void onSuccess(JSONArray result) {
                        if (callback != null)
                            callback.onFailure(ApiError.genericError());

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null)
                            callback.onFailure(error);
                    }
                });
    }

    /**
     * Posts the credentials to accounts/removeFacebookLogin with the flag true. The username
     * argument is sent under the email key, and the reply is stored through loginUser as after a
     * login.
     */
    public static void removeFacebookLogin(final Context context, String username, String password,
                                           final LoginCallback callback){
        JSONObject params = new JSONObject();

        try {
            params.put("email", username);
            params.put("password", password);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }


        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/removeFacebookLogin", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            PreferenceData.loginUser(response, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError e) {
                        callback.onFailure(e);
                    }
                });
    }

    /**
     * Posts the password alone to accounts/unbindAccount with the flag true; the reply replaces
     * the stored user through loginUser before success is reported.
     */
    public static void unbindAccount(final Context context, String password,
                                           final LoginCallback callback){
        JSONObject params = new JSONObject();

        try {
            params.put("password", password);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }


        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/unbindAccount", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            PreferenceData.loginUser(response, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError e) {
                        callback.onFailure(e);
                    }
                });
        return;
    }

    /**
     * Posts a referral code to accounts/validateReferral with the flag true and, on an object
     * reply, stores it through loginUser so that the caller sees the updated account once
     * onSuccess runs.
     */
    public static void validateReferral(final Context context, String code,
                                     final LoginCallback callback){
        JSONObject params = new JSONObject();

        try {
            params.put("code", code);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }


        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "accounts/validateReferral", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            PreferenceData.loginUser(response, context);
                            callback.onSuccess();
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError e) {
                        callback.onFailure(e);
                    }
                });
        return;
    }

}
