/*
 * Runnable that, when run, puts a loaded bitmap into an ImageView only if the view's MD5 tag still
 * matches the bitmap's URL, optionally starting a fade-in animation.
 */
package br.dorsavan.dorsavan.utils.imageHelper;

import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.Utils;

public class BitmapDisplayer implements Runnable {

    private Bitmap      bitmap;
    private ImageView   view;
    private boolean     animate;
    private String      url;

    public BitmapDisplayer(Bitmap bitmap, ImageView imageView, boolean animate, String url) {
        this.bitmap     = bitmap;
        this.view       = imageView;
        this.animate    = animate;
        this.url        = url;
    }

    @Override
    public void run() {

        if (bitmap == null) {
            return;
        }

        String md5 = (String) view.getTag(R.id.image_md5_url);

        // ImageHelper tags the view with the MD5 of its latest requested URL; a missing or
        // different tag means this bitmap belongs to an older request and is dropped.
        if (md5 == null || md5.compareTo(Utils.md5(url)) != 0) {
            return;
        }

        view.setImageBitmap(bitmap);

        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in));
        }

    }
}
