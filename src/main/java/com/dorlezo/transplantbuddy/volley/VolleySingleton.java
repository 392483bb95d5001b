/*
 * Keeps one started request queue and one image loader per application context, built on the first
 * getInstance and rebuilt when the application context changes. Callers queue requests through add
 * or getRequestQueue, and load images through the loader, whose bitmaps stay in a small in-memory
 * cache in front of the disk cache.
 */
package com.dorlezo.transplantbuddy.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The process-wide request queue and image loader, made for the application context. The queue
 * uses HttpURLConnection (HurlStack) and a disk cache under the cache directory.
 */
public class VolleySingleton {
    /**
     * Read and replaced only inside the synchronized getInstance; the test helper also reads it
     * reflectively to cancel requests still in flight.
     */
    private static VolleySingleton instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        this.context = context;
        // Responses are cached in a "volley" folder inside the app's cache directory.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // Started here so requests added later run without a separate start call.
        requestQueue.start();
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With LruCache's default size of one per entry this keeps at most 20 bitmaps,
            // whatever their pixel size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * A new application context (a new process, or a test's new application) gets a new queue.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The contexts are compared by identity, so only a different application object causes a
        // rebuild.
        if (instance == null || instance.context != appContext) {
            if (instance != null) {
                // Stopping the old queue ends its dispatcher threads before the replacement starts
                // its own.
                instance.requestQueue.stop();
            }
            instance = new VolleySingleton(appContext);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> Request<T> add(Request<T> request) {
        // Returns the request Volley queued, so the caller can keep it to cancel later.
        return requestQueue.add(request);
    }
}
