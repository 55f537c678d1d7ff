/*
 * Loads filter definitions from three "listings/" paths and turns each entry into a FilterHeader.
 * Every request sends no params and passes false as the connector's boolean argument. Results come
 * back as a list, as a map keyed by header.key, or as a list of such maps, depending on the
 * method. Each method catches any Exception while parsing, so a missing key or an error inside
 * FilterHeader reaches the caller as an ApiError with the exception's message.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiConnector.ConnectionMethod;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.FilterHeader;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.FastFilterCallback;
import br.dorsavan.dorsavan.API.services.callbacks.FilterCallback;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionFilterCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterServices {
    public static void showFilters(Context context, final FilterCallback callback) {
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "listings/filters", null, false, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The reply must be an object holding a "dynamic_filter" array. The headers
                    // keep that array's order.
                    JSONArray filters = response.getJSONArray("dynamic_filter");
                    ArrayList<FilterHeader> filterResultHeader = new ArrayList<>();
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        FilterHeader header = new FilterHeader(filter, false);
                        filterResultHeader.add(header);
                    }

                    callback.onSuccess(filterResultHeader);
                } catch (Exception e) {
                    callback.onFailure(new ApiError(e.getMessage()));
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

    public static void showPromotionFilters(Context context, final PromotionFilterCallback callback) {
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "listings/filtersPromotions", null, false, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray filters = response.getJSONArray("dynamic_filter");
                    // Unlike showFilters, an empty "dynamic_filter" array is reported as a failure
                    // rather than as an empty result.
                    if(filters.length() > 0) {
                        Map<String, FilterHeader> filterResult = new HashMap<>();
                        for (int i = 0; i < filters.length(); i++) {
                            JSONObject filter = filters.getJSONObject(i);
                            FilterHeader header = new FilterHeader(filter, false);
                            // Headers with the same key overwrite each other, so only the last one
                            // in the array is kept. HashMap iteration order is not the server
                            // order.
                            filterResult.put(header.key, header);
                        }
                        callback.onSuccess(filterResult);
                    } else {
                        callback.onFailure(new ApiError("Nenhum filtro encontrado"));
                    }
                } catch (Exception e) {
                    callback.onFailure(new ApiError(e.getMessage()));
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

    public static void getFastFilter(Context context, final FastFilterCallback callback) {
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "listings/fastFilters", null, false, new AppDataCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // "fast_filter" is an array of objects. In each object, every key maps to one
                    // filter definition, and each object becomes its own map.
                    JSONArray filterFast = response.getJSONArray("fast_filter");
                    ArrayList<Map<String, FilterHeader>> listFilterFast = new ArrayList<>();
                    for (int i = 0; i < filterFast.length(); i++) {
                        Map<String, FilterHeader> filterResult = new HashMap<>();
                        // The object at index i is looked up again on each pass. Key order follows
                        // JSONObject.keys(), which does not promise server order.
                        for (Iterator<String> iter = filterFast.getJSONObject(i).keys(); iter.hasNext(); ) {
                            String stringJson = iter.next();
                            JSONObject json = filterFast.getJSONObject(i).getJSONObject(stringJson);
                            // The outer key is written into the definition as "name" before the
                            // header is built, replacing any "name" already there. This changes
                            // the parsed reply object in place. For example, {"k": {...}} hands
                            // FilterHeader a definition with name "k".
                            json.put("name", stringJson);
                            FilterHeader header = new FilterHeader(json, false);
                            filterResult.put(header.key, header);
                        }
                        // An element with no keys yields an empty map and is skipped, so the list
                        // can be shorter than the "fast_filter" array.
                        if (filterResult.size() > 0)
                            listFilterFast.add(filterResult);
                    }
                    callback.onSuccess(listFilterFast);
                } catch (Exception e) {
                    callback.onFailure(new ApiError(e.getMessage()));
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

}
