/*
 * Starts the intent's activity from the given activity, without changing the intent.
 */
package com.mivevo.lagumaskmasterwallpaperoffline;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's screens. */
final class Navigator {

    private Navigator() {
    }

    static void start(Activity from, Intent intent) {
        from.startActivity(intent);
    }
}
