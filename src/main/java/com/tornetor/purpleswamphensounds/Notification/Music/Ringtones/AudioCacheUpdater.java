/*
 * Marks one downloaded URI in a cache file while the service runs in the foreground.
 * onHandleIntent accepts only SET_DOWNLOADED requests and uses the map AudioCacheService has
 * registered under the file name, or else rebuilds one from that file. It records the new file
 * path, the keep flag and DOWNLOADED status for the key, writes the whole map back to the file,
 * and broadcasts SAVED or ERROR with the request's extras.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one, on its worker
 * thread. It is started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String NAME = "AudioCacheUpdater";

    // Actions handled by this service
    private static final String ACTION_SET_DOWNLOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Broadcasts sent by this service
    private static final String BROADCAST_SAVED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.PATH";

    public AudioCacheUpdater() {
        super(NAME);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground at once
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped with no answer broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_SAVED;

        try {
            // The registered map, else the one in the file, else a new one
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null) {
                // A map built here has no listeners, so neither the status change nor any eviction
                // is reported; it is only written back and then dropped.
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // the file is written below
                }
            }

            // setFilePath creates the entry when the URI is new, which can evict the least
            // recently used entry and delete its file before keep and status are set.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            // The map is written back even when it came from AudioCacheService, so the file then
            // matches the registered map with this entry included.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            // Any failure, including a parse error in the existing file, lands here. If it happens
            // before the write, the file is unchanged: a map read from the file is lost, but a
            // registered map keeps the new entry.
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }

        // The request's extras, EXTRA_KEY and the autoplay ones among them, go back with the answer
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
