/*
 * Keeps decoded bitmaps in an LruCache whose limit is the Builder's kilobyte count, 1024 by
 * default, and weighs each entry in kilobytes.
 */
package funny.song.equalizer.music.player.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps, sized in kilobytes by its Builder.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;

    public ImageCache(Builder builder) {
        memoryCache = new LruCache<String, Bitmap>(builder.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Floors the weight at 1, so an 800-byte bitmap, which divides to 0, still counts
                // as 1.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void flush() {
        memoryCache.evictAll();
    }

    public static class Builder {
        private int memCacheSize = 1024;

        public void setMemCacheSize(int kilobytes) {
            memCacheSize = kilobytes;
        }
    }
}
