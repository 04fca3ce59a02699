/*
 * Keeps a station's ordered audio items plus a cursor and play modes, which next and previous
 * move. Builder collects items from resource arrays; in addTracks it fetches .pls and .m3u files
 * over HTTP and expands them into stream items. build then copies the list into a new Playlist
 * under the class lock. PlaylistLoader saves a playlist as JSON to the app's private storage and
 * reads it back in two steps, open and then readPlaylist. Both helpers keep a volatile state that
 * another thread can set to CANCELLED to stop long work between tracks or lines.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The items of one station screen, with the current index and the play and repeat modes. A
 * playlist is known by its id; the screen that owns it is className.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum ChangeReason { MANUAL }

    /**
     * One shared generator serves the shuffle picks of all playlists.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String homepage;
    public String artwork;
    public String genre;
    public String audioFolder;
    public String className;
    public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The constructor keeps the list it is given rather than copying it. Builder and
     * PlaylistLoader each hand over a fresh list of their own.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no item is selected.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so code outside the package obtains playlists through Builder or
     * PlaylistLoader.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any index can be set, -1 for none; an index outside the list makes getCurrentItem null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isCurrent(int index) {
        // The -1 check keeps isCurrent(-1) false when no item is selected.
        return index != -1 && index == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        // Identity rests on the id alone. Two playlists with null ids are never the same, not even
        // a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same items in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        // Items are compared position by position with AudioItem.isSameAs, so the same items in
        // another order are not equal.
        if (!isSameAs(other) || other.getCount() != getCount()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * With duplicate items the first match wins; -1 when the item is absent.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so indexOfUri(null) always returns -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item: a random one when shuffling, else the following one, back to the
     * first after the last only when repeating all. Returns false when there is no next item.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Shuffle may pick the current item again and ignores the repeat mode, so on a non-empty
        // list it always returns true.
        if (playMode == ShuffleMode.SHUFFLE) {
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the item before, to the last from the first only when repeating all.
     */
    public boolean previous() {
        // previous never shuffles. From -1 or 0 it wraps to the last item, and only under
        // ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Playlists are built and loaded on the managers' worker threads and published under this
     * class's lock; taking it here makes everything they wrote visible to the caller's thread.
     */
    static synchronized void sync() {
    }

    /**
     * True when some track of the arrays is a playlist file, which the playlist manager must
     * fetch and expand into its streams.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Returns on the first playlist file found; an empty array gives false.
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String uri) {
        String path = uri.toLowerCase().replaceAll("[?#].*$", "");
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Builds a playlist from the screen's arrays. addTracks fetches each playlist file over HTTP
     * and adds the streams it names; build gives null when that failed or was cancelled.
     */
    public static class Builder {
        /**
         * PENDING until addTracks starts, RUNNING while it loops, DONE when it ends, and CANCELLED
         * once cancel is called.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String name;
        public String title;
        public String description;
        public String homepage;
        public String artwork;
        public String genre;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the addTracks loop before its
         * next track.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when a playlist file could not be fetched or named no streams.
         */
        private boolean failed;

        public Builder(Context context) {
        }

        public Builder(String name, String title) {
            this.name = name;
            this.title = title;
        }

        /**
         * Adds the tracks of the arrays as they are, playlist files included.
         */
        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The four arrays must be parallel: one shorter than files throws
            // ArrayIndexOutOfBoundsException. The state is left PENDING, which build accepts.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /**
         * Blocks on the network for each playlist file, so it must run off the main thread.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // The state check lets cancel stop the loop between tracks. A fetch already under way
            // runs to its end first.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                // A plain address is added as given. A playlist file becomes one item per stream
                // it names, each with that track's title, description and type.
                if (!isPlaylistFile(files[i])) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    continue;
                }
                try {
                    for (String stream : fetchPlaylistFile(files[i])) {
                        items.add(new AudioItem(titles[i], descriptions[i], stream, type));
                    }
                } catch (IOException e) {
                    // One failed fetch stops the loop. Items from earlier tracks stay in the list,
                    // but failed now blocks build.
                    failed = true;
                    break;
                }
            }
            // A cancel made during the loop keeps CANCELLED rather than being overwritten with
            // DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The addresses a .pls (FileN=) or .m3u (lines that are not comments or Key=value) names.
         */
        static List<String> fetchPlaylistFile(String uri) throws IOException {
            // Unlike HttpUtils.openConnection, this follows no redirect between http and https and
            // checks no status. An error status of 400 or above surfaces as an IOException from
            // getInputStream.
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String> streams = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.matches("(?i)file\\d+=.*")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A file that names no streams is treated as a failure, so it never silently adds zero
            // items.
            if (streams.isEmpty()) {
                throw new IOException("No streams in " + uri);
            }
            return streams;
        }

        public Playlist build() {
            // A pending, running or done builder yields a playlist holding the items collected so
            // far.
            if (failed || state == State.CANCELLED) {
                return null;
            }
            // The lock pairs with Playlist.sync, so a thread that calls sync after receiving the
            // playlist sees all its fields.
            synchronized (Playlist.class) {
                // The builder's list is copied, so later addTracks calls do not change a playlist
                // already built.
                Playlist playlist = new Playlist(name, new ArrayList<>(items));
                playlist.title = title;
                playlist.description = description;
                playlist.homepage = homepage;
                playlist.artwork = artwork;
                playlist.genre = genre;
                playlist.className = className;
                playlist.playMode = playMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            }
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread may set CANCELLED to stop open between lines.
         * FAILED marks a thrown error.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Save time in epoch milliseconds, filled in by open. save writes the current time to the
         * file but leaves this field as it was.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor, which save requires.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept by open for readPlaylist; null until open succeeds.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a bad name or bad content
         * IOException.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (FileInputStream in = openInput(context, filename);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // The state check lets a cancel end reading early. Lines are joined without
                // separators, which JSON allows because line breaks are only whitespace between
                // tokens.
                for (String line; (line = reader.readLine()) != null && state == LoadState.RUNNING; ) {
                    text.append(line);
                }
                // A read stopped by another thread returns without parsing, leaving json,
                // timestamp and that thread's state as they were.
                if (state != LoadState.RUNNING) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails here with a JSONException, which the catch
                // below turns into an IOException.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private static FileInputStream openInput(Context context, String filename) throws IOException {
            try {
                return context.openFileInput(filename);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /**
         * The playlist of the file that open read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // Must follow a successful open, because json is still null before that.
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri is required, and a missing one fails the whole read. title, description
                    // and type fall back to empty strings.
                    AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.getString("uri"), AudioItem.Type.fromName(o.optString("type")));
                    // Optional fields stay null when absent rather than becoming empty strings.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // The same class lock as in build, so Playlist.sync makes this playlist's fields
                // visible to the receiving thread.
                synchronized (Playlist.class) {
                    Playlist p = new Playlist(json.getString("id"), items);
                    p.title = json.optString("title", null);
                    p.description = json.optString("description", null);
                    p.homepage = json.optString("homepage", null);
                    p.artwork = json.optString("artwork", null);
                    p.genre = json.optString("genre", null);
                    p.audioFolder = json.optString("audioFolder", null);
                    p.className = json.optString("className", null);
                    // A missing index gives -1. A saved index is restored as it was, even when it
                    // is out of range for the items.
                    p.setCurrentIndex(json.optInt("currentIndex", -1));
                    return p;
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // playMode and repeatMode go unread here, so a reloaded playlist starts with the
                // defaults SEQUENTIAL and OFF.
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                // putOpt skips null values, so absent fields are left out of the file and read
                // back as null.
                o.putOpt("title", playlist.title);
                o.putOpt("description", playlist.description);
                o.putOpt("homepage", playlist.homepage);
                o.putOpt("artwork", playlist.artwork);
                o.putOpt("genre", playlist.genre);
                o.putOpt("audioFolder", playlist.audioFolder);
                o.putOpt("className", playlist.className);
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.putOpt("title", item.title);
                    i.putOpt("description", item.description);
                    i.put("uri", item.uri);
                    i.put("type", item.type.name());
                    i.putOpt("artist", item.artist);
                    i.putOpt("album", item.album);
                    i.putOpt("year", item.year);
                    array.put(i);
                }
                o.put("items", array);
                FileOutputStream out;
                try {
                    // A name with a path separator throws IllegalArgumentException, which is
                    // turned into an IOException as in open.
                    out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                // Closing the writer flushes it and closes out as well.
                try (Writer writer = new OutputStreamWriter(out, "UTF-8")) {
                    writer.write(o.toString());
                }
                // DONE is set only after the writer has closed without error.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }
    }
}
