// STAND-IN: the ad service the screens load banners from is not rebuilt here. This stand-in
// leaves each banner container empty, so the screens run without ads.
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Shows no banner: the container stays empty. */
    static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** There is no banner to refresh. */
    static void refresh() {
    }
}
