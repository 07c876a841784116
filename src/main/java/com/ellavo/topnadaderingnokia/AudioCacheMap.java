/*
 * Keeps one CacheItem per source URI in insertion order and lets callers read and update an item's
 * path, position, state and playable flag by that URI. Setters create the item on first use
 * through add(), while getters never create one and fall back to CacheItem.empty(). Only
 * setStatus() notifies the listener. The parcel form and the file form list the same fields in the
 * same order, and read() and CREATOR must consume them in exactly that order.
 */
package com.ellavo.topnadaderingnokia;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.ellavo.topnadaderingnokia.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem for each source URI. It goes to AudioCacheSaver and comes back from
 * AudioCacheLoader as a Parcelable; the listener stays behind. Its methods are synchronized, as the
 * screens' tasks call them from worker threads.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Rebuilds the map from the count and the per-item fields that writeToParcel wrote.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override public AudioCacheMap createFromParcel(Parcel in) {

            AudioCacheMap map = new AudioCacheMap();

            // Counts down from the written size; a count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {

                CacheItem item = map.add(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
                item.state = CacheState.valueOf(in.readString());
                item.playable = in.readInt() != 0;
            }
            return map;
        }

        @Override public AudioCacheMap[] newArray(int size) {

            return new AudioCacheMap[size];
        }
    };

    /**
     * LinkedHashMap keeps insertion order, so the parcel and the file list items in the order they
     * were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    private CacheListener listener;

    /**
     * Not synchronized itself; every caller holds the lock except the parcel and file readers,
     * which fill a map no other thread can see yet.
     */
    private CacheItem add(String from) {

        CacheItem item = items.get(from);

        if (item == null) {

            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    @Override public synchronized CacheState getStatus(String from) {

        return getItem(from).state;
    }

    @Override public synchronized String getPath(String from) {

        return getItem(from).path;
    }

    /** The last segment of the URI, or "" when it has none. */
    @Override public String getDisplayName(String from) {

        String name = Uri.parse(from).getLastPathSegment();
        return name != null ? name : "";
    }

    /** A name made from the whole URI, so that each URI has its own file; the extension is kept. */
    @Override public String makePath(String from) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(from);
        // nameUUIDFromBytes gives the same name for the same URI bytes every time, so a URI maps
        // to the same cache file across runs.
        String name = UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)).toString();
        // For example, a URI ending in song.mp3 yields a uuid name plus .mp3; when
        // getFileExtensionFromUrl finds no extension it returns an empty string and the bare UUID
        // is used.
        return new File(getCacheDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @Override public synchronized boolean contains(String from) {

        return items.containsKey(from);
    }

    @Override public synchronized boolean isInCache(String from) {

        return getItem(from).playable;
    }

    @Override public synchronized CacheItem getItem(String from) {

        CacheItem item = items.get(from);
        // Unknown URIs read as CacheItem.empty(), so getStatus, getPath and isInCache read its
        // fields instead of failing on a missing entry, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's directory on external storage, which CachePolicy.isStorageAvailable() checks. */
    @Override public String getCacheDirectory() {

        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ellavo.topnadaderingnokia/cache/audio").getPath();
    }

    @Override public synchronized void setListener(CacheListener listener) {

        this.listener = listener;
    }

    @Override public synchronized void setPositionAndStatus(String from, int pos, CacheState status) {

        add(from).position = pos;
        // Goes through setStatus so that the listener hears about the change as well.
        setStatus(from, status);
    }

    @Override public synchronized void setPosition(String from, int pos) {

        add(from).position = pos;
    }

    @Override public synchronized void setStatus(String from, CacheState status) {

        add(from).state = status;

        if (listener != null) {

            // Called while the map's lock is held, on whichever thread made the change.
            listener.onStatusChanged(from, status);
        }
    }

    @Override public synchronized void setPath(String from, String to) {

        add(from).path = to;
    }

    @Override public synchronized void setPlayable(String from, boolean playable) {

        add(from).playable = playable;
    }

    @Override public int describeContents() {

        return 0;
    }

    @Override public synchronized void writeToParcel(Parcel out, int flags) {

        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.position);
            // The state travels as its enum name, which CREATOR turns back with valueOf; renaming
            // a CacheState constant makes older data unreadable.
            out.writeString(item.state.name());
            out.writeInt(item.playable ? 1 : 0);
        }
    }

    /** Writes the cache file of AudioCacheSaver: the count, then each item's URI, path, position, state name and playable. */
    synchronized void write(DataOutputStream out) throws IOException {

        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {

            CacheItem item = entry.getValue();
            // writeUTF cannot take null, so each item's path must be set before the map is
            // written.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.position);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.playable);
        }
    }

    /** Reads a map back from what write() wrote. */
    static AudioCacheMap read(DataInputStream in) throws IOException {

        AudioCacheMap map = new AudioCacheMap();

        for (int count = in.readInt(); count > 0; count--) {

            CacheItem item = map.add(in.readUTF());
            item.path = in.readUTF();
            item.position = in.readInt();
            item.state = CacheState.valueOf(in.readUTF());
            item.playable = in.readBoolean();
        }
        return map;
    }
}
