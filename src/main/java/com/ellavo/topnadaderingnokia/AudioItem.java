/*
 * Carries the tags of one sound plus its uri and kind, and decides what the screens may do with
 * it: play it as an asset, download it or share its link. isSameAs compares the fields that
 * identify a sound, and the parcel form writes and reads the seven fields in one fixed order.
 */
package com.ellavo.topnadaderingnokia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One sound of a playlist. Its uri is an asset path relative to the playlist's folder, a file URL
 * or a live stream URL, as its track type says; it is also the key of the audio cache.
 */
public class AudioItem implements Parcelable {

    /** The kind of a sound, named by the screens' Audio2654NN_track_types arrays. */
    public enum TrackType {
        /** Shipped with the app, under the playlist's asset folder. */
        ASSET,
        /** A remote file that can be downloaded. */
        FILE,
        /** A live stream: no ringtone, no download, track info from the stream. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Returned by empty(); its uri is null, so isSameAs reports it as different from every item,
     * itself included.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    /**
     * Items count as ASSET until a track type is given.
     */
    public TrackType trackType = TrackType.ASSET;

    AudioItem() {
    }

    /** A shared placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /** Only a web URL is worth adding to a share text. */
    public boolean shouldShareUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same sound: same uri, kind, title and description. An item without uri matches nothing. */
    public boolean isSameAs(AudioItem other) {
        // Artist, album and year are left out of the comparison, so items that differ only in
        // those count as the same sound.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    /** Null-safe isSameAs: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // The enum travels by name and comes back through valueOf, so a TrackType constant renamed
        // between write and read makes the parcel unreadable.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the exact order of writeToParcel: title, artist, album, year,
            // description, uri, track type.
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
