package br.dorsavan.dorsavan.utils.imageDownloader;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps by URL, kept in memory up to a byte limit (a quarter of the heap); the least recently
 * used ones are dropped first. Safe to use from several threads.
 */
public class MemoryCache {

    private final LinkedHashMap<String, Bitmap> cache = new LinkedHashMap<>(16, 0.75f, true);
    private final long limit;
    private long size = 0;

    public MemoryCache() {
        this(Runtime.getRuntime().maxMemory() / 4);
    }

    MemoryCache(long limit) {
        this.limit = limit;
    }

    /**
     * Null when the URL is not cached.
     */
    public synchronized Bitmap get(String id) {
        return cache.get(id);
    }

    /**
     * A null bitmap is not stored.
     */
    public synchronized void put(String id, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Bitmap old = cache.put(id, bitmap);
        if (old != null) {
            size -= old.getByteCount();
        }
        size += bitmap.getByteCount();

        Iterator<Map.Entry<String, Bitmap>> iterator = cache.entrySet().iterator();
        while (size > limit && iterator.hasNext()) {
            size -= iterator.next().getValue().getByteCount();
            iterator.remove();
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }
}
