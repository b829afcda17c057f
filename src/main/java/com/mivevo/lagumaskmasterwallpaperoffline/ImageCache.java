package com.mivevo.lagumaskmasterwallpaperoffline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Decodes asset images off the main thread and keeps them for the next time they are asked for. */
final class ImageCache {

    private static ImageCache instance;

    private final Context context;
    /**
     * Holds at most 64 images, counted per entry and not by bytes. The least recently used entry
     * is dropped first.
     */
    private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(64);
    /**
     * A single thread, so images decode one at a time in the order they are asked for.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageCache(Context context) {
        this.context = context;
    }

    /** The cache of the application the context belongs to. */
    static synchronized ImageCache getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context makes a new cache, and every kept image is dropped.
        if (instance == null || instance.context != application) {
            instance = new ImageCache(application);
        }
        return instance;
    }

    /**
     * Returns the image of an asset if it is kept; otherwise decodes it in the background and
     * hands it to the callback on the main thread.
     * @return The image, or {@code null} while it loads.
     */
    BitmapDrawable getDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable != null) {
            return drawable;
        }
        // Asking for the same path twice before the first decode ends decodes it twice, and each
        // callback gets its own image.
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Resources resources = context.getResources();
                final Bitmap bitmap;
                try {
                    InputStream in = context.getAssets().open(assetPath);
                    try {
                        // Data that cannot be decoded gives null, and then no callback is made.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A missing asset makes no callback, so the view keeps what it shows.
                    return;
                }
                if (bitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The drawable is made and stored on the main thread, so kept images
                            // are only added from that thread.
                            BitmapDrawable loaded = new BitmapDrawable(resources, bitmap);
                            drawables.put(assetPath, loaded);
                            callback.onImageLoaded(loaded);
                        }
                    });
                }
            }
        });
        return null;
    }
}
