/*
 * Sends one signed JSON request to the API and turns the reply into calls on an AppDataCallback.
 * connectWithMethod checks connectivity, fills the parameters with device, timestamp and signature
 * fields through getSignature, and can add the stored user token. It then sends the parameters as
 * a UTF-8 JSON body, with the chosen verb, to BASE_URL plus the relative path. The client comes
 * from ApiClient, so on a Looper thread the handler runs later, while on a plain thread it runs
 * before the call returns.
 */
package br.dorsavan.dorsavan.API;

import android.content.Context;
import android.os.Build;

import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.utils.DateUtils;
import br.dorsavan.dorsavan.utils.DeviceUtils;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.NetworkUtil;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiConnector {

    private static final String TAG = "ApiClient";

    /**
     * A null parameters object is replaced by a new one, while a non-null one is changed in place,
     * so the caller's object gains the auth fields and token. Any exception thrown while preparing
     * or dispatching, including JSON and encoding errors, reaches the callback as an ApiError with
     * code -1 whose message is the exception's message, which can be null.
     */
    public static void connectWithMethod(final Context context, final ConnectionMethod connectionMethod,
            final String url, JSONObject parameters, boolean withToken, final AppDataCallback callback) {

        try {
            // Checked before anything else, so offline calls add no fields to the parameters and
            // fail at once with a fixed message and code -1.
            if (NetworkUtil.isOnline(context)) {

                if (parameters == null) {
                    parameters = new JSONObject();
                }

                // Add authentication to all requests.
                getSignature(context, url, parameters);

                // The token is added after signing, so it is not part of the signed string; with
                // withToken false no token key is sent.
                if (withToken) {
                    parameters.put("token", PreferenceData.getUserToken());
                }

                // Debug!
                if (Utils.isDebug()) {
                    LogUtil.log("BrandlyConnection", "==Connection Parameters==");
                    LogUtil.log("BrandlyConnection", parameters.toString(2));
                    LogUtil.log("BrandlyConnection", "==URL==");
                    LogUtil.log("BrandlyConnection", BASE_URL() + url);
                }

                // Effectively final copy that the handler methods can capture, since the
                // parameters variable itself is reassigned above.
                final JSONObject reportParams = parameters;

                JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            LogUtil.log("BrandlyConnection", "==On Success=JSONObject==");
                            LogUtil.log("BrandlyConnection", response.toString(2));

                            // "data" wins: when present, its value goes straight to the callback
                            // and any "error" key is ignored. A JSONArray goes to the array
                            // callback, and any other value ends as the generic error.
                            if (response.has("data")) {

                                Object data = response.get("data");

                                if (data instanceof JSONObject) {
                                    callback.onSuccess((JSONObject) data);
                                } else if (data instanceof JSONArray) {
                                    callback.onSuccess((JSONArray) data);
                                } else {
                                    callback.onFailure(ApiError.genericError());
                                }
                                return;
                            }

                            // Without data, an error object builds a full ApiError, which also
                            // logs the user out on code 403. An error of any other type is read as
                            // a plain message, and a response with neither key is passed whole to
                            // onSuccess.
                            if (response.has("error")) {
                                if (response.get("error") instanceof JSONObject) {
                                    callback.onFailure(new ApiError(context, response.getJSONObject("error"), url));
                                } else {
                                    callback.onFailure(new ApiError(response.getString("error")));
                                }
                            } else {
                                callback.onSuccess(response);
                            }

                        } catch (JSONException e) {
                            // Raised when an error object lacks an int code or a value cannot be
                            // read; the caller still gets a generic failure.
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        // The library default runs first, and the array reaches the callback even
                        // if pretty-printing it fails.
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("BrandlyConnection", "==On Success=JSONArray==");
                        try {
                            LogUtil.log("BrandlyConnection", response.toString(2));
                        } catch (JSONException e) {
                            LogUtil.log("BrandlyConnection", "PRINT ERROR!");
                        }
                        callback.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        try {
                            LogUtil.log("BrandlyConnection", "==On Failure=JSONObject==");
                            if (errorResponse != null) {

                                LogUtil.log("BrandlyConnection", errorResponse.toString(2));

                                HashMap<String, String> hashMap = new HashMap<>();

                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }

                                hashMap.put("error_message", errorResponse.toString(2));

                                // A body with an error key becomes an ApiError with the body's
                                // code and error text and returns here. A missing or non-int code
                                // throws, lands in the catch and falls through to the generic
                                // error.
                                if (errorResponse.has("error")) {
                                    callback.onFailure(new ApiError(errorResponse.getInt("code"), errorResponse
                                            .getString("error")));
                                    return;
                                }

                            } else {
                                LogUtil.log("BrandlyConnection", "<NULL>");
                                HashMap<String, String> hashMap = new HashMap<>();
                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }
                                hashMap.put("error_message", "<NULL>");
                            }

                        } catch (JSONException e) {
                            // Sem Log pô
                        }

                        // Reached for a null body, a body without an error key, or a JSON
                        // exception.
                        callback.onFailure(ApiError.genericError());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                            JSONArray errorResponse) {
                        // Array error bodies are only logged; this path always ends in the generic
                        // error.
                        try {
                            LogUtil.log("BrandlyConnection", "==On Failure=JSONArray==");
                            if (errorResponse != null) {

                                LogUtil.log("BrandlyConnection", errorResponse.toString(2));

                                HashMap<String, String> hashMap = new HashMap<>();
                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }
                                hashMap.put("error_message", errorResponse.toString(2));

                            } else {
                                LogUtil.log("BrandlyConnection", "<NULL>");
                                HashMap<String, String> hashMap = new HashMap<>();
                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }
                                hashMap.put("error_message", "<NULL>");
                            }

                        } catch (JSONException e) {
                            // Sem Log pô
                        }

                        callback.onFailure(ApiError.genericError());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String rawJsonResponse, Throwable throwable) {
                        // Used when the error body is not JSON; the status code and raw text are
                        // only logged, and the callback gets the generic error.
                        LogUtil.log("BrandlyConnection", "==On Failure=String==");
                        if (rawJsonResponse != null) {
                            LogUtil.log("BrandlyConnection", statusCode + " - " + rawJsonResponse);

                            try {
                                HashMap<String, String> hashMap = new HashMap<>();
                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }
                                hashMap.put("error_message", statusCode + " - " + rawJsonResponse);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            LogUtil.log("BrandlyConnection", statusCode + " - <NULL>");
                            try {
                                HashMap<String, String> hashMap = new HashMap<>();
                                if (reportParams != null) {
                                    hashMap.put("paramters", reportParams.toString(2));
                                } else {
                                    hashMap.put("paramters", "<NULL>");
                                }
                                hashMap.put("error_message", statusCode + " - <NULL>");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        callback.onFailure(ApiError.genericError());
                    }
                };

                // The body holds the parameters including the auth fields, encoded as UTF-8, and
                // the same body is sent with every verb, GET and DELETE included.
                ByteArrayEntity entity = new ByteArrayEntity(parameters.toString().getBytes("UTF-8"));
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));

                // Each of the four enum values has a case; a null method throws inside the try and
                // reaches the callback as a failure.
                switch (connectionMethod) {
                    case GET:
                        ApiClient.getClient(context).get(context, BASE_URL() + url, entity, "application/json",
                                jsonHttpResponseHandler);
                        break;
                    case POST:
                        ApiClient.getClient(context).post(context, BASE_URL() + url, entity, "application/json",
                                jsonHttpResponseHandler);
                        break;
                    case DELETE:
                        ApiClient.getClient(context).delete(context, BASE_URL() + url, entity, "application/json",
                                jsonHttpResponseHandler);
                        break;
                    case PUT:
                        ApiClient.getClient(context).put(context, BASE_URL() + url, entity, "application/json",
                                jsonHttpResponseHandler);
                        break;
                }

            } else {
                callback.onFailure(new ApiError("Por favor verifique sua conexão com a internet e tente novamente."));
            }

        } catch (Exception e) {
            callback.onFailure(new ApiError(e.getMessage()));
        }

    }

    /**
     * Reads the api.url system property, falling back to a fixed default when it is unset. The
     * default ends in a slash, and request paths are appended to it directly.
     */
    public static final String BASE_URL() {
        final String baseUrl;
        if (Utils.isDebug()) {
            baseUrl = System.getProperty("api.url", "https://api.brandly.example/api/v1/");
        } else {
            baseUrl = System.getProperty("api.url", "https://api.brandly.example/api/v1/");
        }
        return baseUrl;
    }

    // -------------------------------------------------------------------------
    // Auth
    // -------------------------------------------------------------------------

    public static void getSignature(Context context, String url, JSONObject params) throws JSONException {
        // Signs the string api/v1/ plus path plus device id plus timestamp, in that order, and
        // sends the id and timestamp with it so the server can recompute the signature. For path
        // users/login, id abc and timestamp 123, the signed input is api/v1/users/loginabc123. The
        // version, platform, OS level and subdomain added afterwards are not signed, and put
        // replaces any keys of the same name the caller supplied.
        DeviceUtils reader = DeviceUtils.getInstance(context);

        String udid = reader.getDeviceUDID(context);
        String timestamp = DateUtils.getTimestamp();
        // If hashing fails, getHash returns null, and put with a null value leaves no signature
        // key.
        String signature = getHash("api/v1/" + url + udid + timestamp);
        params.put("udid", udid);
        params.put("timestamp", timestamp);
        params.put("signature", signature);

        params.put("mappVersion", Utils.appVersion(context));
        params.put("platform", "android");
        params.put("osVersion", Build.VERSION.SDK_INT);
        params.put("subdomain", "demostore");
    }

    /**
     * Computes HMAC-SHA256 of the ASCII bytes of data with a fixed key and returns it as lowercase
     * hex. The 32-byte digest gives the format %064x, so the BigInteger, made positive by signum
     * 1, is zero-padded to 64 digits even when its leading bytes are zero. Any exception is logged
     * and null is returned.
     */
    private static String getHash(String data) {

        try {

            Charset charset = Charset.forName("ASCII");
            Mac sha256Encoder = Mac.getInstance("HmacSHA256");

            sha256Encoder.init(new SecretKeySpec(charset.encode("<HMAC_SECRET>")
                    .array(), "HmacSHA256"));

            byte[] hash = sha256Encoder.doFinal(charset.encode(data).array());
            return String.format("%0" + (hash.length * 2) + 'x', new BigInteger(1, hash));

        } catch (Exception e) {
            LogUtil.log(TAG, e, true);
        }

        return null;
    }

    /**
     * Selects which HTTP verb connectWithMethod dispatches.
     */
    public enum ConnectionMethod {
        GET, POST, DELETE, PUT;
    }
}
