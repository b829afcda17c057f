package com.mivevo.lagumaskmasterwallpaperoffline;

/**
 * A {@link Runnable} that displays the {@link Audio616642} activity's track dialog using only the
 * item's own title and description. It also dismisses the progress dialog.
 */
final class Audio616642_ItemInfoDisplay implements Runnable {

    // the activity's owner and the item being inspected
    private final Audio616642 owner;
    private final AudioItem item;

    /**
     * Instantiates and initialises the {@link Runnable} with the owner {@link Audio616642} activity
     * and the {@link AudioItem} being inspected.
     * @param audio         The audio activity that's responsible for displaying the results of this operation.
     * @param item          The item for which track information is being loaded.
     */
    Audio616642_ItemInfoDisplay (Audio616642 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 first keeps the progress dialog from staying over the track dialog.
        owner.removeDialog(3);
        Audio616642.resetTrackDialog(owner);
        // Unlike Audio616642_TrackDetailsListener, the dialog is prepared here before the fields
        // are filled.
        Audio616642.prepareTrackDialog(owner);
        owner.trackInfoTitle = item.title;
        // This path has no tag data, so these fields are emptied rather than left over from a
        // previous song.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio616642.refreshTrackViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
