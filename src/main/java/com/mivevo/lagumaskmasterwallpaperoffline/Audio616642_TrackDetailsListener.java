package com.mivevo.lagumaskmasterwallpaperoffline;

/**
 * A {@link TrackDetailsListener} that receives loaded track details, allowing the result
 * to be displayed in the {@link Audio616642} activity.
 */
final class Audio616642_TrackDetailsListener implements TrackDetailsListener {

    // the activity's owner and the item being inspected
    private final Audio616642 owner;
    private final AudioItem item;

    /**
     * Instantiates and initialises the {@link TrackDetailsListener} with the owner {@link Audio616642} activity
     * and the {@link AudioItem} being inspected.
     * @param audio         The audio activity that's responsible for displaying the results of this operation.
     * @param item          The item for which track information is being loaded.
     */
    Audio616642_TrackDetailsListener (Audio616642 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    /**
     * Dismisses progress dialog 3, fills the track fields and shows track dialog 2. When info is
     * null, the artist, album and year become empty strings, so the views never show stale values.
     */
    @Override
    public final void onTrackDetailsLoaded (final TrackDetails info)	{
        // dismiss progress dialog
        owner.removeDialog(3);

        // reset dialog fields
        Audio616642.resetTrackDialog(owner);

        // retrieve track information and display it in the activity
        owner.trackInfoTitle = item.title;
        // info is null when the tags couldn't be read, as AssetInfoTask returns on a read failure.
        if (info != null) {
            // Unlike the null branch, these values are used as they are, with no empty-string
            // substitution.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;

        } else {
            // Empty strings rather than nulls, so the track views get cleared.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File tags carry no shoutcast info, so this field is always cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio616642.refreshTrackViews(owner);

        // show track dialog
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled and the views refreshed, the
        // reverse of Audio616642_ItemInfoDisplay.
        Audio616642.prepareTrackDialog(owner);
        owner.showDialog(2);
    }
}
