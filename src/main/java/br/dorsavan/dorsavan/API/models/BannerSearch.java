/*
 * Holds one search banner read from JSON, with an optional video and an optional countdown text.
 * The video loads lazily: getMp and getCloneMp each ask MediaLibrary for a player, keep it once
 * prepared, and store one pending listener that is called when preparation finishes and then
 * cleared. Once a player exists, later calls hand it to their listener at once. timeToEnd builds
 * the countdown text on first use and caches it in timeToEndString.
 */
package br.dorsavan.dorsavan.API.models;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import br.dorsavan.dorsavan.utils.MediaLibrary;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerSearch {
    public static final double SIZE_RATIO = 0.25;
    public static final double SIZE_RATIO_VIDEO = 0.75;

    public String endpoint;
    public String name;
    public String iconUrl;

    public String videoUrl;
    private MediaPlayer mediaPlayer;

    private MediaPlayer cloneMediaPlayer;

    public boolean product;
    public String header;
    public String text;

    public Bitmap imageBitmap;
    public boolean listingCupom;

    private int timeToEnd;
    private String timeToEndString;

    /**
     * "endpoint", "name", "icon", "product" and "listingCupom" are required. The optional text
     * keys become null, not "", when they are JSON null or empty. An empty endpoint makes
     * charAt(0) throw.
     */
    public BannerSearch(JSONObject jsonBanner) throws JSONException {
        endpoint = jsonBanner.getString("endpoint");
        // Strips one leading slash, so "/centro" is stored as "centro".
        if (endpoint.charAt(0) == '/') {
            endpoint = endpoint.substring(1);
        }

        name = jsonBanner.getString("name");
        iconUrl = jsonBanner.getString("icon");

        if (!jsonBanner.isNull("videoUrl") && jsonBanner.getString("videoUrl").length() > 0) {
            videoUrl = jsonBanner.getString("videoUrl");
        }

        // Flags arrive as integers, and only 1 counts as true.
        product = jsonBanner.getInt("product") == 1;
        if (!jsonBanner.isNull("header") && jsonBanner.getString("header").length() > 0) {
            header = jsonBanner.getString("header");
        }
        if (!jsonBanner.isNull("text") && jsonBanner.getString("text").length() > 0) {
            text = jsonBanner.getString("text");
        }
        listingCupom = jsonBanner.getInt("listingCupom") == 1;
        if (jsonBanner.has("time_to_end")) {
            timeToEnd = jsonBanner.getInt("time_to_end");
        } else {
            // -1 marks a banner without a countdown.
            timeToEnd = -1;
        }
        timeToEndString = null;
    }

    /**
     * Returns null when there is no countdown. total is divided by 60 to get hours and hours by 24
     * to get days; for example, total 3000 gives 50 hours, 2 days and "2 dias". Once set, the
     * string is returned without being rebuilt. If no branch matches, it stays null and the next
     * call computes again.
     */
    public String timeToEnd() {
        if (timeToEndString != null || timeToEnd == -1) {
            return timeToEndString;
        }
        int total = timeToEnd;
        int hours = total / 60;
        int days = hours / 24;

        hours = hours - (days * 24);
        int minutes = total - (hours * 24);
        if (days > 0) {
            if (days == 1) {
                timeToEndString = String.format("%d %s", days, "dia");
            } else {
                timeToEndString = String.format("%d %s", days, "dias");
            }

        } else if (hours > 0) {
            timeToEndString = String.format("%d horas", hours);
        } else if (minutes > 0) {
            timeToEndString = String.format("%d minutos", minutes);
        }


        return timeToEndString;
    }

    /**
     * Only one caller can wait at a time: a second call before preparation finishes replaces this
     * listener and starts another load.
     */
    private MediaPlayer.OnPreparedListener mediaPrepareListener;

    /**
     * Does nothing when videoUrl is null, so the listener is never called in that case.
     */
    public void getMp(MediaPlayer.OnPreparedListener listener) {
        if (mediaPlayer == null && videoUrl != null) {
            if (listener != null) {
                mediaPrepareListener = listener;
            }
            MediaLibrary.getMedia(
                    videoUrl,
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer preparedPlayer) {
                            mediaPlayer = preparedPlayer;
                            if (mediaPrepareListener != null) {
                                mediaPrepareListener.onPrepared(preparedPlayer);
                                mediaPrepareListener = null;
                            }

                        }
                    }
            );
        } else if (mediaPlayer != null && listener != null) {
            listener.onPrepared(mediaPlayer);
        }

    }

    private MediaPlayer.OnPreparedListener cloneMediaPrepareListener;

    /**
     * Same pattern as getMp, but it builds a separate player through MediaLibrary.buildMedia. That
     * player is kept apart from the one getMp caches and has its own pending listener.
     */
    public void getCloneMp(MediaPlayer.OnPreparedListener listener) {
        if (cloneMediaPlayer == null && videoUrl != null) {
            if (listener != null) {
                cloneMediaPrepareListener = listener;
            }
            MediaLibrary.buildMedia(
                    videoUrl,
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer preparedPlayer) {
                            cloneMediaPlayer = preparedPlayer;
                            if (cloneMediaPrepareListener != null) {
                                cloneMediaPrepareListener.onPrepared(preparedPlayer);
                                cloneMediaPrepareListener = null;
                            }

                        }
                    },
                    false
            );
        } else if (cloneMediaPlayer != null && listener != null) {
            listener.onPrepared(cloneMediaPlayer);
        }

    }
}
