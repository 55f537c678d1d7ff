/*
 * Fetches banners and the listings or products behind them from "bannerSearch" paths and hands
 * parsed models to typed callbacks. Each method builds a JSONObject of location keys from an
 * Address, with paging keys for the listing and product methods, and sends a GET through
 * ApiConnector. Replies are parsed here: the single-banner lookup reads a JSON object, and the
 * list methods read a JSON array and split it into two lists. Connector failures reach the
 * caller's onFailure unchanged. A parse error on any element ends the call with
 * ApiError.genericError(), and the lists built so far are dropped.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiConnector.ConnectionMethod;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.BannerSearch;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.Product;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.BannerCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.API.services.callbacks.PromotionCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SingleBannerCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerServices {
    /**
     * Uses the saved default address, not one passed in. If PreferenceData has none, the request
     * goes out with an empty params object. Errors while filling the keys are only printed, and
     * the request is still sent.
     */
    public static void getBannerById(Context context, long id, final SingleBannerCallback callback) {
        Address addressDefault = PreferenceData.getAddressDefault();
        JSONObject params = new JSONObject();
        if (addressDefault != null) {
            try {
                params.put("cidade", addressDefault.cidade);
                params.put("estado", addressDefault.estado);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The boolean argument is false here. The list methods below pass
        // PreferenceData.isUserLogedIn() in the same position.
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "bannerSearch/" + id, params, false,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // BannerSearch parses the reply object itself. A JSONException becomes
                            // a generic failure, so the caller never gets a half-built banner.
                            callback.onSuccess(new BannerSearch(response));
                        } catch (JSONException e) {
                            e.printStackTrace();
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
     * Location comes from the address argument, unlike getBannerById. The reply is expected as an
     * array of banner objects.
     */
    public static void getBanners(Context context, Address address, final BannerCallback callback) {
        JSONObject params = new JSONObject();
        // The catch takes any Exception, including a NullPointerException from a null address. In
        // that case the stack trace is printed and the request is still sent with whatever keys
        // were added before the failure.
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "bannerSearch/forCityWithProductsVideos", params, PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        ArrayList<BannerSearch> listBannerVideo = new ArrayList<>();
                        ArrayList<BannerSearch> listBannerStatic = new ArrayList<>();

                        // A single pass keeps server order inside each list. For example, [A with
                        // video, B without, C with video] gives video [A, C] and static [B].
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                BannerSearch banner = new BannerSearch(response.getJSONObject(i));
                                // A banner is classed as video only when its videoUrl field is
                                // non-null. A banner with an empty string still counts as video.
                                if (banner.videoUrl != null) {
                                    listBannerVideo.add(banner);
                                } else {
                                    listBannerStatic.add(banner);
                                }
                            } catch (JSONException e) {
                                // The return stops the loop, so onSuccess is not called and
                                // nothing parsed so far is passed on.
                                callback.onFailure(ApiError.genericError());
                                return;
                            }
                        }

                        // An empty reply array still succeeds, with two empty lists.
                        callback.onSuccess(listBannerVideo, listBannerStatic);
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * The request path is "bannerSearch/" followed by the banner's endpoint field, so bannerSearch
     * must carry the endpoint to query. address must not be null, since only JSONException is
     * caught while building params. currentPage is sent as "page", and skip is a ready-made string
     * sent as "exclude_list".
     */
    public static void getBannerListings(Context context, BannerSearch bannerSearch, Address address, int currentPage, String skip, final ListingCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("page", currentPage);
            // "highlight" is always sent as the constant 1 by this method and by the two methods
            // below.
            params.put("highlight", 1);
            // Latitude and longitude are added only when the address has a location, so the server
            // may get a request with no coordinates.
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            // A null skip and an empty skip both leave "exclude_list" out of the request.
            if (skip != null && skip.length() > 0) {
                params.put("exclude_list", skip);
            }
        } catch (JSONException e) {
            // Returning here means no request is sent when the params cannot be built.
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "bannerSearch/" + bannerSearch.endpoint, params, PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        ArrayList<Listing> listingOpen = new ArrayList<>();
                        ArrayList<Listing> listingClosed = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                Listing listing = new Listing(response.getJSONObject(i));
                                // Listings are split by their deliveryOpen flag into the
                                // callback's first (open) and second (closed) list, in server
                                // order.
                                if (listing.deliveryOpen) {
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

    /**
     * Sends the same params to the same endpoint path as getBannerListings. Each array element is
     * parsed as a Product instead of a Listing, and the result goes to a PromotionCallback.
     */
    public static void getBannerProducts(Context context, BannerSearch bannerSearch, Address address, int currentPage, String skip, final PromotionCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("page", currentPage);
            params.put("highlight", 1);
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            if (skip != null && skip.length() > 0) {
                params.put("exclude_list", skip);
            }
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "bannerSearch/" + bannerSearch.endpoint, params, PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        // These lists hold Product objects despite their names. The split uses the
                        // deliveryOpen flag of each product's listing.
                        ArrayList<Product> listingOpen = new ArrayList<>();
                        ArrayList<Product> listingClosed = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                Product product = new Product(response.getJSONObject(i));
                                if (product.listing.deliveryOpen) {
                                    listingOpen.add(product);
                                } else {
                                    listingClosed.add(product);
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

    /**
     * Same request as getBannerListings, with productId appended as an extra path segment. For
     * example, endpoint "<endpoint>" and productId 42 give "bannerSearch/<endpoint>/42".
     */
    public static void getListingCupomBanner(Context context, BannerSearch bannerSearch, int productId, Address address, int currentPage, String skip, final ListingCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("page", currentPage);
            params.put("highlight", 1);
            if (address.location != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
            if (skip != null && skip.length() > 0) {
                params.put("exclude_list", skip);
            }
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        // The reply is parsed exactly as in getBannerListings: Listing objects split into open and
        // closed by deliveryOpen.
        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "bannerSearch/" + bannerSearch.endpoint + "/" + productId, params, PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        ArrayList<Listing> listingOpen = new ArrayList<>();
                        ArrayList<Listing> listingClosed = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                Listing listing = new Listing(response.getJSONObject(i));
                                if (listing.deliveryOpen) {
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
