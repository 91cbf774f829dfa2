/*
 * Decodes a raw resource into a Bitmap, asking for ALPHA_8, closes the stream, and can wrap the
 * result in a BitmapDrawable.
 */
package com.belvarex.plugin.utils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class DecodeStreamUtil {
    public static Bitmap getBitmap(int res_id, Resources res) {
        InputStream is = res.openRawResource(res_id);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ALPHA_8 is only a preference; the decoder may return another config when it can't meet
        // it.
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        Bitmap bm = BitmapFactory.decodeStream(is, null, options);
        try {
            // A failed close is only printed; the decoded bitmap is still returned.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bm;
    }
    
    public static Drawable getDrawable(int res_id, Resources res){
    	return new BitmapDrawable(DecodeStreamUtil.getBitmap(res_id, res));
    }
}
