/*
 * An ordered, in-memory list of sounds with a cursor and play modes, plus two builders.
 * PlaylistExpander turns parallel resource arrays into items, and PlaylistFile reads and writes
 * the list as a JSON object in private storage. Both builders go from PENDING to RUNNING to
 * FINISHED or FAILED. A CANCELLED state set from another thread is never overwritten. The cursor
 * is -1 or a valid index, and advance and previous move it according to the repeat and shuffle
 * modes.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A screen's list of sounds with its current index and its repeat and shuffle modes. Playlists
 * come from a PlaylistExpander (the screen's resource arrays) or from a PlaylistFile (the JSON
 * file a playlist manager saved).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the current sound came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { MANUAL }

    /** Logical identity, e.g. "Audio265401/playlist_...": the part before the last '/' is the asset folder. */
    public String id;
    public String title;
    /** Asset folder of the ASSET sounds, whose uri is relative to it. */
    public String folder;
    public String ownerClassName;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Where the playback service left off, handed on when the playlist is replaced by a reloaded one. */
    public int resumeState;

    /**
     * The list passed to the constructor. The builders hand in a freshly made list, and this class
     * never adds or removes items.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    private final Random random = new Random();

    /**
     * Takes the list as it is, without copying, and starts with no current item.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /** The resource arrays hold tracks the manager can expand: at least one, each with a type. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        int files = resources.getStringArray(trackFilesRes).length;
        // Only the files and types arrays must match in length here; titles and descriptions are
        // not checked, although expand() fails when they differ.
        return files > 0 && files == resources.getStringArray(trackTypesRes).length;
    }

    public static boolean isDebugEnabled() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range value, such as 5 in a list of 3, clears the selection instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Passing -1 gives false, even while nothing is current.
        return index != -1 && index == currentIndex;
    }

    /** Index of the same sound (AudioItem.isSameAs), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /** Index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The same logical playlist (same id), whichever object holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next item. A sound that came to its end under ONE_TRACK is played again.
     * SHUFFLE picks another item at random and has no end. SEQUENTIAL stops at the last item with
     * repeat OFF (returns false) and goes round to the first otherwise.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0)
            return false;
        // Returns true without moving, so the caller plays the same index again. A MANUAL advance,
        // or one with nothing current, falls through to the normal move.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1)
            return true;
        // A one-item list skips shuffling and follows the sequential rules below.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Draws from size-1 slots and shifts any draw at or above the current index up by one,
            // so the current item is never picked again. With 4 items at index 1, draws 0, 1 and 2
            // map to 0, 2 and 3.
            int next = random.nextInt(currentIndex == -1 ? size : size - 1);
            currentIndex = (currentIndex != -1 && next >= currentIndex) ? next + 1 : next;
        } else if (currentIndex < size - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = 0;
        }
        return true;
    }

    /** Moves to the previous item: stops at the first with repeat OFF (returns false), else goes round to the last. */
    public boolean previous() {
        int size = items.size();
        if (size == 0)
            return false;
        // Traced cases: at 2 it goes to 1. At 0 it wraps to size-1, unless repeat is OFF, where it
        // returns false. At -1 it wraps under repeat and goes to 0 otherwise. The shuffle mode
        // plays no part.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode != RepeatMode.OFF)
            currentIndex = size - 1;
        else if (currentIndex == 0)
            return false;
        else
            currentIndex = 0;
        return true;
    }

    /**
     * Builds a playlist: on a screen, the shell (id, modes, owner) or the whole list from its
     * resource arrays; in a manager, the list from those arrays on its worker thread, where
     * cancel() may come from the main thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * build() copies this list, so a built playlist does not share it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Read on every loop pass, so a cancel from another thread ends the loop promptly.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        /**
         * Takes a context but keeps nothing; the caller sets the fields directly.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int trackTypesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /** Adds one item per file; arrays of other lengths or an unknown type make build() fail. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs at most once: a second call, or one after cancel, returns this unchanged.
            if (state != PlaylistFile.LoaderState.PENDING)
                return this;
            state = PlaylistFile.LoaderState.RUNNING;
            PlaylistFile.LoaderState result = PlaylistFile.LoaderState.FINISHED;
            // A length mismatch fails before any item is added, for example 3 files with 2 titles.
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length)
                result = PlaylistFile.LoaderState.FAILED;
            // Stops at the first unknown type; the items before it stay in the list, but build()
            // will return null.
            for (int i = 0; result == PlaylistFile.LoaderState.FINISHED && i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                try {
                    // The type text is trimmed and uppercased, so a lowercase or padded name still
                    // matches its constant; Locale.US keeps the uppercasing independent of the
                    // device language.
                    item.trackType = AudioItem.TrackType.valueOf(trackTypes[i].trim().toUpperCase(Locale.US));
                    items.add(item);
                } catch (IllegalArgumentException e) {
                    result = PlaylistFile.LoaderState.FAILED;
                }
            }
            // A cancel that arrived during the loop is kept; the result never overwrites it.
            if (!isCancelled())
                state = result;
            return this;
        }

        /** The playlist, or null after a failed or cancelled expansion. */
        public Playlist build() {
            // A PENDING builder still builds, giving an empty list with the id and modes that were
            // set; RUNNING, FAILED and CANCELLED give null.
            if (state != PlaylistFile.LoaderState.PENDING && state != PlaylistFile.LoaderState.FINISHED)
                return null;
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            // For the id "a/b/c" the folder is "a/b"; an id with no '/', or only a leading one,
            // gives null.
            playlist.folder = (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : null;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }
    }

    /**
     * A playlist's JSON file in the app's private storage, with the time it was written. A
     * manager's worker loads or saves it; the main thread may cancel by setting state.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * load() returns at once unless this is PENDING, whereas save() runs from any state.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Kept after load so that getPlaylist can parse the items on demand; it stays null until
         * the text parses.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, unreadable JSON sets hasError(). */
        public void load(Context context, String filename) throws IOException {
            // Each file object loads once; a cancelled or already used one returns without
            // reading.
            if (state != LoaderState.PENDING)
                return;
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // A cancel stops the copy early. The bytes read so far still go to the parser, and
                // finish() keeps the CANCELLED state either way.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp counts as unreadable.
                timestamp = json.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist of the loaded file, or null when there is none. */
        public Playlist getPlaylist(Context context) {
            // Also null after a failed parse, since json is set only when the text is valid JSON.
            if (json == null)
                return null;
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = object.optString("title", null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    item.description = object.optString("description", null);
                    item.uri = object.optString("uri", null);
                    // The saved trackType must be a constant's exact name. Any other value, or a
                    // missing field, makes the whole playlist null.
                    item.trackType = AudioItem.TrackType.valueOf(object.getString("trackType"));
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved index beyond the items becomes -1 through setCurrentIndex.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, saving does not require PENDING and may be repeated.
            state = LoaderState.RUNNING;
            boolean written = false;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                // JSONObject.put drops null values, so those fields load back as null through
                // optString.
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("uri", item.uri).put("trackType", item.trackType.name()));
                // These keys match the ones load and getPlaylist read, so renaming one breaks
                // reading of earlier files.
                JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName).put("expandMode", playlist.expandMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                written = true;
            } catch (JSONException e) {
                // JSON errors surface as IOException, so callers handle a single failure type.
                throw new IOException(e);
            } finally {
                // Runs on every path, including an IOException from the stream, so the state never
                // stays RUNNING.
                finish(written ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        /**
         * Records the outcome unless a cancel came first, so a cancel is never overwritten.
         */
        private void finish(LoaderState result) {
            if (!isCancelled())
                state = result;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
