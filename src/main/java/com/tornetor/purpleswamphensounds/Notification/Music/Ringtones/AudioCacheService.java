/*
 * Keeps a map from remote audio URIs to locally cached files and coordinates separate worker
 * services that download files, save the map, load it and update other saved maps. Callers either
 * start the service with an action intent or bind to it and call the download, delete and query
 * methods, all of which act on currentCache. Workers report back through local broadcasts, which
 * four inner receivers handle. They update item status, the pending-download set and a foreground
 * counter. That counter keeps a progress notification up until the last counted download finishes,
 * when a save of a changed map starts. A static registry of maps by file name lets the workers and
 * this service share map instances.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder over this instance. They may register one
 * StatusChangeListener, which hears every status change of the current map right after the
 * STATUS_CHANGE broadcast goes out.
 */
public class AudioCacheService extends Service
        implements StatusListener {

    /**
     * Package-visible channel id for the download progress notification; onCreate creates the
     * channel on API 26 and later, and getNotificationBuilder builds every notification on it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Actions handled by this service
    private static final String ACTION_START = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.START";
    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when EXTRA_FILENAME is missing or
     * empty; START and SET_ITEM only get the service running and do nothing else in
     * onStartCommand.
     */
    private static final String ACTION_SAVE_CACHE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.action.DELETE";

    // Broadcasts sent by this service
    private static final String ACTION_STATUS_CHANGE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Every outgoing broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it
     * reaches only receivers registered in this app's process with a matching filter.
     */
    private static final String ACTION_ALREADY_IN_CACHE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADING = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.DELETED";
    private static final String ACTION_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.ERROR";
    private static final String ACTION_LOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.LOADED";
    private static final String ACTION_CANCELLED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_SAVED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCache.broadcast.SAVED";

    // Broadcasts received from the worker services
    private static final String DOWNLOADER_DOWNLOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Results are matched to this service's state by URI for the downloader and updater, and by
     * cache file name for the saver and loader, not by which worker sent them.
     */
    private static final String DOWNLOADER_DOWNLOADING = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.FileDownloader.broadcast.ERROR";
    private static final String SAVER_SAVED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_LOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_SAVED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Action used to start AudioCacheUpdater when a finished download names a cache file other
     * than currentFileName, so that file's saved map can record the download.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    // Intent extras
    private static final String EXTRA_STATUS = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.STATUS";
    /**
     * Keys shared with the worker services: the same names are read from worker broadcasts and
     * written into the intents and broadcasts this service sends.
     */
    private static final String EXTRA_FILE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FILE";
    private static final String EXTRA_FILENAME = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.KEY";
    private static final String EXTRA_PATH = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.PATH";
    private static final String EXTRA_FROM_URI = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.MERGE_AND_DELETE";
    /**
     * Sent as longs by the downloader and cast to int when passed to the notification progress
     * bar.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.extra.TOTAL_BYTES";

    /**
     * Handles downloader broadcasts. One counts for this service when its cache file name equals
     * currentFileName or when currentCache already holds its URI. DOWNLOADED is also forwarded to
     * the updater when it names another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing name makes sameFile false, so such broadcasts count only when the URI is
            // already in currentCache.
            boolean sameFile = fileName != null && fileName.equals(currentFileName);

            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Empty or missing URIs are ignored in every branch, since the map and the pending
                // set are keyed by URI.
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || currentCache.contains(fromUri))) {

                    // The file is being downloaded
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marking the URI pending means a later DOWNLOADED, CANCELLED or ERROR
                    // broadcast for it finishes one foreground unit. It also makes download()
                    // treat a repeat request for the URI as already running.
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);

                    sendDownloading(fromUri, toPath);
                }
            }

            // The DOWNLOADING block has no return, but the action can match only one of the later
            // checks, so at most one block runs per broadcast.
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || currentCache.contains(fromUri)) {
                        // The file is in the current cache
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setKeep(fromUri, true); // keep the file
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires before the DOWNLOADED broadcast goes out; a PendingIntent
                        // that its creator has cancelled is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // decrement is read before removePending drops the URI, because isPending
                        // would be false afterwards. Example: a pending URI gives true and
                        // finishOne runs; a URI only held by currentCache, not pending, under
                        // another file name gives false.
                        boolean decrement = sameFile || isPending(fromUri);

                        removePending(fromUri);

                        sendDownloaded(fromUri, toPath);

                        if (decrement) {
                            finishOne();
                        }
                    }

                    // This runs even when currentCache also held the URI, as long as the broadcast
                    // names a different cache file, so both the current map and that file's saved
                    // map are updated.
                    if (!sameFile) {
                        // The download belongs to another cache file
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent myIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras, such as EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT, are copied first; the three puts that
                                // follow then replace the name, key and path values.
                                myIntent.putExtras(intent.getExtras());
                            }

                            // These values will overwrite the same values from the intent
                            myIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            myIntent.putExtra(EXTRA_KEY, fromUri);
                            myIntent.putExtra(EXTRA_PATH, toPath);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, myIntent);
                        }
                    }
                }
                return;
            }

            if (DOWNLOADER_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || currentCache.contains(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown; for example "/x/cache/a.mp3" shows
                    // "a.mp3".
                    String downloadFileName = path != null ? fileNameOf(path) : "";

                    // The builder is shared, so this text and progress stay set on it; download()
                    // resets only the content text to empty before its next notification.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(downloadFileName)
                            .setProgress((int) total, (int) progress, false);

                    Notification notification = builder.build();
                    // Posting with the same id that startForeground used replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if (DOWNLOADER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || currentCache.contains(fromUri))) {
                    // A cancelled or failed download finishes a foreground unit only when it was
                    // counted, meaning the broadcast names the current file or the URI is still
                    // pending.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (sameFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
                return;
            }

            if (DOWNLOADER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (sameFile || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message from the downloader goes out in EXTRA_ERROR_MESSAGE,
                        // with the URI in EXTRA_FILE. Otherwise sendError() sends an empty
                        // EXTRA_FILE.
                        sendErrorFor(fromUri, errorMessage);
                    } else {
                        sendError();
                    }

                    if (sameFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for savingFileName, the single save in flight. Each outcome clears
     * savingFileName and then starts a load for queuedFileName if that is non-empty. Only SAVED
     * moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SAVER_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    // Together with lastChangeTime this decides isDirty(). A status change made
                    // after the save started makes the cache dirty again.
                    lastSaveTime = saveStartTime;
                    sendSaved(fileName);
                    // Clearing the name lets startSaver accept a new save for the same file.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // startLoad clears queuedFileName itself when the names match. The
                        // following clear matters when startLoad skipped the request because that
                        // name was already loading.
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if (SAVER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            if (SAVER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in three modes. Merge-and-delete folds another file's map into the
     * current one. A load of currentFileName selects that map. A load of loadingFileName only
     * reports that the map is ready.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (LOADER_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // mergeCache returns false for the current file name or a name with no
                        // registered map, and then nothing is broadcast or stamped.
                        if (mergeCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If the loader left a map registered under this name that differs from
                        // currentCache, merge true copies currentCache's items into it before it
                        // becomes current; if it is the same map, nothing is merged.
                        selectCache(fileName, true);

                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Stamping the change time makes isDirty true, so the next saveIfChanged
                        // writes the freshly loaded map even if nothing else changes.
                        lastChangeTime = System.currentTimeMillis();

                        sendLoaded(fileName);
                        // Cleared after a plain load, so a later startLoad of the same name is
                        // accepted again.
                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        // Another file's map is registered for a later selectCache.
                        sendLoaded(fileName);
                        loadingFileName = "";
                    }
                }

                return;
            }

            if (LOADER_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled; results for other names are
                // dropped.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName = "";
                }

                return;
            }

            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) {
                    // In merge-and-delete mode a missing file is only flagged in preferences; no
                    // error goes out and loadingFileName stays as it is.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }

                return;
            }

            if (LOADER_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Errors in merge-and-delete mode send nothing and leave loadingFileName
                // unchanged.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file,
     * matching by URI only. A pending URI is removed and finishes one foreground unit. SAVED also
     * sends DOWNLOADED and runs autoplay whether or not the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UPDATER_SAVED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // Either branch broadcasts DOWNLOADED; the pending check only decides whether
                    // a foreground unit is released.
                    if (isPending(fromUri)) {
                        removePending(fromUri);

                        sendDownloaded(fromUri, toPath);

                        finishOne();
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
                return;
            }


            if (UPDATER_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {

                    removePending(fromUri);
                    finishOne();
                }
                return;
            }

            if (UPDATER_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    removePending(fromUri);
                    finishOne();
                }
            }
        }
    }

    /**
     * Each receiver field is non-null while registered; onCreate registers each one once and
     * onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCapacity() { return 1024; }

    /**
     * Installed on each map that becomes current. It turns a reported entry removal into DELETED
     * when the file was deleted, and into ERROR with the URI and a message naming the path when it
     * was not.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String url, String path, boolean deleted) {
            if (deleted) {
                sendDeleted(url, path);
            } else {
                sendErrorFor(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map all public methods act on. selectCache and mergeCache replace it, and onDestroy sets
     * it to null, which is why every accessor checks for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);
    /**
     * Name of the saved cache file behind currentCache, empty until selectCache runs. download()
     * passes it to the downloader so result broadcasts can be matched back.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight or empty; startSaver skips a second save of the same name while
     * it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight or empty; startLoad skips a second load of the same name while it
     * is set.
     */
    private String loadingFileName;
    private String queuedFileName = "";
    /**
     * URIs whose download result this service still expects. The set is created on first add and
     * set to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Open units holding the foreground notification: showForegroundNotification adds one, and
     * finishOne removes one and leaves the foreground state at zero.
     */
    private int foregroundCount;
    /**
     * lastChangeTime and lastSaveTime decide isDirty. saveStartTime records when the save in
     * flight began and becomes lastSaveTime only when that save succeeds, so changes made during
     * the save keep the cache dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static registry of maps by cache file name, shared by all instances and by anything calling
     * findMap or registerMap. It is created on first registration as a ConcurrentHashMap, which
     * allows access from several threads.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Single client listener; a new call to setStatusChangeListener replaces the previous one, and
     * null removes it.
     */
    private StatusListener.StatusChangeListener statusListener;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Sends ERROR with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE; used for failures reported
     * without a message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR naming the URI or file in EXTRA_FILE together with a readable message.
     */
    final void sendErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void sendStatusChange(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key, or a null set meaning nothing is pending, both count as not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Sets a true flag under "notfound_" plus the file name in this service's private preferences;
     * null or empty names are ignored. apply() writes in the background, so the flag may not be on
     * disk yet when this returns.
     */
    private static void markNotFound(Context ctx, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences =
                    ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call adds one unit, so it must be matched by exactly one finishOne. Calling
     * startForeground again with the same id while in the foreground just updates the
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, so registerMap(name, null) unregisters a name; null or empty
     * names are ignored entirely.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(file, map);
            } else {
                cacheMaps.remove(file);
            }
        }
    }

    /**
     * Dropping the set when it empties keeps the null check in isPending meaning that nothing is
     * pending.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }

    }

    /**
     * At zero or below the counter resets to 0, a save starts if the map changed, and the
     * notification goes away with the foreground state. Example: two downloads give 2; the first
     * finish leaves 1 and returns, the second reaches 0, saves and stops.
     */
    private void finishOne() {
        foregroundCount--;

        if (foregroundCount > 0) {
            return; // there are still downloads running
        }

        foregroundCount = 0;

        saveIfChanged();

        stopForeground(true);
    }

    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Returns null for null or empty names, before any map is registered, or for an unknown name.
     */
    public static AudioCacheMap findMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    private boolean isDirty() {
        // Both are wall-clock milliseconds. Equal times mean the cache is clean, so a save
        // starting in the same millisecond as a change leaves it clean.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Takes the text after the last '/', or after the last backslash only when there is no '/'.
     * Examples: "a/b\c.mp3" gives "b\c.mp3", "c:\x\y.ogg" gives "y.ogg", "song" stays "song", and
     * null gives "".
     */
    static String fileNameOf(String path) {
        String result;

        if (path == null) {
            result = "";
        } else {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }

            if (pos >= 0) {
                result = path.substring(pos + 1);
            } else {
                result = path;
            }
        }

        return result;
    }

    /**
     * Built once and cached. Callers change its content text and progress on this shared instance,
     * so those settings carry over to later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each bind returns a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void setStatusChangeListener(StatusListener.StatusChangeListener listener) {
        statusListener = listener;
    }

    /**
     * Installed on each map that becomes current. A status change stamps lastChangeTime, which
     * marks the cache dirty, broadcasts STATUS_CHANGE and then calls the client listener if one is
     * set.
     */
    private StatusListener.StatusChangeListener statusCallback = new StatusListener.StatusChangeListener() {
        @Override
        public void onStatusChange(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(url, status);

            if (statusListener != null) {
                statusListener.onStatusChange(url, status);
            }
        }
    };

    /**
     * Order matters: localBroadcastManager must exist before the receivers register and before any
     * send method runs, and currentCache needs statusCallback before it can report changes.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // only updates it, so repeated service creation is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            name,
                            NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen, with no badge, lights or vibration, so frequent progress
            // updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or one left as AudioCacheMap.EMPTY is replaced by a fresh map so status
        // changes can be recorded.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);
        }
        currentCache.statusListener = statusCallback;

        // The null checks register each receiver at most once per service instance.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED);
            intentFilter.addAction(SAVER_CANCELLED);
            intentFilter.addAction(SAVER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // The in-flight names start empty when their receiver registers; the receivers compare
            // them by calling equals on the incoming name, which copes with null.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_LOADED);
            intentFilter.addAction(LOADER_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_CANCELLED);
            intentFilter.addAction(LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_SAVED);
            intentFilter.addAction(UPDATER_CANCELLED);
            intentFilter.addAction(UPDATER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Registers the map under the name so findMap(name) returns it, then starts AudioCacheSaver
     * with only the name. Empty names, null maps and a repeat of the save in flight are skipped.
     * saveStartTime is taken here, before the save runs.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerMap(fileName, cacheMap);

                intent.putExtra(EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips null or empty names and the name already loading. The loader is started with
     * startService, unlike the saver and updater, which are started as foreground services.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Without a registered map, a new empty map becomes current, is registered under the name and
     * a load starts; when LOADED arrives for this name the receiver calls selectCache(name, true).
     * With a registered map, that map takes this service's listeners, optionally absorbs the old
     * current map, and becomes current.
     */
    final void selectCache(String fileName, boolean merge) {
        AudioCacheMap cache = findMap(fileName);

        if (cache == null) {
            // On this path the previous map's items are not carried into the new one; the old map
            // stays in cacheMaps only if it was registered under its own name.
            currentCache = new AudioCacheMap(defaultCapacity(), evictionListener);
            currentCache.statusListener = statusCallback;
            registerMap(fileName, currentCache);
            startLoad(fileName);
        } else {
            cache.evictionListener = evictionListener;
            cache.statusListener = statusCallback;
            if (merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        currentFileName = fileName;
    }

    /**
     * Folds the map registered under another file name into the current state. That map absorbs
     * currentCache's items, becomes current and is re-registered under currentFileName. The other
     * name's stored file, registry entry and preference flag are then handled. Returns false,
     * changing nothing, for empty names, the current name or an unregistered name.
     */
    boolean mergeCache(String fileName) {
        boolean result;
        if (fileName == null || fileName.length() == 0 || fileName.equals(currentFileName)) {
            result = false;
        } else {
            AudioCacheMap newCache = findMap(fileName);

            result = newCache != null;

            if (result) {
                newCache.evictionListener = evictionListener;
                newCache.statusListener = statusCallback;

                if (newCache != currentCache && currentCache != null) {
                    newCache.mergeFrom(currentCache);
                }
                currentCache = newCache;

                registerMap(currentFileName, currentCache);

                File cacheFile = getFileStreamPath(fileName);
                String cacheFilePath = cacheFile.getAbsolutePath();

                // The stored file is deleted in a background FileDeleteTask whose outcome is not
                // used.
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // the result is ignored
                        }
                    }).execute(cacheFilePath);
                }

                // The name is flagged in preferences right after the delete task starts, before it
                // completes, and its registry entry is removed next.
                markNotFound(AudioCacheService.this, fileName);

                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
            }
        }
        return result;
    }

    /**
     * Saves to currentFileName only when isDirty; startSaver itself then ignores an empty name or
     * a null map.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Dispatches on the intent action; unknown actions fall through to the return.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Save the file cache
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // Without EXTRA_ONLY_IF_CHANGED the save runs even when isDirty is false.
            if (onlyIfChanged) {
                if (isDirty()) {
                    save(fileName);
                }
            } else {
                save(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Load the cache
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With no name given and no current name, startLoad gets a null or empty value and
            // does nothing.
            startLoad(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(uri, overwrite, autoplay, pendingIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCachedFile(uri);
        }

        // don't restart me
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so later worker results are no longer handled. A final
     * saveIfChanged then runs while currentCache is still set, and afterwards the map's listeners
     * are cleared so it no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.evictionListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    final void save(String file) {
        // Save the cache
        startSaver(file, currentCache);
    }

    /**
     * Empty when there is no current map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }

        return result;
    }

    /**
     * Returns true when the URI is already pending, already cached with an existing file, or a
     * download started, and false for a null or empty URI, a null map or no network. Every call
     * that is not already pending adds one foreground unit. The cached and failure paths give it
     * back through finishOne, while a started download holds it until a result broadcast.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result;

        if (isPending(uri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // The notification is shown, and the counter incremented, before the URI or network is
            // checked. This happens on every path that is not already pending; a path that starts
            // no download finishes it again.
            showForegroundNotification(notification);

            if (currentCache != null && uri != null && uri.length() > 0) {
                // overwrite true skips this check. If the map lists a file that no longer exists
                // on disk, execution falls through and the URI is downloaded again.
                if (!overwrite && currentCache.containsFile(uri)) {
                    // Don't download it again
                    String toPath = currentCache.getFilePath(uri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        sendAlreadyInCache(uri, toPath);
                        finishOne();
                        return true;
                    }
                }

                // Network availability is checked before any status change, so without network the
                // item keeps its current status.
                boolean available = NetworkChecker.isAvailable();

                if (available) {
                    currentCache.setStatus(uri, CacheItem.Status.QUEUED);

                    // The cache directory is created on demand when missing.
                    File cacheDirectory = new File(currentCache.getDirectory());
                    if (!cacheDirectory.exists()) {
                        cacheDirectory.mkdirs();
                    }

                    // A temp path is recorded on the item before the downloader starts.
                    String tempPath = currentCache.createTempPath(uri);
                    currentCache.setTempPath(uri, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Carrying the file name lets the result broadcasts be matched to this map
                    // even after another cache file becomes current, in which case DOWNLOADED is
                    // forwarded to the updater.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                    }
                    // The downloader always gets overwrite false, whatever the caller passed.
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                    startService(intent);

                    // The URI becomes pending here, so another call for it returns true at once
                    // without a new foreground unit.
                    addPending(uri);

                    result = true;
                } else {
                    result = false;
                    finishOne();
                }
            } else {
                result = false;
                finishOne();
            }
        }

        return result;
    }

    /**
     * An existing file is deleted in a background FileDeleteTask. Only on success is the item
     * unkept, set READY and DELETED broadcast; a failure sends ERROR naming the path. A listed
     * file already missing from disk is unkept and set READY at once, with no broadcast.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean result;

        // Returns false without a cache or without a URI. Otherwise it returns whether the map has
        // a file for the URI, even though the deletion finishes later.
        if (currentCache == null || uri == null || uri.length() == 0) {
            result = false;
        } else {
            result = currentCache.containsFile(uri);
            if (result) {
                String filePath = currentCache.getFilePath(uri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    currentCache.setKeep(uri, false);
                                    currentCache.setStatus(uri, CacheItem.Status.READY);
                                    sendDeleted(uri, filePath);
                                } else {
                                    sendErrorFor(uri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        currentCache.setKeep(uri, false);
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a current map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Asks whether the map holds an entry for the URI via contains, whereas isCached below asks
     * containsFile; false without a current map.
     */
    public final boolean isDownloaded(String uri) {
        boolean result;
        if (currentCache != null) {
            result = currentCache.contains(uri);
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean result;
        if (currentCache != null) {
            result = currentCache.containsFile(uri);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * The setters are silently ignored without a current map; changes made through them reach
     * statusCallback and so mark the cache dirty.
     */
    public final void setStatus(String uri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final void setKeep(String uri, boolean keep) {
        if (currentCache != null) {
            currentCache.setKeep(uri, keep);
        }
    }

    public final void setPriority(String uri, int priority) {
        if (currentCache != null) {
            currentCache.setPriority(uri, priority);
        }
    }

    /**
     * Forwards to the three-argument setPriority of the map.
     */
    public final void setPriorityWithStatus(String uri, int priority, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setPriority(uri, priority, status);
        }
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadSimple(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Empty string when there is no current map.
     */
    public final String getFilePath(String uri) {
        String result;

        if (currentCache != null) {
            result = currentCache.getFilePath(uri);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Empty string when there is no current map; otherwise the path set for the URI by download().
     */
    public final String getTempPath(String uri) {
        String result;

        if (currentCache != null) {
            result = currentCache.getTempPath(uri);
        } else {
            result = "";
        }

        return result;
    }
}
