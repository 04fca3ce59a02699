/*
 * Keeps the cache's bookkeeping: for each uri a CacheItem with status, file name, size and pin
 * flag. The setters create items on demand through obtain, and obtain may call trim. Reads hand
 * out copies or plain values, so callers never hold an item the map may later change. save and
 * load persist the map as a versioned binary file in least-recently-used order. mergeFrom folds
 * such a loaded map into a live one.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used map of audio uris to CacheItems, safe to use from any thread. Past maxItems
 * it evicts the least recently used items that are neither pinned nor being downloaded, deletes
 * their files and reports each deletion through deleteListener. Items keep only a file name; the
 * files live in getDirectory().
 */
public class AudioCacheMap {
    /**
     * With maxItems 0, each new item evicts every older item that trim is allowed to remove. Only
     * the newest item, pinned items and active downloads remain.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * load rejects any other version with an IOException.
     */
    private static final int FILE_VERSION = 1;

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /**
     * Only setItemStatus notifies this listener. mergeFrom and load change statuses silently.
     */
    public StatusListener statusListener;
    /**
     * trim calls this listener while it holds the map's lock.
     */
    public DeleteListener deleteListener;
    /**
     * This is a count of items, not bytes. The map can exceed it when the surplus items are
     * pinned, queued or downloading.
     */
    private final int maxItems;
    // Access order: iteration starts at the least recently used item.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage. It needs no context, so every map, even one made
     * before its service has one, agrees on it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quaravia.fm.radio.Guernsey/files/audio_cache").getAbsolutePath();
    }

    public synchronized boolean containsItem(String uri) {
        // containsKey does not count as an access, so this check leaves the eviction order alone.
        return uri != null && items.containsKey(uri);
    }

    /**
     * A copy of the item, or an empty item for an unknown uri.
     */
    public synchronized CacheItem getItem(String uri) {
        // get counts as an access and moves the item to the most recently used end, so reads also
        // protect an item from eviction.
        CacheItem item = items.get(uri);
        // A copy is returned, so changes the caller makes never reach the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives "" rather than null.
        return item != null ? item.fileName : "";
    }

    /**
     * True when the item has a file name. Whether its file is on disk is for the caller to check.
     */
    public synchronized boolean isCached(String uri) {
        return getFileName(uri).length() > 0;
    }

    /**
     * The full path of the item's file, or "" when it has none. A bare file name (a
     * CacheItem.fileName) is resolved in the directory too.
     */
    public synchronized String getFilePath(String uri) {
        String name = getFileName(uri);
        if (name.length() == 0 && uri != null && uri.indexOf('/') < 0) {
            name = uri;
        }
        return name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * A path in the directory named after the uri's last path segment, numbered ("song-1.mp3")
     * when another item or another file already has that name. The item's own name is reused.
     */
    public synchronized String allocateFilePath(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // A missing name becomes "audio", and a leading dot gets a base, so ".mp3" becomes
        // "audio.mp3".
        if (name.length() == 0 || name.charAt(0) == '.') {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // The split is at the last dot, so "a.b.mp3" keeps ".mp3" as the extension and "a.b" as
        // the base.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; isNameTaken(uri, name); ++i) {
            name = base + "-" + i + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Keeps only the file name of path, since item files always live in getDirectory().
     */
    public synchronized void setFilePath(String uri, String path) {
        // isKey drops null and empty uris, and a null path is ignored.
        if (isKey(uri) && path != null) {
            // obtain may add the item, and adding it may evict others.
            obtain(uri).fileName = new File(path).getName();
        }
    }

    public synchronized void setItemSize(String uri, int size) {
        if (isKey(uri)) {
            obtain(uri).size = size;
        }
    }

    /**
     * These are two separately locked steps: the size is stored first, and any status listener
     * runs last.
     */
    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    public synchronized void setItemPinned(String uri, boolean pinned) {
        if (isKey(uri)) {
            obtain(uri).pinned = pinned;
        }
    }

    /**
     * Adds the item when it is new. A status that differs from the old one is reported through
     * statusListener, outside the map's lock.
     */
    public void setItemStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed = false;
        synchronized (this) {
            if (isKey(uri) && status != null) {
                CacheItem item = obtain(uri);
                // A new item's status is compared with the status a fresh CacheItem starts with.
                changed = item.status != status;
                item.status = status;
            }
        }
        // The listener is read once into a local, so a concurrent reassignment cannot slip in
        // between the check and the call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * Folds other's items into this map as the newer ones: their status (unless NONE), file name
     * (unless empty) and size (unless 0) replace this map's, and an item pinned in either stays
     * pinned.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself would change nothing.
        if (other == null || other == this) {
            return;
        }
        // The snapshot is taken under other's lock before this map's lock is taken, so the two
        // locks are never held together. Its items are copies, so this map shares no objects with
        // other.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // New items go in at the most recently used end, in other's order.
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                if (theirs.status != CacheItem.CacheStatus.NONE) {
                    mine.status = theirs.status;
                }
                if (theirs.fileName != null && theirs.fileName.length() > 0) {
                    mine.fileName = theirs.fileName;
                }
                // A size of 0 is treated as unknown and does not overwrite a known size.
                if (theirs.size > 0) {
                    mine.size = theirs.size;
                }
                mine.pinned |= theirs.pinned;
            }
            // The merge may push the map past maxItems; null spares no particular key.
            trim(null);
        }
    }

    /**
     * Writes the map to the app's private file of that name. It goes through a temporary file, so
     * a failed save keeps the old file; saves are serialized since the saver and the updater may
     * write the same name.
     */
    public void save(Context context, String fileName) throws IOException {
        // The snapshot is copied under the map's lock, and the slow file writing below runs
        // without it.
        Map<String, CacheItem> entries = snapshot();
        // The class lock serializes saves across instances, since different map objects can be
        // saved to the same file name.
        synchronized (AudioCacheMap.class) {
            String tempName = fileName + ".tmp";
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                // Least recently used first, so loading puts them back in the same order.
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    // Statuses are stored by name, and load matches them back by name.
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.pinned);
                    out.writeInt(item.size);
                }
            } finally {
                out.close();
            }
            // On failure the old file stays as it was, and the temporary file is left behind.
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to write " + fileName);
            }
        }
    }

    /**
     * Reads a map written by save, with the service's default size and no listeners. Returns null
     * when the file does not exist.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        // The file does not store the limit, so a loaded map always gets the service's default
        // size.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version in " + fileName);
            }
            // A count of 0 or less reads no items.
            for (int count = in.readInt(); count > 0; --count) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                String status = in.readUTF();
                item.pinned = in.readBoolean();
                item.size = in.readInt();
                // An unknown status name leaves the status a fresh CacheItem has.
                for (CacheItem.CacheStatus value : CacheItem.CacheStatus.values()) {
                    if (value.name().equals(status)) {
                        item.status = value;
                    }
                }
                // Items are put directly, bypassing obtain, so there is no trim per item and no
                // listener call. Puts append, which restores the saved least-recently-used order.
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        // If the default size is below the saved count, the least recently used items that may go
        // are evicted now and their files deleted, with no listener to report it.
        map.trim(null);
        return map;
    }

    /**
     * Each item is deep-copied under the lock; walking entrySet does not change the access order.
     */
    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    private static boolean isKey(String uri) {
        return uri != null && uri.length() > 0;
    }

    // The callers hold the lock. A new item may push the map past maxItems.
    private CacheItem obtain(String uri) {
        // get also marks an existing item as recently used.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            // Passing the new uri keeps trim from evicting the item that is about to be returned.
            trim(uri);
        }
        return item;
    }

    /**
     * Evicts least recently used items, sparing keep, pinned items and running downloads, until
     * the map fits maxItems or nothing more can go.
     */
    private synchronized void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The loop stops when the map fits or every remaining item is spared. For example, with
        // maxItems 2 and items A (pinned), B, C, D, A is skipped, B and C are removed, and D
        // stays.
        while (items.size() > maxItems && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.pinned || item.status == CacheItem.CacheStatus.QUEUED
                    || item.status == CacheItem.CacheStatus.DOWNLOADING || entry.getKey().equals(keep)) {
                continue;
            }
            // Removing through the iterator is what lets eviction continue the same walk.
            iterator.remove();
            if (item.fileName != null && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                // When the file is already gone, nothing is deleted and nothing is reported.
                if (file.exists()) {
                    boolean result = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(entry.getKey(), file.getAbsolutePath(), result);
                    }
                }
            }
        }
    }

    // A name is taken by another item, or by a file on disk that is not this item's own.
    private boolean isNameTaken(String uri, String name) {
        // The first item holding the name decides. If that item is the uri's own, the name counts
        // as free without a disk check, so allocateFilePath reuses it.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName)) {
                return !entry.getKey().equals(uri);
            }
        }
        return new File(getDirectory(), name).exists();
    }
}
