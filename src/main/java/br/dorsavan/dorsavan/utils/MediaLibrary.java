/*
 * Caches MediaPlayer instances keyed by their data source link, so each link is prepared
 * asynchronously once and then reused. libraryPrep records whether the player stored under a link
 * in library has finished preparing. getMedia checks both maps and builds a new player only when
 * none is cached.
 */
package br.dorsavan.dorsavan.utils;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaLibrary {
    public static Map<String, Boolean> libraryPrep = new HashMap<>();
    public static Map<String, MediaPlayer> library = new HashMap<>();

    public static void buildMedia(final String link, final MediaPlayer.OnPreparedListener listener, final boolean save) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (save)
                libraryPrep.put(link, false);

            player.setDataSource(link);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (save)
                        libraryPrep.put(link, true);
                    listener.onPrepared(mp);
                }
            });
            player.prepareAsync();
            if (save)
                library.put(link, player);
        } catch (IOException e) {
            player.release();
            e.printStackTrace();
        }
    }

    public static void getMedia(String link, MediaPlayer.OnPreparedListener listener) {
        if (library.containsKey(link)) {
            // A player that is still preparing is cached but not ready, so this listener is not
            // called now. Only the listener passed to the first build receives the prepared
            // callback.
            if (libraryPrep.get(link)) {
                listener.onPrepared(library.get(link));
            }
        } else
            buildMedia(link, listener, true);
    }
}
