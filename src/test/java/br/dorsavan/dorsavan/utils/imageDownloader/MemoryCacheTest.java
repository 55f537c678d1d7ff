/*
 * Fills a MemoryCache sized for exactly two 10x10 ARGB_8888 bitmaps (400 bytes each, 800 in all)
 * and checks that a third put evicts the entry read least recently, not the one put first.
 */
package br.dorsavan.dorsavan.utils.imageDownloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

    @Test
    public void dropsLeastRecentlyUsedPastItsByteLimit() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        MemoryCache cache = new MemoryCache(2L * bitmap.getByteCount());

        cache.put("a", bitmap);
        cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        cache.get("a"); // "b" is now the least recently used
        cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

        assertNotNull(cache.get("a"));
        assertNull(cache.get("b"));
        assertNotNull(cache.get("c"));
    }
}
