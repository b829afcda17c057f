package com.mivevo.lagumaskmasterwallpaperoffline;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Puts a loaded image into its view, unless the view has since been given another path. */
final class ImageLoadCallback {

    private final ImageView view;
    private final String path;

    ImageLoadCallback(ImageView view, String path) {
        this.view = view;
        this.path = path;
    }

    void onImageLoaded(BitmapDrawable drawable) {
        // The tag holds the path the view last asked for. A view reused for another path ignores
        // this image.
        if (path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag makes a second delivery for the same path be ignored.
            view.setTag(null);
        }
    }
}
