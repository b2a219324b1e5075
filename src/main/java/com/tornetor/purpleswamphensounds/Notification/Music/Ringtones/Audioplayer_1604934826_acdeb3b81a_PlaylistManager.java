/*
 * Runs playlist jobs one intent at a time on the service's worker thread: loading a playlist file,
 * expanding the current playlist from string-array resources, and saving it. Each job records its
 * progress through setStatus. That method keeps the status in a field and also writes it to a
 * private preferences file, so the static status helpers can read it from any context. Results go
 * out as local broadcasts. Successful loads and expansions replace the static currentPlaylist,
 * which later expand and save jobs work on. A cancel intent is caught in onStartCommand, on the
 * main thread, and reaches the running job through the volatile loader, expander and
 * cancelRequested fields.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604934826_acdeb3b81a_PlaylistManager extends IntentService {
    private static final String NAME = "Audioplayer_1604934826_acdeb3b81a_PlaylistManager";
    // Prefix of the actions, the broadcasts and the preferences file
    private static final String PREFIX = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.Audioplayer_1604934826_acdeb3b81a.PlaylistManager";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Each action is handled by onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    /**
     * These are sent only through the local broadcast manager, so they stay within this app's
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static, so it outlives each service instance; loads and expansions set it, expand and save
     * jobs read it, and other classes reach it through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set by this instance; broadcastError and broadcastNotLoaded copy its name into
     * EXTRA_STATUS, so it must be set before they are called.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set once a cancel intent arrives; onHandleIntent checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelRequested;
    /**
     * Created in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1604934826_acdeb3b81a_PlaylistManager() {
        super(NAME);
    }

    /**
     * Builds an explicit load intent for this service with a max age of 0. loadPlaylist checks
     * freshness only when the max age is above 0, so a playlist loaded this way is accepted
     * however old it is.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audioplayer_1604934826_acdeb3b81a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, failed or cancelled; the
     * cause is left in status rather than returned. The new loader is stored in the field first so
     * a cancel can reach it while load runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // With maxAge 86,400,000 and a timestamp two days before now, age is
                    // 172,800,000, so the check below gives STALE; a timestamp after now makes age
                    // negative, which also counts as stale.
                    final long age = now - loader.timestamp;
                    // a playlist that is supposed to be fresh is stale,
                    // return null
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                        return playlist;
                    }
                    playlist = new Playlist(loader, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus from the preferences file named PREFIX, and
     * falls back to UNKNOWN when none was written. valueOf needs the stored text to be a
     * LoadStatus name, which is what writeStatus stores.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = LoadStatus.valueOf(prefs.getString("STATUS",
                        LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Adds the separating dot, so callers can match action and broadcast names built from PREFIX.
     */
    public static String getActionPrefix() {
        return PREFIX + '.';
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves by wrapping the playlist in a new loader, which also becomes the loader field, so a
     * cancel from onStartCommand can mark it. A null playlist or a null or empty filename is
     * reported as ERROR_SAVING and no file is written. Status is set before each broadcast because
     * broadcastError copies it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        final boolean noFileName = (filename == null)
                || "".equals(filename);
        if ((playlist == null) || noFileName) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            this.setStatus(LoadStatus.SAVED);
            this.broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();
            this.setStatus(LoadStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field for this instance's broadcasts and persists the same value so the static
     * readers see it from other components.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void writeStatus(String key, LoadStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the persisted status is in place before the
                // broadcast that follows it goes out.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must allow for
     * either extra to be absent; the status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_ERROR);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        progressIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            progressIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            progressIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(progressIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING)
                || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.SAVING)
                || (status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so that destroying the service does not mark it
        // cancelled; otherwise pending or running loaders and expanders are cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.InputFileState.PENDING
                    || expander.state == Playlist.PlaylistExpander.InputFileState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so isLoadingOrExpanding reports true as
            // soon as the job begins.
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the one-day default applies; createLoadIntent always passes 0,
            // which turns the check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel that arrives during the load wins over any result, even a playlist that was
            // loaded and already passed to AudioService.
            if (cancelRequested
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist here means stale, not found or a load error; receivers tell these
            // apart by the status extra.
            if (playlist != null) {
                broadcastLoaded(playlist, filename);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion works on the playlist from the last load or expansion, read once into a
            // local so a later change to the static does not affect this job.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured so that error broadcasts can name the playlist.
            String playlistID = playlist.id;
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes the empty-string test; in that case savePlaylist
            // reports ERROR_SAVING after a successful expansion.
            final boolean saveAfterExpanding = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist newPlaylist = null;
            if (cancelRequested) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The expander goes into the field before expand runs, so onStartCommand and
                    // onDestroy can cancel it partway through.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResID);
                        final String[] titles = resources.getStringArray(titlesResID);
                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                        final String[] trackTypes = resources.getStringArray(trackTypesResID);
                        expander.folder = playlist.folder;
                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.genre = playlist.genre;
                        newPlaylist = expander.expand(files, titles,
                                descriptions, trackTypes).getPlaylist();
                    }
                }
            }
            // Cancellation is checked after expand returns, so a result produced by a cancelled
            // expander is discarded.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else if (newPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                // AudioService hears of the new playlist before the broadcast, and
                // broadcastExpanded then makes it the current playlist.
                AudioService.onPlaylistExpanded(newPlaylist);
                broadcastExpanded(newPlaylist);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            // The other branches return, so saving happens only after a successful expansion.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is stored here, and savePlaylist sets it again once its arguments are
            // checked.
            setStatus(LoadStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent progressIntent = new Intent();
            progressIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist here means a later save or expand uses the expanded
            // one.
            currentPlaylist = playlist;
            progressIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(progressIntent);
        }
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent progressIntent = new Intent();
            progressIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // From here on, save and expand jobs work on the loaded playlist.
            currentPlaylist = playlist;
            progressIntent.putExtra(EXTRA_FILENAME, filename);
            progressIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(progressIntent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // At this point status holds the reason nothing was returned, for example STALE or
        // NOT_FOUND.
        progressIntent.putExtra(EXTRA_STATUS, status.name());
        progressIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancellation for onHandleIntent, stop the running
            // loader and expander, then stop the service.
            cancelRequested = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Passing the intent on to IntentService still queues it, so onHandleIntent also receives
        // the cancel action and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
