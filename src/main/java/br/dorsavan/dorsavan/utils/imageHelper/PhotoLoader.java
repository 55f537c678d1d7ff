/*
 * Fetches one bitmap for a URL, first from the file cache and otherwise by an HTTP download
 * written into that cache, then stores it in the memory cache. When built with a view and UUID, it
 * first checks the view's key tag and abandons the work if the view now belongs to another
 * request. run is the thread-pool entry point and also notifies the listener; AsyncTask callers
 * use loadBitmap alone.
 */
package br.dorsavan.dorsavan.utils.imageHelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.imageDownloader.ImageDownloaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoLoader implements Runnable {

    private ImageView   view;
    private Bitmap      bitmap;
    private String      url;
    private String      uuid;
    /**
     * Set only by the four-argument constructor; without it, run loads the bitmap but notifies no
     * one.
     */
    private ImageHelper.ImageHelperListener     listener;

    public PhotoLoader(String url, ImageView imageView, String uuid) {
        this.url = url;
        this.view = imageView;
        this.uuid = uuid;
    }

    public PhotoLoader(String url, ImageView imageView, String uuid, ImageHelper.ImageHelperListener listener) {
        this.url = url;
        this.view = imageView;
        this.uuid = uuid;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Thread Run
        loadBitmap();
        if(listener != null && bitmap != null) {
            listener.didDownloadImage(bitmap, url);
        }
    }

    public Bitmap loadBitmap() {

        try {

            if(view != null && uuid != null) {
                // Check if is the right imageView
                String key = (String) view.getTag(R.id.image_view_key);
                // A different key means a later request replaced this one, so nothing is
                // downloaded.
                if(!uuid.equals(key)) {
                    // View was reused for another image
                    return null;
                }
            }

            bitmap = getBitmap(url);
            ImageHelper.memoryCache.put(url, bitmap);

        }
        catch(Exception e) {

        }

        return bitmap;
    }

    // Loads the image from the file cache, or downloads it into the cache
    public static Bitmap getBitmap(String url) {

        // From Cache
        final File f    = ImageHelper.fileCache.getFile(url);

        Bitmap b;

        try {

            b        = decodeFile(f);

            if(b != null)
                return b;

            // From Web
            System.out.print("DOWNLOAD IMAGE:" + url);

            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            // Connect and read each time out after 30000 ms; a failure in getInputStream, such as
            // an HTTP error status, goes to the outer catch and yields null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is=conn.getInputStream();

            OutputStream os = null;
            try {
                os = new FileOutputStream(f);
                // CopyStream wraps read and write errors in a RuntimeException, which the catch
                // below handles.
                ImageDownloaderUtils.CopyStream(is, os);
                os.close();
                b = decodeFile(f);
            }
            catch (Exception e) {
                // If the cache file could not be opened, the image is decoded straight from the
                // network stream instead.
                if(os == null) {
                    b =  BitmapFactory.decodeStream(is);
                } else {
                    // A copy that stopped part way leaves an incomplete cache file.
                    try { os.close(); } catch (IOException ignored) { }
                    f.delete();
                    b = null;
                }
            }
            finally {
                // Runs on every outcome, so the connection is released even after a partial copy.
                try { is.close(); } catch (IOException ignored) { }
                conn.disconnect();
            }

            return b;

        } catch(Throwable e) {
            e.printStackTrace();
            // Large decodes can exhaust memory; clearing the memory cache and requesting GC frees
            // space for later loads, but this call still returns null.
            if(e instanceof OutOfMemoryError) {
                ImageHelper.memoryCache.clear();
                System.gc();
            }
            return null;
        }
    }


    public static Bitmap decodeFile(File f) {

        try {

            // Decode image size
            BitmapFactory.Options o 			= new BitmapFactory.Options();
            // This pass reads only the dimensions and allocates no pixels.
            o.inJustDecodeBounds = true;

            // A missing cache file throws FileNotFoundException, which is caught silently and
            // gives null: the cache miss that getBitmap relies on.
            FileInputStream stream1             = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            final int WIDTH_FITLER              = o.outWidth;
            final int HEIGHT_FITLER             = o.outHeight;

            o                                   = new BitmapFactory.Options();
            // Sample size 1 decodes at full resolution, so memory use grows with width times
            // height.
            o.inSampleSize = 1;


            FileInputStream imageInputStream    = new FileInputStream(f);
            Bitmap bitmap                       = BitmapFactory.decodeStream(imageInputStream, null, o);

            imageInputStream.close();

            return bitmap;

        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }


    public Bitmap bitmap() {
        return bitmap;
    }

    public String getUrl() {
        return url;
    }
}
