/*
 * Writes one registered AudioCacheMap to disk as a foreground IntentService. onStartCommand puts
 * the service in the foreground before each request is queued. onHandleIntent, on the worker
 * thread, looks the map up in AudioCacheService by file name and writes it as JSON to the private
 * app file of that name. It then broadcasts SAVED or ERROR with only the file name attached.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name, on its worker
 * thread. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String NAME = "AudioCacheSaver";

    // Broadcasts sent by this service
    private static final String BROADCAST_SAVED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FILENAME";

    public AudioCacheSaver() {
        super(NAME);
    }

    /**
     * Also shown by AudioCacheUpdater, which is started the same way.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the AudioCacheService.NOTIFICATION_CHANNEL_ID channel and the system download icon,
        // and is ongoing, so it cannot be swiped away while the service runs.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground at once
        startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
        // Runs on the main thread for every start, before the intent reaches the worker queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A file name with no registered map leaves action at ERROR and writes nothing, so the
        // file on disk is left as it was.
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        String action = BROADCAST_ERROR;

        if (map != null) {
            // MODE_PRIVATE replaces the file's contents, and the stream is closed by
            // try-with-resources even when write() throws.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater, this sends back only the file name, not the whole
        // request.
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
