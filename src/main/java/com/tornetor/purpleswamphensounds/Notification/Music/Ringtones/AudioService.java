/*
 * Keeps the playlist the player is to play. Both hooks replace the same volatile static field, so
 * the last call wins and any thread reading playlist sees that latest value.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

/**
 * Stand-in for the app's audio player, which is not part of this code: only the two hooks that
 * the playlist manager calls. They keep the playlist that the player is to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
