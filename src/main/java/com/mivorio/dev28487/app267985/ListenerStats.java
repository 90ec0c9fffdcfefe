/*
 * Holds one snapshot of a stream server's listener counts, bitrate and song title, built by
 * parse() from the status page text. The fields are final, so a parsed instance never changes, and
 * the shared EMPTY instance stands for no data.
 */
package com.mivorio.dev28487.app267985;

import android.text.Html;

import java.util.Locale;

/**
 * Listener statistics of a live stream, as the stream server's status page /7.html reports them:
 * {@code <body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body>}.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no stats" value; callers compare it by identity. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The current song title, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a status page. Returns null when the page is not in the 7.html format; throws
     * NumberFormatException when its fields are not numbers.
     */
    static ListenerStats parse(String html) {
        // The tags are searched case-insensitively in a lower-cased copy, and the offsets found
        // there are applied to the original so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            // Whitespace around a number is allowed, so "12 " parses as 12.
            values[i] = Integer.parseInt(fields[i].trim());
        }
        // fromHtml decodes entities in the title; a page with only six fields gets an empty title.
        String title = fields.length > 6 ? Html.fromHtml(fields[6]).toString().trim() : "";
        return new ListenerStats(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
