/*
 * Keeps the cache entries of one cache file in a LinkedHashMap in access order and stores them as
 * JSON. Every mutator goes through item(), which creates a missing entry. Any put, whether from
 * item(), mergeFrom() or read(), runs removeEldestEntry, which evicts the least recently used
 * entry once the size passes the capacity, deletes that entry's file and tells the
 * EvictionListener. Status changes are reported to statusListener. Both listeners are called while
 * the map's own monitor is held.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file, by URI. Past its capacity the least recently used entry is
 * evicted and its file deleted. The worker services read a map on their own threads while the
 * service changes it, so every method is synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface EvictionListener {
        void onEvicted(String url, String path, boolean deleted);
    }

    /**
     * Called from setStatus on every status change while the monitor is held; when null, no one is
     * told.
     */
    StatusListener.StatusChangeListener statusListener;
    /**
     * Told of each evicted entry by evict(), whether or not its file could be deleted; null is
     * allowed.
     */
    EvictionListener evictionListener;

    /**
     * Keyed by URI; each CacheItem's uri equals its key, since item(), read() and mergeFrom() all
     * put by uri.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener listener) {
        evictionListener = listener;
        // In access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, the third distinct URI makes size() 3, so
                // the eldest entry, the one least recently read or written, is evicted; at most
                // one entry goes per put.
                boolean result = size() > capacity;
                if (result) {
                    evict(eldest.getValue());
                }
                return result;
            }
        };
    }

    private void evict(CacheItem item) {
        File file = new File(item.filePath);
        // A file that is already gone counts as deleted, and the file is removed even when the
        // entry's keep flag is set.
        boolean deleted = !file.exists() || file.delete();

        if (evictionListener != null) {
            evictionListener.onEvicted(item.uri, item.filePath, deleted);
        }
    }

    /**
     * The entry of the URI, added when it is missing.
     */
    private CacheItem item(String uri) {
        // get() counts as an access, so even looking the entry up here moves it to the most
        // recently used end.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, getFilePath(uri));
            // Putting a new entry can evict the least recently used one and delete its file.
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        // containsKey does not count as an access, so this check leaves the eviction order
        // unchanged.
        return items.containsKey(uri);
    }

    public synchronized boolean containsFile(String uri) {
        CacheItem item = items.get(uri);
        // True only when the entry exists and keep is set; an entry that is only queued or
        // downloading gives false.
        return item != null && item.keep;
    }

    /**
     * An empty item when the URI is not in the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The get() above moves the entry to the most recently used end. The empty item is a fresh
        // object outside the map, so changing it does not affect the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A URI not in the map yet gets the path its file will have: the SHA-256 of the URI in hex,
     * in getDirectory(), so two URIs never share a path.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null) {
            // A known entry keeps whatever path it was given, including one from setFilePath, so
            // the hash below is only the default.
            return item.filePath;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder name = new StringBuilder();
            for (byte b : digest.digest(uri.getBytes("UTF-8"))) {
                // %02x gives two lowercase hex digits per byte, negative bytes included: byte -1
                // becomes "ff", and the 32 digest bytes make a 64-character name.
                name.append(String.format("%02x", b));
            }
            // The path is only computed here; no entry is created, so no eviction can follow.
            return new File(getDirectory(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has both
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    public synchronized String getTempPath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gives the empty string, not null.
        return item != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String uri, String path) {
        item(uri).tempPath = path;
    }

    /**
     * FileDownloader writes to the same path: the file's path with ".tmp" added.
     */
    public synchronized String createTempPath(String uri) {
        // Like getFilePath, this stores nothing; setTempPath must be called to record the path.
        return getFilePath(uri) + ".tmp";
    }

    /**
     * Android sets java.io.tmpdir to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        // The status is stored before the listener is told, so a listener that reads the entry
        // back sees the new status.
        item(uri).status = status;

        if (statusListener != null) {
            statusListener.onStatusChange(uri, status);
        }
    }

    public synchronized void setKeep(String uri, boolean keep) {
        item(uri).keep = keep;
    }

    public synchronized void setPriority(String uri, int priority) {
        item(uri).priority = priority;
    }

    public synchronized void setPriority(String uri, int priority, CacheItem.Status status) {
        // priority is set first, so the listener notified from setStatus already sees it.
        item(uri).priority = priority;
        setStatus(uri, status);
    }

    /**
     * The other map's entries replace those of the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Both monitors are held while copying. The CacheItem objects are put as they are, so both
        // maps then share them and a change made through one shows in the other; each put here can
        // also evict entries and delete their files.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Writes the entries as a JSON array, least recently used first.
     */
    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // values() runs from least to most recently used and does not count as an access, so
            // writing leaves the order as it was.
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("filePath", item.filePath);
                object.put("tempPath", item.tempPath);
                object.put("keep", item.keep);
                object.put("priority", item.priority);
                object.put("status", item.status.name());
                array.put(object);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The writer is flushed but not closed, so the stream stays owned by the caller, who must
        // close it.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /**
     * Adds the entries that write() wrote.
     */
    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        // readLine drops line breaks, which the single-line JSON from write() does not need.
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }

        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("uri"), object.getString("filePath"));
                item.tempPath = object.getString("tempPath");
                item.keep = object.getBoolean("keep");
                item.priority = object.getInt("priority");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // not wrapped in IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                // Entries are put in file order, so a file from write() rebuilds the same
                // least-to-most recently used order; a file holding more entries than the capacity
                // loses its oldest ones, and their files, while it is read.
                items.put(item.uri, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
