/*
 * States of loading, expanding and saving a playlist: each phase has in-progress, result and error
 * values, loading and expanding also have cancelled values, and UNKNOWN covers no known state.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

/**
 * The last state of the playlist manager's work, as it stores and broadcasts it.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
