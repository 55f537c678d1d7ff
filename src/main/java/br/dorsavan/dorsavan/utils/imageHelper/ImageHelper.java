/*
 * Loads bitmaps for ImageViews and listeners through a memory cache, a file cache and network
 * downloads, sharing static caches, a five-thread pool and a Handler. initImageHelper must run
 * first, since it creates the pool and caches. View requests set the placeholder, an MD5 tag and a
 * UUID tag; PhotoLoader then fetches the bitmap, and BitmapDisplayer shows it only if the tags
 * still match. buildUrl and getHash produce signed, resized image URLs from a path and domain.
 */
package br.dorsavan.dorsavan.utils.imageHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.widget.ImageView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.LogUtil;
import br.dorsavan.dorsavan.utils.Utils;
import br.dorsavan.dorsavan.utils.imageDownloader.FileCache;
import br.dorsavan.dorsavan.utils.imageDownloader.MemoryCache;

import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ImageHelper {

    public static final String LOG_TAG = "ImageHelper";

    /**
     * Created when the class loads, so it posts to the looper of the thread that first touches
     * ImageHelper; displayers and deferred URL builds run there.
     */
    private static Handler                handler    = new Handler();
    private static ExecutorService        executorService;

    public static FileCache               fileCache;
    public static MemoryCache             memoryCache;
    private static ImageHelper            inst;

    /**
     * Colour resource set while a view waits for its image, and left in place when the URL is
     * null.
     */
    private static Integer              placeholder = R.color.appRedDark;


    /**
     * Builds the instance on the first call only; later calls return it and ignore their context.
     */
    public static ImageHelper initImageHelper(Context context) {
        if(inst == null)
            inst = new ImageHelper(context);
        return  inst;
    }

    /**
     * Assigns the static pool and caches, so each construction replaces the ones every caller
     * shares.
     */
    public ImageHelper(Context context) {
        executorService = Executors.newFixedThreadPool(5);
        fileCache       = new FileCache(context);
        memoryCache     = new MemoryCache();
    }


    public static void loadImageForView(final ImageView view, final String path, final String domain) {

        if(path == null || domain == null) {
            loadImageForViewWithUrl(view, null);
            return;
        }

        // Posting defers building the URL until the handler runs, so the view's width and height
        // are read then; a view not yet laid out still reports 0.
        handler.post(new Runnable() {
            @Override public void run() {
                String url = buildUrl(path, domain, view.getWidth(), view.getHeight());
                loadImageForViewWithUrl(view, url);
            }
        });

    }

    public static void loadImageForViewWithSize(final ImageView view, final String path, final String domain, final int width, final int height) {

        if(path == null || domain == null) {
            loadImageForViewWithUrl(view, null);
            return;
        }

        handler.post(new Runnable() {
            @Override public void run() {
                String url = buildUrl(path, domain, width, height);
                loadImageForViewWithUrl(view, url);
            }
        });

    }

    /**
     * Once an instance exists, the view is retagged before any other step, which lets
     * BitmapDisplayer reject bitmaps from earlier calls on the same recycled view.
     */
    public static void loadImageForViewWithUrl(final ImageView view, String url) {

        if(inst == null)
            return;

        // MD5 Key image view url
        view.setTag(R.id.image_md5_url, Utils.md5(url));

        // Bitmap Memory Cache
        Bitmap bitmap = memoryCache.get(url);

        // A memory hit is still posted rather than set directly, and shown without the fade-in.
        if (bitmap != null) {

            BitmapDisplayer bd = new BitmapDisplayer(bitmap, view, false, url);
            handler.post(bd);
            return;
        }

        view.setImageResource(placeholder);

        if(url != null) {

            ImageHelper.ImageHelperListener listener = new ImageHelper.ImageHelperListener() {
                public void didDownloadImage(Bitmap bitmap, String url) {
                    BitmapDisplayer bd = new BitmapDisplayer(bitmap, view, true, url);
                    handler.post(bd);
                }
            };

            // Uses the thread pool, so the listener runs on a pool thread and posts the displayer
            // back through the handler.
            inst.downloadImageExecute(url, view, listener, false);

        }
    }



    public static void downloadImage(String url, ImageHelperListener listener) {
        if(inst == null)
            return;
        inst.downloadImageExecute(url, null, listener, false);
    }

    /**
     * Routes a download through an AsyncTask instead of the pool, so the listener is called on the
     * main thread and only for a non-null bitmap.
     */
    public static void downloadImageHandler(String url, ImageHelperListener listener) {
        if(inst == null)
            return;
        inst.downloadImageExecute(url, null, listener, true);
    }

    private void downloadImageExecute(String url, ImageView view, ImageHelperListener listener, boolean handler) {

        // The literal string "null" is treated like a missing URL and reported at once with a null
        // bitmap.
        if(url == null || url.equals("null")) {
            listener.didDownloadImage(null, url);
            return;
        }

        String uuid = null;
        // A fresh UUID per request lets PhotoLoader skip the download if the view has since been
        // given another request.
        if(view != null) {
            // Save uuid
            uuid = UUID.randomUUID().toString();
            view.setTag(R.id.image_view_key, uuid);

        }

        // Memory Cache
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            listener.didDownloadImage(bitmap, url);
        else {
            if(handler) {

                PhotoLoaderTask task = new PhotoLoaderTask(new PhotoLoader(url, view, uuid), listener);
                try {
                    task.execute();
                }
                catch (Exception e) {
                    // A failure to start the task is only printed, so the listener is not called
                    // for that request.
                    e.printStackTrace();
                }

            }
            else {
                PhotoLoader photoLoader = new PhotoLoader(url, view, uuid, listener);
                executorService.submit(photoLoader);
            }
        }
    }



    /**
     * Blocks the calling thread; a miss goes to the file cache or network, and the result is not
     * stored in the memory cache. initImageHelper must have run, since memoryCache is used
     * directly.
     */
    public static Bitmap downloadImageInline(String url) {
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            return bitmap;
        else
            return PhotoLoader.getBitmap(url);
    }


    public static String buildUrl(String path, String domain, int w, int h) {
        // For path "a/b.jpg" at 200x100 this gives "200x100/center/middle/smart/a/b.jpg", and the
        // URL becomes domain/hash/that string.
        String path_resized = w + "x" + h + "/center/middle/smart/" + path;
        String hash = getHash(path_resized);
        String url = String.format("%s/%s/%s", domain, hash, path_resized);
        // The URL is formatted before this check but returned only when hashing succeeded;
        // otherwise the result is null.
        if (hash != null) {
            if (Utils.isDebug()) {
                LogUtil.log(LOG_TAG, w + "x" + h);
                LogUtil.log(LOG_TAG, url);
            }
            return url;
        }
        return null;
    }

    /**
     * Signs data with HMAC-SHA1 over its ASCII bytes and encodes the digest as URL-safe Base64
     * with line breaks removed; any failure is logged and yields null.
     */
    private static String getHash(String data) {

        try {

            // Encoder
            Charset asciiCs = Charset.forName("ASCII");

            // Get an hmac_sha1 Mac instance
            Mac mac = Mac.getInstance("HmacSHA1");

            // Initialize with an hmac_sha1 key from the raw key bytes
            mac.init(new SecretKeySpec(asciiCs.encode("YOUR_IMAGE_HMAC_KEY").array(), "HmacSHA1"));

            // Compute the hmac on input data bytes
            // Base 64 Encode the results, remove \n
            return Base64.encodeToString(mac.doFinal(asciiCs.encode(data).array()), Base64.URL_SAFE).replaceAll("\n", "");

        } catch (Exception e) {
            LogUtil.log("ImageUrlBuilder", e, true);
        }

        return null;

    }




    /****
     * AsyncTask Loader
     */

    class PhotoLoaderTask extends AsyncTask<Void, Integer, Bitmap> {

        private PhotoLoader                 loader;
        private ImageHelperListener         listener;

        /**
         * Holds a PhotoLoader built without a listener, so only onPostExecute delivers the result.
         */
        public PhotoLoaderTask(PhotoLoader l, ImageHelperListener listener) {
            this.loader = l;
            this.listener = listener;
        }


        @Override
        protected void onPreExecute() {
            LogUtil.log("PhotoLoaderTask", "onPreExecute");
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            LogUtil.log("PhotoLoaderTask", "doInBackground");
            return loader.loadBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            LogUtil.log("PhotoLoaderTask", "onPostExecute");
            // A null bitmap, from a failed load or a superseded view, is not reported to the
            // listener.
            if (listener != null && bitmap != null)
                listener.didDownloadImage(bitmap, loader.getUrl());
        }
    }



    /**
     *
     * Helper Interface
     *
     */


    public static interface ImageHelperListener {
        public void didDownloadImage(Bitmap bitmap, String url);
    }

}
