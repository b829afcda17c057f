package com.mivevo.lagumaskmasterwallpaperoffline;

import android.widget.Toast;

/**
 * A {@link Runnable} that handles the act of failing to obtain the {@link TrackDetails}
 * information to display in the {@link Audio616642} activity's track dialog. It dismisses the
 * progress dialog and displays an error message.
 */
final class Audio616642_TrackInfoFailure implements Runnable {

    private final Audio616642 owner;

    /**
     * Instantiates and initialises the {@link Runnable} with the owner {@link Audio616642} activity.
     * @param audio         The audio activity that's responsible for displaying the results of this operation.
     */
    Audio616642_TrackInfoFailure (Audio616642 audio) {
        // Only the activity is held; a failure shows nothing about the track, so no item is
        // needed.
        owner = audio;
    }

    @Override
    public final void run() {
    	// Dismissed before the toast so the progress dialog doesn't stay on screen.
    	owner.removeDialog(3);
        // No track dialog follows, so this message is all the user sees of the failure.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
