/*
 * Manages the user's favorite listings: adding one, removing one, checking one, and listing
 * favorites near an address. Every request passes true as the connector's boolean argument. Adding
 * and removing report only success or failure. The check turns an integer flag into a boolean, and
 * the list call splits listings into delivery-open and closed groups.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiConnector.ConnectionMethod;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.BooleanCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteServices {

    /**
     * The listing id is sent in the POST params, while removal and the check put the id in the
     * path.
     */
    public static void setFavorite(Context context, long listingId, final SimpleCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("listing_id", listingId);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }

        ApiConnector.connectWithMethod(context, ConnectionMethod.POST, "favorites", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Any JSON object reply counts as success, and its content is not read.
                        callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * Uses the DELETE method with the id in the path and no params.
     */
    public static void removeFavorite(Context context, long listingId, final SimpleCallback callback) {
        ApiConnector.connectWithMethod(context, ConnectionMethod.DELETE, "favorites/" + listingId, null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    public static void isFavorite(Context context, long listingId, final BooleanCallback callback) {
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "favorites/check/" + listingId, null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject data = response;
                            // Only the value 1 means favorited. Any other integer, such as 0 or 2,
                            // gives false, and a missing or non-integer "favorite" key gives a
                            // generic failure.
                            callback.onSuccess(data.getInt("favorite") == 1);
                        } catch (JSONException e) {
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray response) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);

                    }
                });
    }

    /**
     * Requests "listings/favorites" with location and paging keys like the banner listing calls,
     * but without "highlight" or "exclude_list". address must not be null, since only
     * JSONException is caught.
     */
    public static void getFavoriteWithAddress(Context context, Address address, int currentPage, final ListingCallback callback){
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("page", currentPage);
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            // Builds the nested filter {"favorites": [1]} and sends it under "dynamic_filter".
            JSONObject dynamicFilter = new JSONObject();
            JSONArray favorites = new JSONArray();
            favorites.put(1);
            dynamicFilter.put("favorites", favorites);
            params.put("dynamic_filter", dynamicFilter);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "listings/favorites", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        ArrayList<Listing> listingOpen = new ArrayList<>();
                        ArrayList<Listing> listingClosed = new ArrayList<>();

                        for(int i = 0; i < response.length(); i++){
                            try {
                                Listing listing = new Listing(response.getJSONObject(i));
                                // Same open/closed split as the banner listings: deliveryOpen
                                // decides the list, and server order is kept within each.
                                if(listing.deliveryOpen) {
                                    listingOpen.add(listing);
                                } else {
                                    listingClosed.add(listing);
                                }
                            } catch (JSONException e) {
                                callback.onFailure(ApiError.genericError());
                                return;
                            }
                        }

                        callback.onSuccess(listingOpen, listingClosed);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
}
