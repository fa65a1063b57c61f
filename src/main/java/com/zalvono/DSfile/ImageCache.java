/*
 * Process-wide bitmap cache keyed by string. Each entry stores the time of its last add or read.
 * After every add, the heap fill ratio is checked; above 0.7, freeCache removes the entries with
 * the oldest times until about half of the cached bitmap bytes are gone. Reads refresh the time,
 * so recently used bitmaps are kept longest.
 */
package com.zalvono.DSfile;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Pair;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ImageCache {
    /**
     * Every access to the map synchronizes on the map itself. The 50 is only the initial capacity;
     * the number of entries is limited by freeCache, not by a fixed count.
     */
    private final HashMap<String, Pair<Bitmap, Long>> mBitmapCache = new HashMap<String, Pair<Bitmap, Long>>(CACHE_CAPACITY);
    private static final int CACHE_CAPACITY = 50;

    private static ImageCache instance = null;
    /**
     * Prevents a new freeCache from starting from addBitmap while a previous one has not yet
     * cleared the flag.
     */
    private boolean isCleanCache = false;

    private ImageCache() {
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            synchronized (ImageCache.class) {
                if (instance == null) {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    public void cleanCache() {
        synchronized (mBitmapCache) {
            mBitmapCache.clear();
        }
        System.gc();
    }

    public void addBitmap(String key, Bitmap bitmap) {
        if (null == bitmap)
            return;
        synchronized (mBitmapCache) {
            mBitmapCache.put(key, new Pair<Bitmap, Long>(bitmap, System.currentTimeMillis()));
        }
        // For example, a ratio of 0.75 starts a cleanup, while 0.7 exactly does not.
        boolean isNeedClean = this.getFillRatio() > 0.7? true: false;
        if (isNeedClean && !isCleanCache) {
            isCleanCache = true;
            freeCache();
        }
    }

    public Bitmap getBitmap(String key) {
        synchronized (mBitmapCache) {
            Pair<Bitmap, Long> pair = mBitmapCache.get(key);
            Bitmap bitmap = null;
            if (pair != null && pair.first != null) {
                if (!pair.first.isRecycled()) {
                    bitmap = pair.first;
                    // Putting the entry again refreshes its time. A recycled bitmap returns null
                    // but stays in the map.
                    mBitmapCache.put(key, new Pair<Bitmap, Long>(bitmap, System.currentTimeMillis()));
                }
            }
            return bitmap;
        }
    }

    /*
     * @brief ratio of used memory to the maximum available memory
     */
    public double getFillRatio() {
        long max = Runtime.getRuntime().maxMemory();   //the maximum amount of memory that the virtual machine will attempt to use
        long nativeUsed = Debug.getNativeHeapAllocatedSize();
        long dalvikUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // The larger of managed-heap use and native-heap use counts as used. With a 256 MB
        // maximum, 100 MB managed and 150 MB native, the ratio is 150/256, about 0.59.
        long used = dalvikUsed>nativeUsed? dalvikUsed : nativeUsed;
        return (double) used / (double) max;
    }
    /*
     * @brief clean old cache
     */
    public void freeCache() {
        // Groups keys by timestamp in a TreeMap, so iteration visits the oldest first, and sums
        // each bitmap's rowBytes times height.
        SortedMap<Long, List<String>> sortedTextureCollection = new TreeMap<Long, List<String>>();

        int memoryUsage = 0;
        synchronized (mBitmapCache) {
            for (String filename : mBitmapCache.keySet()) {
                Pair<Bitmap, Long> pair = mBitmapCache.get(filename);
                List<String> names = sortedTextureCollection.get(pair.second);
                if (names == null) {
                    names = new ArrayList<String>();
                    sortedTextureCollection.put(pair.second, names);
                }
                names.add(filename);
                memoryUsage += pair.first.getRowBytes() * pair.first.getHeight();
            }

            // The target is half the total. With four 1 MB bitmaps, allowSize is 2 MB, so the two
            // oldest are removed.
            int allowSize = memoryUsage / 2;
            Iterator<Map.Entry<Long, List<String>>> iterator = sortedTextureCollection.entrySet().iterator();
            while (allowSize > 0 && iterator.hasNext()) {
                Map.Entry<Long, List<String>> entry = iterator.next();
                for (String filename : entry.getValue()) {
                    if (allowSize <= 0)
                        break;
                    Pair<Bitmap, Long> pair = mBitmapCache.get(filename);
                    Bitmap toDelete = pair.first;
                    mBitmapCache.remove(filename);
                    allowSize -= toDelete.getRowBytes() * toDelete.getHeight();
                }
            }
        }
        isCleanCache = false;
        System.gc();
    }
}
