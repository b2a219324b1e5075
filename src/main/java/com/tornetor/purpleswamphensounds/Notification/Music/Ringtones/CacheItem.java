/*
 * Holds the mutable state of one cached URI. AudioCacheMap creates, changes and serializes these
 * objects without copying them, so every holder sees each change.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

/**
 * One entry of an AudioCacheMap: where the file of a URI goes and what state it is in.
 */
public class CacheItem {
    public enum Status {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public String uri;
    public String filePath;
    public String tempPath = "";
    /**
     * Set when the file is on disk and is to be kept.
     */
    public boolean keep;
    public int priority;
    /**
     * A new entry starts READY, with keep false, priority 0 and an empty temp path.
     */
    public Status status = Status.READY;

    public CacheItem(String uri, String filePath) {
        this.uri = uri;
        this.filePath = filePath;
    }

    public static CacheItem empty() {
        // Returns a new object on every call, so a caller can change it without affecting anyone
        // else.
        return new CacheItem("", "");
    }
}
