/*
 * Handles one load request at a time on the IntentService worker thread. It opens the named
 * private app file, parses it into a fresh AudioCacheMap sized by
 * AudioCacheService.defaultCapacity(), and hands the map to AudioCacheService.registerMap. It then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR through LocalBroadcastManager.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file named by EXTRA_FILENAME into a new map, on its worker thread, and
 * registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String NAME = "AudioCacheLoader";

    // Broadcasts sent by this service
    private static final String BROADCAST_LOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FILENAME";

    public AudioCacheLoader() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped with no broadcast at all, so a receiver waiting for an answer
        // gets none.
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;

        // The stream is closed by try-with-resources on every path, including when read() throws
        // partway.
        try (InputStream in = openFileInput(fileName)) {
            // The map has no eviction listener, so any entries evicted while read() fills it past
            // capacity have their files deleted with no report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            map.read(in);
            AudioCacheService.registerMap(fileName, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught first to get its own
            // broadcast; parse failures, which read() wraps in IOException, fall to the ERROR
            // branch.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        // The request's extras, EXTRA_MERGE_AND_DELETE among them, go back with the answer
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
