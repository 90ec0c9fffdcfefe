/*
 * Holds five immutable tag strings of an audio file. The constructor sets them once, and plain
 * getters read them back.
 */
package com.mivorio.dev28487.app267985;

/** Tags of an audio file. A field is null when the file has no such tag. */
final class TrackMetadata {

    /**
     * A placeholder whose tags are empty strings rather than null, so hasTitle answers false for
     * it.
     */
    static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "", "");

    final String title;
    final String artist;
    final String album;
    final String year;
    final String description;

    TrackMetadata(String title, String artist, String album, String year, String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
    }

    /**
     * Answers false for a missing tag and for an empty one alike, so callers need only this one
     * check.
     */
    boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getDescription() {
        return description;
    }
}
