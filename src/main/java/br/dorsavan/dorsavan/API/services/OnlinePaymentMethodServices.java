/*
 * Lists, adds and deletes the user's saved cards through the authenticated accounts/cards
 * endpoint. getOnlinePaymentMethods expects a JSON array reply and converts each element into an
 * OnlinePaymentMethod. Create and remove ignore the reply body and report success for either reply
 * shape. createOnlinePaymentMethod checks the length of the holder's document number before
 * anything is sent.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.OnlinePaymentMethodCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlinePaymentMethodServices {

    /**
     * callback must be non-null. One element that fails to parse fails the whole list, with the
     * exception message as the error.
     */
    public static void getOnlinePaymentMethods(Context context, final OnlinePaymentMethodCallback callback) {
        ApiConnector.connectWithMethod(
            context,
            ApiConnector.ConnectionMethod.GET,
                "accounts/cards",
                null,
            true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONArray data) {
                        ArrayList<OnlinePaymentMethod> onlinePaymentMethods = new ArrayList<OnlinePaymentMethod>();
                        try {
                            for (int i = 0; i < data.length(); i++) {
                                onlinePaymentMethods.add(new OnlinePaymentMethod(data.getJSONObject(i)));
                            }
                            callback.onSuccess(onlinePaymentMethods);
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );
    }

    /**
     * Sends the card data as POST parameters. callback must be non-null. holderNick is optional
     * and is sent as "name" only when it is non-null. cpfCpnj must be non-null and exactly 11 or
     * 14 characters long; any other length fails locally and no request is made.
     */
    public static void createOnlinePaymentMethod(
            Context context,
            String creditCardNumber,
            String creditCardBrand,
            int expMonth,
            int expYear,
            String secCode,
            String holderName,
            String cpfCpnj,
            String holderNick,
            final SimpleCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("creditCardBrand", creditCardBrand);
            params.put("creditCardNumber", creditCardNumber);
            params.put("creditCardExpMonth", expMonth);
            params.put("creditCardExpYear", expYear);
            params.put("creditCardHolderName", holderName);
            params.put("creditCardSecurityCode", secCode);
            if (holderNick != null) {
                params.put("name", holderNick);
            }
            // 11 digits is a CPF, 14 digits is a CNPJ
            if (cpfCpnj.length() == 11) {
                params.put("CPF", cpfCpnj);
            } else if (cpfCpnj.length() == 14) {
                params.put("CNPJ", cpfCpnj);
            } else {
                callback.onFailure(new ApiError("CPF/CPNJ inválido"));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.POST,
                "accounts/cards",
                params,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );

    }

    /**
     * Deletes the card at accounts/cards/{idCard}; for idCard 15 the path is accounts/cards/15.
     * callback must be non-null, and either reply shape counts as success.
     */
    public static void removeCard(Context context, long idCard, final SimpleCallback callback) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.DELETE,
                "accounts/cards/" + idCard,
                null,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray data) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );
    }
}
