package com.mivevo.lagumaskmasterwallpaperoffline;

/** The status of a live stream, as its server's status page tells it. */
final class TrackMetadata {

    /**
     * Every caller gets this same object, so its fields must not be changed.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    /** Unique listeners. */
    int listenerCount;
    int bitrate;
    /**
     * Starts empty rather than null, so getDescription never returns null.
     */
    private String description = "";

    /** The shared instance that stands for no status. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title of the song the stream plays. */
    String getDescription() {
        return description;
    }

    /**
     * Parses a status page whose body is "current,status,peak,max,unique,bitrate,song title";
     * the song title may hold commas.
     * @return The status, or {@code null} if the page does not hold one.
     */
    static TrackMetadata parse(String page) {
        // Drops HTML tags first: "<body>3,1,5,100,2,128,Song</body>" becomes
        // "3,1,5,100,2,128,Song".
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any commas in the last field, so "A, B" stays one title.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerCount = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.description = fields[6].trim();
        return metadata;
    }
}
