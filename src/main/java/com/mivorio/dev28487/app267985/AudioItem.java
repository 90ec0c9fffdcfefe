/*
 * A mutable track record passed between components as a Parcelable. The type decides how the uri
 * is used and which actions apply, and playback compares tracks by uri plus title rather than by
 * object identity.
 */
package com.mivorio.dev28487.app267985;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, a remote
 * file URL or a stream URL, depending on the type.
 */
public class AudioItem implements Parcelable {
    public String title;
    /**
     * artist, album and year are not set by the constructor and start out null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public SourceType type;

    public AudioItem(String title, String description, String uri, SourceType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        // The empty uri makes isSameAs false against every item, even another empty one.
        return new AudioItem("", "", "", SourceType.ASSET);
    }

    public boolean isAsset() {
        return type == SourceType.ASSET;
    }

    /** Only remote files can be downloaded; assets are local and live streams never end. */
    public boolean isDownloadable() {
        return type == SourceType.FILE;
    }

    /** Remote files and streams have a uri worth sharing. */
    public boolean isShareable() {
        return type == SourceType.FILE || type == SourceType.STREAM;
    }

    /** Same track: same non-empty uri and same title. */
    public boolean isSameAs(AudioItem other) {
        // Example: two items with uri a.mp3 and null titles match, since TextUtils.equals treats
        // two nulls as equal; titles A and a do not.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /** Null-safe {@link #isSameAs}: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel, since a Parcel holds
        // no field names.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        // The type goes in by name and a null type stays null; on read, valueOf throws for a name
        // that is not in SourceType.
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The first four strings are read before the item is built to keep the parcel order;
            // the rest are read and set afterwards in the same order.
            AudioItem item = new AudioItem(title, null, null, null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            item.description = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            item.type = type == null ? null : SourceType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
