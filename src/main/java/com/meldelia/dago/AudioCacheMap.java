/*
 * Keeps each uri's CacheItem in a concurrent map that the main thread and the worker threads
 * share. Writes create the item on first use, while reads hand back a throwaway empty one. Setters
 * change items in place, and setPath also starts an AsyncTask that removes a replaced file. save
 * and load turn the map into a flagged record stream in app-private storage and are called from
 * the workers' threads.
 */
package com.meldelia.dago;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached audio of one cache file: an item by uri. A status change is told to
 * cacheItemListener. Where a cached item's file is replaced by another path, the old file is
 * deleted and the result told to cacheMapListener. The saver, the loader and the updater share
 * the file form of save and load.
 */
public class AudioCacheMap {
    /**
     * A placeholder that holds nothing and never gets listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told on the main thread once the FileDeleteTask ends, with the uri, the path that was
     * replaced and whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    DeleteListener cacheMapListener;
    /**
     * Called on the thread that calls setStatus, for every call, even when the status does not
     * change; load leaves it null.
     */
    CacheController.StatusListener cacheItemListener;
    /**
     * Concurrent because worker threads and the main thread both read and write it; like any
     * ConcurrentHashMap it takes no null uri or item.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener cacheMapListener) {
        this.cacheMapListener = cacheMapListener;
    }

    /**
     * An unknown uri gives an empty item, which the map does not keep.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Unlike getItem, it keeps the new empty item, so every setter adds the uri it names.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).status = status;
        if (cacheItemListener != null) {
            cacheItemListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * Only an item the map holds can be READY.
     */
    public boolean isReady(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.status == CacheItem.Status.READY;
    }

    public String getPath(String uri) {
        return getItem(uri).path;
    }

    public void setPath(final String uri, String path) {
        CacheItem item = item(uri);
        final String oldPath = item.path;
        item.path = path;
        // The old file is deleted only when the item is cached, the path changes and the file
        // exists; a new item's old path is empty, so nothing is deleted. Example: an item cached
        // at /a.mp3, then setPath to /b.mp3, deletes /a.mp3 and later reports (uri, /a.mp3, true).
        if (item.cached && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                public void onResult(boolean deleted) {
                    if (cacheMapListener != null) {
                        cacheMapListener.onDeleted(uri, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    public String getDirectory() {
        // Not created here, and it lies on external storage, outside the app-private files that
        // save and load use.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * A new file name in getDirectory that keeps the extension of the uri.
     */
    public String generatePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // getFileExtensionFromUrl gives an empty string when the uri has no extension, so no dot
        // is added; for .../a1.mp3 the name is a random UUID followed by .mp3.
        return new File(getDirectory(), UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension)).getPath();
    }

    /**
     * The other map's items come in, except where this map holds the uri cached and the other
     * does not.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || !item.cached || entry.getValue().cached) {
                // setPath runs first against this map's own item, so when this map holds the uri
                // cached at another path, that file is deleted; then the other map's CacheItem
                // object itself, not a copy, takes the slot. Example: cached here at /a and there
                // at /b gives /a deleted and the item at /b.
                setPath(entry.getKey(), entry.getValue().path);
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name: each item as a true flag, uri, path,
     * cached flag and status name, and a false flag at the end.
     */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Progress is not written, so a loaded item has progress 0; items changed while this
            // loop runs may or may not be written, since ConcurrentHashMap iteration is weakly
            // consistent.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().status.name());
            }
            out.writeBoolean(false);
        } finally {
            out.close();
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A file that ends before the closing false flag throws EOFException, an IOException,
            // out of this method.
            while (in.readBoolean()) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            // A status name that is no Status: the file is not in this form
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
