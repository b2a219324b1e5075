/*
 * Runs the Audioplayer_1604934826_acdeb3b81a_PlaylistManager service through its LOAD, EXPAND,
 * SAVE and CANCEL actions and checks the local broadcasts it sends and the LoadStatus read back
 * afterward. setUp registers a receiver that turns each broadcast into its short name plus the
 * PLAYLIST_ID extra, and makes a playlist with id swamphen current. handle feeds the intents to
 * one new service instance and idles every looper so the work ends before the assertions. tearDown
 * resets LocalBroadcastManager's static instance so the receiver and application don't carry into
 * the next test.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.PlaylistManager.extra.";
    /**
     * Actions and broadcasts are built from the service's own prefix, so they follow it if it
     * changes.
     */
    private static final String PREFIX = Audioplayer_1604934826_acdeb3b81a_PlaylistManager.getActionPrefix();

    private final List<String> broadcasts = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off the prefix and "broadcast.", so an entry reads like "PLAYLIST_LOADED
                // swamphen", or "ERROR null" when the broadcast has no playlist id.
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }, filter);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.id = "swamphen";
        loader.title = "Purple swamphen";
        // Every test starts with this playlist current; an expansion fills it and reports its id.
        Audioplayer_1604934826_acdeb3b81a_PlaylistManager.setCurrentPlaylist(new Playlist(loader, app));
    }

    @After
    public void tearDown() throws Exception {
        // The instance outlives the test's application
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app,
                Audioplayer_1604934826_acdeb3b81a_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The four string-array resources are expected to give a playlist of two tracks, the
        // second with file purple_swamphen_alarm.mp3 and track type ringtone.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Starts the intents on one service instance and waits until it has handled them.
     */
    private void handle(Intent... intents) {
        ServiceController<Audioplayer_1604934826_acdeb3b81a_PlaylistManager> controller =
                Robolectric.buildService(Audioplayer_1604934826_acdeb3b81a_PlaylistManager.class).create();
        for (int i = 0; i < intents.length; i++) {
            // All intents reach the same instance with start ids 1, 2 and so on, so a CANCEL sent
            // first is seen by the service that then handles the next intent.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Background loopers are idled first, so results they post to the main looper are
        // delivered by the idle that follows.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LoadStatus status() {
        return Audioplayer_1604934826_acdeb3b81a_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // A file that doesn't exist gives PLAYLIST_NOT_LOADED with no playlist id and the status
        // NOT_FOUND.
        handle(Audioplayer_1604934826_acdeb3b81a_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED null"), broadcasts);
        assertEquals(LoadStatus.NOT_FOUND, status());
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        handle(expandIntent()
                .putExtra(EXTRA + "FILENAME", "birds.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // EXPANDED carries the playlist's id, and the save that follows it sends SAVED without
        // one.
        assertEquals(List.of("PLAYLIST_EXPANDED swamphen", "PLAYLIST_SAVED null"), broadcasts);
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = Audioplayer_1604934826_acdeb3b81a_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        assertEquals("purple_swamphen_alarm.mp3", expanded.tracks.get(1).file);
        assertEquals("ringtone", expanded.tracks.get(1).trackType);
        // The expanded playlist is also handed to AudioService.playlist as the same instance.
        assertSame(expanded, AudioService.playlist);

        broadcasts.clear();
        // With no playlist current, the title and tracks checked next can come only from the saved
        // file.
        Audioplayer_1604934826_acdeb3b81a_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1604934826_acdeb3b81a_PlaylistManager.createLoadIntent(app, "birds.playlist"));
        assertEquals(List.of("PLAYLIST_LOADED swamphen"), broadcasts);
        assertEquals(LoadStatus.FRESH, status());
        Playlist loaded = Audioplayer_1604934826_acdeb3b81a_PlaylistManager.getCurrentPlaylist();
        assertEquals("Purple swamphen", loaded.title);
        assertEquals(2, loaded.tracks.size());
        assertEquals("The purple swamphen's call", loaded.tracks.get(0).description);

        // Older than the largest age the intent accepts
        Thread.sleep(5);
        broadcasts.clear();
        // A largest accepted age of 1 ms, after at least 5 ms have passed since the save, makes
        // the file stale, so the load is refused with PLAYLIST_NOT_LOADED and STALE.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "birds.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED null"), broadcasts);
        assertEquals(LoadStatus.STALE, status());
    }

    @Test
    public void saveWithoutAFileNameIsAnError() {
        // With no FILENAME extra, the save ends in ERROR and ERROR_SAVING.
        handle(intent("SAVE"));
        assertEquals(List.of("ERROR null"), broadcasts);
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsTheLoadOrExpansionAfterIt() {
        // With CANCEL ahead of it, the load of a file that doesn't exist ends as CANCELLED_LOADING
        // rather than NOT_FOUND.
        handle(intent("CANCEL"), Audioplayer_1604934826_acdeb3b81a_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status());

        handle(intent("CANCEL"), expandIntent());
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // Each cancelled task sends one ERROR: the load with no playlist id, the expansion with
        // the current playlist's id.
        assertEquals(List.of("ERROR null", "ERROR swamphen"), broadcasts);
    }
}
