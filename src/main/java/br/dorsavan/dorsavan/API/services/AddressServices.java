/*
 * Static wrappers for the address endpoints. Each method turns an Address or the current Cart
 * state into a JSON body, sends it with ApiConnector.connectWithMethod with the flag true, and
 * turns the reply into Address objects for the caller's callback. The listing id comes from the
 * static Cart at call time, with -1 sent when the cart has no listing. Replies are parsed by the
 * Address(JSONObject) constructor, and its JSONException is reported as a failure.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.services.callbacks.AddressCallback;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.utils.Cart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressServices {
    /**
     * Lists the user's addresses with GET to addresses, sending the cart's listing id and subtotal
     * in cents with the request; only an array reply produces a result.
     */
    public static void getAddresses(final Context context, final AddressCallback callback) {

        JSONObject params = new JSONObject();

        try {
            // Without a listing in the cart, -1 and 0 are sent instead, so both keys are always
            // present in the body.
            if (Cart.getListing() != null) {
                params.put("listing_id", Cart.getListing().id);
                params.put("order_value", Cart.getSubTotalValueInCents());
            } else {
                params.put("listing_id", -1);
                params.put("order_value", 0);
            }

        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.GET,
                "addresses", params, true, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                    }

                    @Override
                    public void onSuccess(JSONArray result) {
                        // Parsing is all-or-nothing: with three elements where the second is not a
                        // valid address object, onFailure is called once and onSuccess never, so
                        // no partial list is returned. An empty array yields an empty list.
                        ArrayList<Address> addresses = new ArrayList<>();
                        for (int i = 0; i < result.length(); i++) {
                            try {
                                JSONObject s = result.getJSONObject(i);
                                addresses.add(new Address(s));
                            } catch (JSONException e) {
                                callback.onFailure(ApiError.genericError());
                                return;
                            }
                        }

                        callback.onSuccess(addresses);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
    /**
     * Posts a new address to addresses and hands the caller the Address parsed from the reply
     * object rather than the one passed in.
     */
    public static void createAddress(final Context context, Address address, final AddressCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("logradouro", address.logradouro);
            params.put("estado", address.estado);
            // Model and body names differ: number is sent as numero and complement as complemento,
            // while the other keys keep their field names.
            params.put("numero", address.number);
            params.put("complemento", address.complement);
            params.put("cidade", address.cidade);
            params.put("bairro", address.bairro);
            params.put("reference", address.reference);
            if (Cart.getListing() == null)
                params.put("listing_id", -1);
            else
                params.put("listing_id", Cart.getListing().id);
            // address.location must be non-null, since its latitude and longitude are read
            // directly.
            params.put("latitude", address.location.latitude);
            params.put("longitude", address.location.longitude);
        } catch (JSONException e) {
            callback.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.POST,
                "addresses", params, true, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            callback.onSuccess(new Address(result));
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
     * Builds the same body as createAddress but sends it with PUT to addresses/<id>, so an address
     * whose id is 17 goes to addresses/17; the caller receives a new Address parsed from the
     * reply.
     */
    public static void editAddress(final Context context, Address address, final AddressCallback responseHandler) {
        JSONObject params = new JSONObject();

        try {
            params.put("logradouro", address.logradouro);
            params.put("estado", address.estado);
            params.put("numero", address.number);
            params.put("complemento", address.complement);
            params.put("cidade", address.cidade);
            params.put("bairro", address.bairro);
            params.put("reference", address.reference);
            if (Cart.getListing() == null)
                params.put("listing_id", -1);
            else
                params.put("listing_id", Cart.getListing().id);
            params.put("latitude", address.location.latitude);
            params.put("longitude", address.location.longitude);
        } catch (JSONException e) {
            responseHandler.onFailure(ApiError.genericError());
        }

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.PUT,
                "addresses/" + String.valueOf(address.id), params, true, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            responseHandler.onSuccess(new Address(result));
                        } catch (JSONException e) {
                            responseHandler.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        responseHandler.onFailure(error);
                    }
                });
    }

    /**
     * Deletes by id with DELETE and no body; only an object reply reports success.
     */
    public static void deleteAddress(final Context context, Address address, final SimpleCallback responseHandler) {

        ApiConnector.connectWithMethod(context, ApiConnector.ConnectionMethod.DELETE,
                "addresses/" + String.valueOf(address.id), null, true, new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        responseHandler.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray result) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        responseHandler.onFailure(error);
                    }
                });
    }
}
