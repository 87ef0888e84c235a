package app.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;

/**
 * Picasso's in-memory image cache with a byte budget, which can also tell whether it holds a key.
 */
public class MemoryCache implements Cache {

    private final LruCache cache;

    public MemoryCache(int maxByteCount) {
        cache = new LruCache(maxByteCount);
    }

    public boolean contains(String key) {
        return key != null && cache.get(key) != null;
    }

    @Override
    public Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        cache.set(key, bitmap);
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public int maxSize() {
        return cache.maxSize();
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public void clearKeyUri(String keyPrefix) {
        cache.clearKeyUri(keyPrefix);
    }
}
