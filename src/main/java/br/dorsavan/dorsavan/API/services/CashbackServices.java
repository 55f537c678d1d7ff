/*
 * Reads the user's cashback figures from "payments/" paths and passes them to callbacks. All four
 * methods pass true as the connector's boolean argument. The overall balance call also stores some
 * amounts in PreferenceData, so other code can read them without a new request. Amounts are
 * handled as int values taken from keys ending in "InCents". Any JSONException while reading the
 * reply becomes an ApiError carrying the exception message.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiConnector.ConnectionMethod;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.CashbackSpecial;
import br.dorsavan.dorsavan.API.models.CashbackStatement;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackAmountCallback;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackAmountForListingCallback;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackSpecialCallback;
import br.dorsavan.dorsavan.API.services.callbacks.CashbackStatementCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackServices {
    /**
     * Sends no params. The reply must be a JSON object with all six amount keys.
     */
    public static void getCashbackRobin(final Context context,
                                        final CashbackAmountCallback callback) {

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "payments/cashbackBalance", null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Each getInt throws when its key is missing, which goes straight to
                            // the catch.
                            int balance = response.getInt("balanceInCents");
                            int pending = response.getInt("pendingCreditInCents");
                            int debit = response.getInt("debitInCents");

                            //Cashback pendente
                            PreferenceData.setCashbackPendent(pending);
                            //Cashback disponível
                            PreferenceData.setCashbackRobin(balance);
                            // The stored total is the available balance plus the debit. For
                            // example, balanceInCents 1500 and debitInCents 300 store 1800.
                            PreferenceData.setCashbackTotal(balance + debit);

                            //Cashback especial
                            int balanceSpecial = response.getInt("balanceSpecialInCents");
                            int pendingSpecial = response.getInt("pendingSpecialInCents");
                            int debitSpecial = response.getInt("debitSpecialInCents");

                            // Only the special balance is cached. The special pending and debit
                            // amounts reach the caller only through the callback.
                            PreferenceData.setCashbackSpecial(balanceSpecial);

                            // The argument order is regular balance, pending and debit, then the
                            // special balance, pending and debit.
                            callback.onSuccess(balance, pending, debit, balanceSpecial, pendingSpecial, debitSpecial);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

    /**
     * listingId is placed in the path. Only "balanceInCents" is read from the reply, and nothing
     * is cached here.
     */
    public static void getCashbackSpecialForListing(final Context context, long listingId,
                                                    final CashbackAmountForListingCallback callback) {

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "payments/cashbackBalanceForListing/" + listingId, null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            int balance = response.getInt("balanceInCents");
                            callback.onSuccess(balance);
                        } catch (JSONException e) {
                            e.printStackTrace();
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

    /**
     * page is the only param. Statement entries are kept in the order the server returns them.
     */
    public static void getCashbackStatement(final Context context, int page,
                                            final CashbackStatementCallback callback) {

        JSONObject params = new JSONObject();

        try {
            params.put("page", page);
        } catch (JSONException e) {
            callback.onFailure(new ApiError("Parametros inválidos"));
            return;
        }

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "payments/cashbackStatement", params, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        // One bad element fails the whole call, and the partly built list is
                        // dropped.
                        try {
                            ArrayList<CashbackStatement> statementList = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject json = response.getJSONObject(i);
                                statementList.add(new CashbackStatement(json));
                            }

                            callback.onSuccess(statementList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }

    public static void getCashbackSpecial(final Context context,
                                          final CashbackSpecialCallback callback) {

        ApiConnector.connectWithMethod(context, ConnectionMethod.GET, "payments/cashbackSpecialStatement", null, true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {

                    }

                    @Override
                    public void onSuccess(JSONArray response) {
                        try {
                            ArrayList<CashbackSpecial> statementSpecialList = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject json = response.getJSONObject(i);
                                statementSpecialList.add(new CashbackSpecial(json));
                            }

                            // Sorting uses CashbackSpecial's natural ordering, so the order the
                            // callback sees is defined by that class and not by the server.
                            Collections.sort(statementSpecialList);

                            callback.onSuccess(statementSpecialList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure(new ApiError(e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        callback.onFailure(error);
                    }
                });
    }
}
