/*
 * Fetches product listings for an address from the app's API and sorts them by whether delivery is
 * open. Both methods build the same query parameters from the address, page, search text and
 * exclusion list, send a GET through ApiConnector and expect a JSON array back. Each element
 * becomes a Product and goes into the open or closed list handed to PromotionCallback.onSuccess.
 * getPromotions also sends the selected filters grouped by header.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Filter;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionServices {

    /**
     * address must be non-null; deliveryTime and tagIdList are optional and are sent only when
     * non-empty.
     */
    public static void getProducts(Context mContext, Address address, String deliveryTime, int page, String tagIdList, PromotionCallback promotionCallback)
    {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            // highlight is always sent as 1.
            params.put("highlight", 1);
            // Coordinates are added only when the address has a location; otherwise the server
            // receives just city, state and neighbourhood.
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            params.put("page", page);
            if (deliveryTime != null && deliveryTime.length() > 0) {
                // The delivery time is sent under the search key.
                params.put("search", deliveryTime);
            }
            if (tagIdList != null && tagIdList.length() > 0) {
                params.put("exclude_list", tagIdList);
            }
        }
        catch (JSONException e)
        {
            // A failure while building parameters is reported, and no request is made.
            promotionCallback.onFailure(new ApiError("Parametros inv\u00e1lidos"));
            return;
        }
        // The user's logged-in state is passed as the connector's final argument.
        ApiConnector.connectWithMethod(mContext, ApiConnector.ConnectionMethod.GET, "products", params, PreferenceData.isUserLogedIn(), new AppDataCallback() {
            // Only an array body is handled; an object body calls nothing.
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<Product> openList = new ArrayList<>();
                ArrayList<Product> closedList = new ArrayList<>();
                for (int i=0; i < response.length(); i++)
                {
                    try {
                        // Products keep the server's order within each of the two lists.
                        Product product = new Product(response.getJSONObject(i));
                        if (product.listing.deliveryOpen) {
                            openList.add(product);
                        }
                        else {
                            closedList.add(product);
                        }
                    } catch (JSONException e) {
                        // One unparsable element ends the loop: the partial lists are dropped and
                        // a generic error is reported instead.
                        promotionCallback.onFailure(ApiError.genericError());
                        return;
                    }
                }
                promotionCallback.onSuccess(openList, closedList);
            }

            @Override
            public void onFailure(ApiError error) {
                promotionCallback.onFailure(error);
            }
        });
    }

    /**
     * Same request as getProducts, sent to products/promotions with filters added; filters must be
     * non-null, and an empty list sends no dynamic_filter.
     */
    public static void getPromotions(Context mContext, Address address, String deliveryTime, ArrayList<Filter> filters, int page, String tagIdList, PromotionCallback promotionCallback)
    {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("highlight", 1);
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            params.put("page", page);
            if (filters.size() > 0)
            {
                JSONObject dynamicFilter = new JSONObject();
                // Groups filter ids under their header, so filters (A,1), (B,4), (A,2) give
                // {A:[1,2], B:[4]}, with ids in input order.
                for (int i=0; i < filters.size(); i++)
                {
                    JSONArray subArray;
                    if (dynamicFilter.has(filters.get(i).header))
                    {
                        // subArray is the array already stored in dynamicFilter, so putting into
                        // it updates the filter in place.
                        subArray = dynamicFilter.getJSONArray(filters.get(i).header);
                    }
                    else {
                        subArray = new JSONArray();
                        dynamicFilter.put(filters.get(i).header, subArray);
                    }
                    subArray.put(filters.get(i).id);
                }
                params.put("dynamic_filter", dynamicFilter);
            }
            if (tagIdList != null && tagIdList.length() > 0) {
                params.put("exclude_list", tagIdList);
            }
            if (deliveryTime != null && deliveryTime.length() > 0) {
                params.put("search", deliveryTime);
            }
        }
        catch (JSONException e)
        {
            promotionCallback.onFailure(new ApiError("Parametros inv\u00e1lidos"));
            return;
        }

        ApiConnector.connectWithMethod(mContext, ApiConnector.ConnectionMethod.GET, "products/promotions", params, PreferenceData.isUserLogedIn(), new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<Product> openList = new ArrayList<>();
                ArrayList<Product> closedList = new ArrayList<>();
                for (int i=0; i < response.length(); i++)
                {
                    try {
                        Product product = new Product(response.getJSONObject(i));
                        if (product.listing.deliveryOpen) {
                            openList.add(product);
                        }
                        else {
                            closedList.add(product);
                        }
                    } catch (JSONException e) {
                        // As in getProducts, one bad element discards the whole page.
                        promotionCallback.onFailure(ApiError.genericError());
                        return;
                    }
                }
                promotionCallback.onSuccess(openList, closedList);
            }

            @Override
            public void onFailure(ApiError error) {
                promotionCallback.onFailure(error);
            }
        });
    }
}
