/*
 * Describes one playlist track and classifies it by its url. A url with "://" after its first
 * character is a web address, a non-empty url without one is a bundled asset, and only http or
 * https addresses are downloadable. isSameTrack compares tracks by normalized url without regard
 * to case, while equals compares every field. hashCode uses only the url, which stays consistent
 * with equals. Items are parcelled field by field, with the type written as its enum name.
 */
package com.eltaRix.kicauburungparkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a url without a scheme, relative to the playlist's
 * folder), a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * A shared placeholder with every text field null and type TRACK, returned by none().
     */
    private static final AudioItem NONE = new AudioItem();

    String title;
    String artist;
    String album;
    String year;
    String url;
    String description;
    /**
     * Stays TRACK unless set; Builder keeps this default when its own type is null, and
     * writeToParcel needs a non-null type because it calls type.name().
     */
    ItemType type = ItemType.TRACK;

    /**
     * The constant names are the strings of R.array.Audio268489_track_types.
     */
    enum ItemType {
        TRACK,
        LIVE_STREAM;

        boolean isLive() {
            return (this == LIVE_STREAM);
        }
    }

    static final class Builder {
        String url;
        String title;
        String description;
        ItemType type;

        AudioItem build() {
            final AudioItem item = new AudioItem();

            item.url = this.url;
            item.title = this.title;
            item.description = this.description;

            if (this.type != null) {
                item.type = this.type;
            }

            return item;
        }
    }

    static AudioItem none() {
        return NONE;
    }

    /**
     * Drops surrounding blanks and trailing slashes, so two spellings of one address compare
     * equal (callers compare the results without regard to case).
     */
    static String normalizeUrl(final String url) {
        String normalized = ((url != null) ? url.trim() : "");

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        if ((a == null) || (b == null)) {
            return false;
        }

        // Two null urls do not match, so items without a url are the same track only when they are
        // one object.
        return (a == b) || ((a.url != null) && (b.url != null) && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    /**
     * Whether the track has a web address (a bundled track's url is only a file name).
     */
    boolean hasUrl() {
        // indexOf must be above 0, so a url that starts with "://" fails this test and, being
        // non-empty, is treated as an asset.
        return ((this.url != null) && (this.url.indexOf("://") > 0));
    }

    boolean isAsset() {
        return ((this.url != null) && (this.url.length() > 0) && !hasUrl());
    }

    boolean isDownloadable() {
        return (hasUrl() && (this.url.startsWith("http://") || this.url.startsWith("https://")));
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof AudioItem)) {
            return false;
        }

        final AudioItem item = (AudioItem) other;

        return Equality.equal(this.title, item.title) && Equality.equal(this.artist, item.artist)
                && Equality.equal(this.album, item.album) && Equality.equal(this.year, item.year)
                && Equality.equal(this.url, item.url) && Equality.equal(this.description, item.description)
                && (this.type == item.type);
    }

    @Override
    public int hashCode() {
        // Equal items have equal urls, so they also hash alike.
        return ((this.url != null) ? this.url.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.title);
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
        parcel.writeString(this.url);
        parcel.writeString(this.description);
        parcel.writeString(this.type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel parcel) {
            final AudioItem item = new AudioItem();

            item.title = parcel.readString();
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.url = parcel.readString();
            item.description = parcel.readString();
            // The read order must match writeToParcel; valueOf throws IllegalArgumentException for
            // a name that is not an ItemType constant.
            item.type = ItemType.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
