/*
 * Shows head images through Universal Image Loader with one shared set of display options, using a
 * lazily created singleton that keeps the first Context it receives. Any non-network string is
 * treated as a drawable resource name in the plugin package.
 */
package com.belvarex.plugin.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvarex.plugin.R;

public class UILManager {
    private static UILManager uilManager = null;
    private static Context context = null;
    private static DisplayImageOptions options = null;

    private UILManager(Context context){
        // The static Context is set only once, so later contexts cannot replace it.
        if(this.context == null){
            this.context = context;
        }
        if(options == null){
            // The head drawable appears while loading and on failure; RGB_565 uses 2 bytes per
            // pixel instead of 4.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.login_head)
                    .showImageOnFail(R.drawable.login_head)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static UILManager getInstance(Context context) {
        if (uilManager == null) {
            uilManager = new UILManager(context);
        }
        return uilManager;
    }

    public  void loadHeadImage(String imageUrl, ImageView imageView){
        String imageUri = imageUrl;
        if(!URLUtil.isNetworkUrl(imageUrl) && imageUrl!=null){
            int imageResource = context.getResources().getIdentifier(imageUri, "drawable", "com.belvarex.plugin");
            imageUri = "drawable://" + imageResource;
        }
        ImageLoader.getInstance().displayImage(imageUri, imageView, options);
    }

}
