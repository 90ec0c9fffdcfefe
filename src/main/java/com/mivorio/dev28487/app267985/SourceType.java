/*
 * Names the four kinds of track source a station entry can have.
 */
package com.mivorio.dev28487.app267985;

/**
 * Type of a track, parsed from a station's TRACK_TYPES entry ("asset", "file", "stream" or
 * "playlist").
 */
public enum SourceType {
    /** A file under the playlist folder in the app's assets. */
    ASSET,
    /** A remote audio file. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A remote M3U playlist, replaced by its streams when the playlist is expanded. */
    PLAYLIST;

    /**
     * Only STREAM counts. PLAYLIST is false even though it expands into streams.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
