package br.dorsavan.dorsavan.utils.imageDownloader;

import android.content.Context;

import br.dorsavan.dorsavan.utils.Utils;

import java.io.File;

/**
 * Downloaded images, one file per URL, in an "images" folder of the app's cache directory.
 */
public class FileCache {

    private File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * The file may not exist yet; the name is the MD5 of the URL.
     */
    public File getFile(String url) {
        return new File(cacheDir, Utils.md5(url));
    }
}
