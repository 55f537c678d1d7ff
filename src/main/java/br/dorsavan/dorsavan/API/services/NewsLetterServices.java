/*
 * Fetches newsletters, marks one as read on the server and computes how many newsletters are open.
 * The read state of city news is tracked locally in PreferenceData. getNews reads isNewsNew for
 * each city item and then calls setNewsOld on it. getOpen applies the same isNewsNew check to the
 * server's cityIds, adds the matches to the server count and saves the total with setNewsCount.
 * All three requests are authenticated.
 */
package br.dorsavan.dorsavan.API.services;

import android.content.Context;

import br.dorsavan.dorsavan.API.ApiConnector;
import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.models.NewsLetter;
import br.dorsavan.dorsavan.API.services.callbacks.AppDataCallback;
import br.dorsavan.dorsavan.API.services.callbacks.IntegerCallback;
import br.dorsavan.dorsavan.API.services.callbacks.MessageCallback;
import br.dorsavan.dorsavan.API.services.callbacks.NewsLetterCallback;
import br.dorsavan.dorsavan.utils.PreferenceData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsLetterServices {

    /**
     * Loads one page of newsletters as a city list and a general list. Both the "city" and "news"
     * arrays must be present; otherwise the caller gets an ApiError carrying the exception
     * message.
     */
    public static void getNews(final Context context, int page, final NewsLetterCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "newsLetter",
                params,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            JSONArray news = data.getJSONArray("city");
                            ArrayList<NewsLetter> cityNews = new ArrayList<>();
                            for (int i = 0; i < news.length(); i++) {
                                NewsLetter n = new NewsLetter(news.getJSONObject(i));
                                // The read flag comes from isNewsNew before setNewsOld runs for
                                // the same id, so it reflects the stored state from before this
                                // fetch.
                                n.read = !PreferenceData.isNewsNew(n.id);
                                cityNews.add(n);
                                PreferenceData.setNewsOld(n.id);
                            }
                            JSONArray globalNews = data.getJSONArray("news");
                            ArrayList<NewsLetter> globalNewsArrayList = new ArrayList<>();
                            for (int i = 0; i < globalNews.length(); i++) {
                                // General news get no read flag from PreferenceData and keep
                                // whatever the NewsLetter constructor sets.
                                globalNewsArrayList.add(new NewsLetter(globalNews.getJSONObject(i)));
                            }
                            callback.onSuccess(cityNews, globalNewsArrayList);
                        } catch (JSONException e) {
                            callback.onFailure(new ApiError(e.getMessage()));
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
     * Posts to newsLetter/read/{id} and passes the server's "message" string to the callback. A
     * null callback is allowed, and the reply is then ignored.
     */
    public static void read(final Context context, final long newsLetterId, final MessageCallback callback) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.POST,
                "newsLetter/read/" + newsLetterId,
                null,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        if (callback != null) {
                            try {
                                callback.onSuccess(data.getString("message"));
                            } catch (JSONException e) {
                                // A reply without a "message" string is reported as a failure
                                // carrying the exception message.
                                callback.onFailure(new ApiError(e.getMessage()));
                            }
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }
        );

    }

    /**
     * Computes the number of open newsletters. The count is stored with
     * PreferenceData.setNewsCount before the callback runs, and the callback may be null.
     */
    public static void getOpen(final Context context, final IntegerCallback callback) {
        ApiConnector.connectWithMethod(
                context,
                ApiConnector.ConnectionMethod.GET,
                "newsLetter/open",
                null,
                true,
                new AppDataCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            int openCount = data.getInt("count");
                            // City news not seen locally yet also count as open
                            JSONArray openLetterIds = data.getJSONArray("cityIds");
                            // For count 3 and cityIds [7, 8] where only 8 passes isNewsNew,
                            // openCount becomes 4.
                            for (int i = 0; i < openLetterIds.length(); i++) {
                                if (PreferenceData.isNewsNew(openLetterIds.getLong(i))) {
                                    openCount++;
                                }
                            }
                            // The count is saved even when the callback is null. A reply missing
                            // "count" or "cityIds" throws before this line, so the stored count
                            // stays unchanged.
                            PreferenceData.setNewsCount(openCount);
                            if (callback != null) {
                                callback.onSuccess(openCount);
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(new ApiError(e.getMessage()));
                            }
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {

                    }

                    @Override
                    public void onFailure(ApiError error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                }
        );
    }

}
