/*
 * Lets a bound client register a callback that is told each URL whose cache status changes, with
 * its new status.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

/**
 * Implemented by the service that a client binds to hear the status changes of the cache.
 */
public interface StatusListener {
    interface StatusChangeListener {
        void onStatusChange(String url, CacheItem.Status status);
    }

    /**
     * A null listener stops the calls.
     */
    void setStatusChangeListener(StatusChangeListener listener);
}
