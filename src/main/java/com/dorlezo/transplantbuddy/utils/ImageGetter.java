/*
 * Supplies drawables for images referenced in HTML text by downloading each one through the shared
 * Volley queue and scaling it to 90% of the given screen width. getDrawable blocks until the
 * download completes and returns null if it fails.
 */
package com.dorlezo.transplantbuddy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.webkit.URLUtil;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;
import com.dorlezo.transplantbuddy.api.ApiConstants;

import java.util.concurrent.ExecutionException;

public class ImageGetter implements Html.ImageGetter {
    Context context;
    float screenWidth;

    public ImageGetter(Context c, float screenWidth) {
        context = c;
        this.screenWidth = screenWidth;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = null;
        try {
        
	        String sourceUrl = source;
	        // A source that is not a full URL is treated as a path on ApiConstants.BASE_URL.
	        if (!URLUtil.isValidUrl(source)) {
	        	sourceUrl = ApiConstants.BASE_URL + source;
	        }
	
	        RequestFuture<Bitmap> future = RequestFuture.newFuture();
	        // The future serves as both success and error listener; max width and height of 0
	        // request the bitmap unscaled, and RGB_565 drops alpha.
	        ImageRequest request = new ImageRequest(sourceUrl, future, 0, 0, Bitmap.Config.RGB_565, future);
	        VolleySingleton.getInstance(context).getRequestQueue().add(request);
	       
	        drawable = new BitmapDrawable(context.getResources(), future.get());
	
	        float newWidth = screenWidth * 0.9f;
	        // Keeps the aspect ratio: with screenWidth 1000 and a 400x200 bitmap, the bounds
	        // become 900 by 450.
	        drawable.setBounds(0, 0, (int) newWidth, (int) (newWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()));
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return drawable;
    }

}
