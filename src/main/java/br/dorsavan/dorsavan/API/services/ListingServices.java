/*
 * Loads listings, one listing's menu, its reviews and its accepted payment methods, and turns the
 * JSON replies into model objects for typed callbacks. Each method builds a JSONObject of query
 * parameters, reports "Parametros inválidos" and sends nothing if that fails, then hands the
 * parameters to ApiConnector with a reply handler. Reply parsing errors reach the caller as
 * ApiError.genericError(). getListingMenu and getListingPaymentMethods sort payment entries into
 * money, debit, credit, online and other groups with the same rules. getListingsWithAddress adds
 * the saved filter and push token from PreferenceData, and getListingMenu uses the saved default
 * address.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.Address;
import br.dorsavan.dorsavan.API.models.Listing;
import br.dorsavan.dorsavan.API.models.OnlinePaymentMethod;
import br.dorsavan.dorsavan.API.models.PaymentMethod;
import br.dorsavan.dorsavan.API.models.ProductCategory;
import br.dorsavan.dorsavan.API.models.UserReview;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.ListingCallback;
import br.dorsavan.dorsavan.API.services.callbacks.MenuCallback;
import br.dorsavan.dorsavan.API.services.callbacks.PaymentMethodsCallback;
import br.dorsavan.dorsavan.API.services.callbacks.UserReviewCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListingServices {

    /**
     * Fetches one page of listings near the given address, split into open and closed lists.
     * address and its location must be non-null. search chooses between a text search and the
     * saved filter: a non-empty string is sent as "search", an empty string sends neither, and
     * null sends the saved dynamic filter. exclude_list is sent only when it is non-empty.
     * Authentication follows the login state.
     */
    public static void getListingsWithAddress(final Context context, Address address, int page, String search, boolean highlight, String exclude_list, final ListingCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("cidade", address.cidade);
            params.put("estado", address.estado);
            params.put("bairro", address.bairro);
            params.put("page", page);
            params.put("highlight", highlight);
            params.put("latitude", address.location.latitude);
            params.put("longitude", address.location.longitude);
            // Null and empty search behave differently. An empty string adds nothing at all, while
            // null falls through to the saved filter below.
            if (search != null) {
                if (search.length() > 0) {
                    params.put("search", search);
                }
            } else {
                // Each value in the saved filter must be a JSONObject. Otherwise getJSONObject
                // throws, and the whole request fails locally with "Parametros inválidos".
                JSONObject filter = PreferenceData.getFilter();
                if (filter != null) {
                    // Replace each filter group with the array of its selected keys
                    Iterator<String> iterator = filter.keys();
                    while (iterator.hasNext()) {
                        String  key = iterator.next();
                        JSONObject filterGroup = filter.getJSONObject(key);
                        Iterator<String> iterator2 = filterGroup.keys();
                        JSONArray array = new JSONArray();
                        while (iterator2.hasNext()) {
                            array.put(iterator2.next());
                        }
                        // The group's value is replaced in place by its key names, and the values
                        // inside the group are dropped. For example
                        // {"tipo":{"pizza":true,"lanche":true}} becomes
                        // {"tipo":["pizza","lanche"]}.
                        filter.put(key, array);
                    }
                    params.put("dynamic_filter", filter);
                }

            }
            // The push token is optional and is added only when PreferenceData holds one.
            String pushToken = PreferenceData.getPushToken();
            if (pushToken != null) {
                params.put("pushToken", pushToken);
            }
            if (exclude_list != null && exclude_list.length() > 0) {
                params.put("exclude_list", exclude_list);
            }
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(
                    context,
                    ApiConnector.ConnectionMethod.GET,
                    "listings",
                    params,
                    PreferenceData.isUserLogedIn(),
                    new AppDataCallback () {

                        @Override
                        public void onSuccess(JSONArray data) {
                            // Listings are split by deliveryOpen. Only the open list is sorted
                            // below, so closed listings keep the server's order.
                            ArrayList<Listing> open = new ArrayList<Listing>();
                            ArrayList<Listing> closed = new ArrayList<Listing>();
                            for (int index = 0; index < data.length(); index++) {
                                try {
                                    Listing listing = new Listing(data.getJSONObject(index));
                                    if (listing.deliveryOpen) {
                                        open.add(listing);
                                    } else {
                                        closed.add(listing);
                                    }
                                } catch (JSONException e) {
                                    // One listing that fails to parse aborts the whole page. The
                                    // caller gets only this failure and none of the listings
                                    // parsed so far.
                                    callback.onFailure(ApiError.genericError());
                                    return;
                                }
                            }
                            // Open listings with a higher advertisement value come first
                            open.sort(new Comparator<Listing>() {
                                @Override
                                public int compare(Listing listing, Listing t1) {
                                    // Returning -1 when the first listing has the larger
                                    // advertisement value puts larger values earlier; values 5,
                                    // 10, 0 end up as 10, 5, 0. Ties return 0, and List.sort is
                                    // stable, so equally ranked listings keep the server's order.
                                    if (listing.advertisement > t1.advertisement) {
                                        return -1;
                                    }
                                    return t1.advertisement > listing.advertisement?1:0;
                                }
                            });
                            // Both lists go out in a single call, with the open list first.
                            callback.onSuccess(open, closed);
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
     * Loads one listing together with its menu categories and its payment methods. The location
     * fields come from the saved default address when one exists. highlight is sent as 1 only when
     * highlightMenu is 1 and Utils.shouldVisitListing(listId) returns true; any other case sends
     * 0.
     */
    public static void getListingMenu(final Context context, long listId, int highlightMenu, final MenuCallback callback) {
        JSONObject params = new JSONObject();
        final Address address = PreferenceData.getAddressDefault();
        try {
            // A listing link can open the menu before any browsing address is chosen.
            if (address != null) {
                params.put("cidade", address.cidade);
                params.put("estado", address.estado);
                params.put("bairro", address.bairro);
            }
            // For example, highlightMenu 1 with shouldVisitListing true sends highlight 1.
            // highlightMenu 2, or 1 with shouldVisitListing false, sends 0.
            if (highlightMenu == 1 && Utils.shouldVisitListing(listId)) {
                params.put("highlight", highlightMenu);
            } else {
                params.put("highlight", 0);
            }
            // Coordinates are also left out when there is no saved address. When an address
            // exists, its location must be non-null.
            if (address != null) {
                params.put("latitude", address.location.latitude);
                params.put("longitude", address.location.longitude);
            }
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "listings/" + listId,
                params,
                PreferenceData.isUserLogedIn(),
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            Listing listing = new Listing(data);
                            // "menu" and "listingPayment" are required. If either is missing,
                            // getJSONArray throws and the outer catch reports genericError.
                            JSONArray menu = data.getJSONArray("menu");
                            JSONArray listingPayment = data.getJSONArray("listingPayment");
                            ArrayList<ProductCategory> categories = new ArrayList<ProductCategory>();
                            for (int index = 0; index < menu.length(); index++) {
                                try {
                                    ProductCategory category = new ProductCategory(menu.getJSONObject(index));
                                    // Categories with no products are left out, so categories can
                                    // be shorter than menu.
                                    if (category.products.size() > 0) {
                                        categories.add(category);
                                    }
                                } catch (JSONException e) {
                                    // One category that fails to parse aborts the whole reply, and
                                    // the payment parsing below never runs.
                                    callback.onFailure(ApiError.genericError());
                                    return;
                                }
                            }
                            PaymentMethod paymentMethodMoney = null;
                            ArrayList<PaymentMethod> paymentMethodDebit = new ArrayList<>();
                            ArrayList<PaymentMethod> paymentMethodCredit = new ArrayList<>();
                            ArrayList<PaymentMethod> paymentMethodOther = new ArrayList<>();
                            for (int i = 0; i < listingPayment.length(); i++) {
                                try {

                                    PaymentMethod paymentMethod = new PaymentMethod(listingPayment.getJSONObject(i));

                                    // Each entry goes into one group by its type. Only one money
                                    // method is kept, so if several arrive the last one wins. An
                                    // entry whose type matches none of the four is dropped.
                                    if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
                                        paymentMethodMoney = paymentMethod;
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeDebit) {
                                        paymentMethodDebit.add(paymentMethod);
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeCredit) {
                                        paymentMethodCredit.add(paymentMethod);
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOther) {
                                        paymentMethodOther.add(paymentMethod);
                                    }

                                } catch (JSONException e) {
                                    callback.onFailure(ApiError.genericError());
                                    return;
                                }
                            }
                            ArrayList<PaymentMethod> paymentOnlineMethods = new ArrayList<>();
                            // onlinePayment is optional. A missing key or a JSON null gives an
                            // empty list instead of an error.
                            if (data.has("onlinePayment") && !data.isNull("onlinePayment")) {
                                JSONArray onlinePayment = data.getJSONArray("onlinePayment");
                                for (int i = 0; i < onlinePayment.length(); i++) {
                                    paymentOnlineMethods.add(PaymentMethod.methodOnline(onlinePayment.getJSONObject(i)));
                                }
                            }

                            // paymentMethodMoney is null when the listing sent no money entry. The
                            // debit, credit, online and other lists are never null but may be
                            // empty.
                            callback.onSuccess(listing, categories,
                                    paymentMethodMoney,
                                    paymentMethodDebit,
                                    paymentMethodCredit,
                                    paymentOnlineMethods,
                                    paymentMethodOther);

                        } catch (JSONException e1) {
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );
    }

    /**
     * Requests one page of a listing's reviews. The request is always sent without authentication,
     * whatever the login state.
     */
    public static void getListingReviews(final Context context, long listId, int page, final UserReviewCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("page", page);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "reviews/" + listId,
                params,
                false,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            ArrayList<UserReview> reviews = new ArrayList<>();
                            // A reply without "reviews" gives an empty list rather than an error.
                            // One review that fails to parse fails the whole page through the
                            // catch below.
                            if (data.has("reviews")) {
                                JSONArray reviewsRaw = data.getJSONArray("reviews");
                                if (reviewsRaw.length() > 0) {
                                    for (int i = 0; i < reviewsRaw.length(); i++) {
                                        reviews.add(new UserReview(reviewsRaw.getJSONObject(i)));
                                    }
                                }
                            }
                            callback.onSuccess(reviews);
                        } catch (JSONException e) {
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );
    }

    /**
     * Loads a listing's payment methods together with the user's saved cards, always
     * authenticated. The reply must hold a "listing" object containing a "listingPayment" array,
     * plus a top-level "cards" array. If any of these is missing, the call fails with
     * genericError.
     */
    public static void getListingPaymentMethods(final Context context, long listingId, final PaymentMethodsCallback callback) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "listings/paymentMethods/" + listingId,
                null,
                true,
                new AppDataCallback () {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            Listing listing = new Listing(data.getJSONObject("listing"));
                            JSONArray listingPayment = data.getJSONObject("listing").getJSONArray("listingPayment");
                            PaymentMethod paymentMethodMoney = null;
                            ArrayList<PaymentMethod> paymentMethodDebit = new ArrayList<>();
                            ArrayList<PaymentMethod> paymentMethodCredit = new ArrayList<>();
                            ArrayList<PaymentMethod> paymentMethodOther = new ArrayList<>();
                            for (int i = 0; i < listingPayment.length(); i++) {
                                try {
                                    PaymentMethod paymentMethod = new PaymentMethod(listingPayment.getJSONObject(i));
                                    // Uses the same grouping as getListingMenu: the last money
                                    // entry wins, and types outside the four are dropped.
                                    if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeMoney) {
                                        paymentMethodMoney = paymentMethod;
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeDebit) {
                                        paymentMethodDebit.add(paymentMethod);
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeCredit) {
                                        paymentMethodCredit.add(paymentMethod);
                                    } else if (paymentMethod.type == PaymentMethod.PaymentMethodType.PaymentMethodTypeOther) {
                                        paymentMethodOther.add(paymentMethod);
                                    }
                                } catch (JSONException e) {
                                    callback.onFailure(ApiError.genericError());
                                    return;
                                }
                            }
                            // As in getListingMenu, a missing or null onlinePayment gives an empty
                            // list.
                            ArrayList<PaymentMethod> paymentMethodOnline = new ArrayList<>();
                            if (data.getJSONObject("listing").has("onlinePayment") && !data.getJSONObject("listing").isNull("onlinePayment")) {
                                JSONArray onlinePayment = data.getJSONObject("listing").getJSONArray("onlinePayment");
                                for (int i = 0; i < onlinePayment.length(); i++) {
                                    paymentMethodOnline.add(PaymentMethod.methodOnline(onlinePayment.getJSONObject(i)));
                                }
                            }
                            ArrayList<OnlinePaymentMethod> onlinePaymentMethods = new ArrayList<>();
                            // Each saved card becomes an OnlinePaymentMethod. One card that fails
                            // to parse fails the whole reply through the outer catch.
                            for (int i = 0; i < data.getJSONArray("cards").length(); i++) {
                                onlinePaymentMethods.add(new OnlinePaymentMethod(data.getJSONArray("cards").getJSONObject(i)));
                            }
                            // Pix is reported as available only when the listing's hasPix flag and
                            // the local PreferenceData.hasPix() setting are both true.
                            callback.onSuccess(paymentMethodMoney,
                                    paymentMethodDebit,
                                    paymentMethodCredit,
                                    paymentMethodOnline,
                                    paymentMethodOther,
                                    listing.hasPix && PreferenceData.hasPix(),
                                    onlinePaymentMethods);

                        } catch (JSONException e1) {
                            callback.onFailure(ApiError.genericError());
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                }
        );
    }
}
