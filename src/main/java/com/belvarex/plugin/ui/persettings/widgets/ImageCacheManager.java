/*
 * Holds one process-wide image cache and a Volley ImageLoader built on it. getInstance lazily
 * creates the single instance, and init must run before use. init picks a disk or memory LRU cache
 * and passes it, with the shared request queue, into the ImageLoader. getBitmap and putBitmap read
 * and write that same cache object under keys from getCacheKey, while getImage hands loading to
 * the loader, which also uses that cache.
 */
package com.belvarex.plugin.ui.persettings.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.belvarex.plugin.myvolleytools.VolleyRequestQueueSingleton;

public class ImageCacheManager {

    public enum CacheType {
        DISK, MEMORY
    }

    // 单例对象
    private static ImageCacheManager mInstance;

    // ImageLoader对象
    private ImageLoader mImageLoader;

    // Volley提供的ImageCache接口
    private ImageLoader.ImageCache mImageCache;

    // 单例模式
    public static ImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImageCacheManager();
        }
        return mInstance;
    }

    /**
     * 初始化ImageCacheManager的缓存和ImageLoader
     *
     * @param context           应用程序context
     * @param uniqueName        用于磁盘缓存的目录的名称
     * @param cacheSize         缓存大小(in bytes)
     * @param compressFormat    bitmap压缩格式
     * @param quality           压缩质量 (0-100)
     * @param cacheType         缓存方式 DISK/MEMORY
     */
    public void init(Context context, String uniqueName, int cacheSize,
                     Bitmap.CompressFormat compressFormat, int quality, CacheType cacheType) {
        // MEMORY falls through into default, so MEMORY and any unlisted value both end with a
        // BitmapLruImageCache of cacheSize; a null cacheType makes the switch itself throw
        // NullPointerException.
        switch (cacheType) {
            // 使用DiskLruImageCache
            case DISK:
                mImageCache = new DiskLruImageCache(context, uniqueName, cacheSize, compressFormat, quality);
                break;
            // 使用BitmapLruImageCache
            case MEMORY:
                mImageCache = new BitmapLruImageCache(cacheSize);
            default :
                mImageCache = new BitmapLruImageCache(cacheSize);
                break;
        }
        // 创建mImageLoader对象
        mImageLoader = new ImageLoader(VolleyRequestQueueSingleton.getInstance(context).getRequestQueue(),
                mImageCache);
    }

    /**
     * 返回相应key的bitmap，缓存未初始化时返回null
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        try {
            // Keys always use 0 for width and height. Before init, mImageCache is null and the
            // caught NullPointerException makes the result null; a null url ends the same way.
            bitmap = mImageCache.getBitmap(getCacheKey(url, 0 , 0));
        }
        catch (NullPointerException e) {
        }
        return bitmap;
    }

    /**
     * 放入指定key和bitmap，缓存未初始化时忽略
     */
    public void putBitmap(String url, Bitmap bitmap) {
        try {
            mImageCache.putBitmap(getCacheKey(url, 0 , 0), bitmap);
        }
        catch (NullPointerException e) {
        }
    }

    /**
     * 返回缓存的键(url)
     *
     * @param url url
     * @param maxWidth 允许的最大width
     * @param maxHeight 允许的最大height
     */
    private String getCacheKey(String url, int maxWidth, int maxHeight) {
        // For url "a.png" the key is "#W0#H0a.png"; url length plus 12 only presizes the builder.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }

    /**
     * Throws NullPointerException if init has not run, because mImageLoader is still null.
     */
    public void getImage(String imagePath, final ImageLoader.ImageListener listener) {
        // 通过ImageLoader载入bitmap
        mImageLoader.get(imagePath, listener);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    private String createKey(String url) {
        return String.valueOf(url.hashCode());
    }

}
