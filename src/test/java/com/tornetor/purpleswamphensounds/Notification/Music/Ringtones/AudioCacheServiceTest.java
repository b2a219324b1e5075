/*
 * Runs AudioCacheService under Robolectric against a local HttpServer, which counts requests and
 * serves two small audio bodies, an HTML page and 404 replies. Each test selects a cache file by
 * name, sends commands through onStartCommand and then drains the services those commands start
 * with runStartedServices, because Robolectric only records started services. Broadcasts sent
 * through LocalBroadcastManager are collected in order and filtered by received. java.io.tmpdir
 * points at a temporary folder so cached files land there; tearDown restores it, stops the server
 * and resets the broadcast manager.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action, broadcast and extra names are spelled out here, so they must match the strings
     * the service and its helpers send and read.
     */
    private static final String PREFIX = "com.tornetor.purpleswamphensounds.Notification.Music.Ringtones.";
    private static final String ACTION_SAVE_CACHE = PREFIX + "AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = PREFIX + "AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD = PREFIX + "AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = PREFIX + "AudioCache.action.DELETE";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String DOWNLOADER_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = PREFIX + "extra.ONLY_IF_CHANGED";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    /**
     * The two bodies differ, so a test can tell which download wrote a file; their lengths, 24 and
     * 26 bytes, are also what the progress notification must reach.
     */
    private static final byte[] AUDIO_ONE = "ID3 purple swamphen call".getBytes(StandardCharsets.UTF_8);
    private static final byte[] AUDIO_TWO = "OggS purple swamphen alarm".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts every request the server gets, so a test can show that a cached or existing file
     * caused no fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String tmpDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cache folder is taken from java.io.tmpdir, as on Android
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());

        // Port 0 takes any free port, which url later reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The defaults give a 404 HTML reply; /page keeps the HTML body but returns 200, so
            // the service has to reject it by its content type rather than its status.
            byte[] body = "<html>not found</html>".getBytes(StandardCharsets.UTF_8);
            String type = "text/html; charset=utf-8";
            int code = 404;
            if (path.equals("/one.mp3")) {
                body = AUDIO_ONE;
                type = "audio/mpeg";
                code = 200;
            } else if (path.equals("/two.ogg")) {
                body = AUDIO_TWO;
                type = "audio/ogg";
                code = 200;
            } else if (path.equals("/page")) {
                code = 200;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing the body length fixes the Content-Length header, so the full size is known
            // before any bytes arrive.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // One receiver hears every AudioCache broadcast; the default category is listed because a
        // filter must hold every category an intent carries.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
        // The instance outlives the test's application: drop it with the services it reaches
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idle() {
        // Background loopers run first, so anything they post to the main looper is handled by the
        // idle that follows.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each service that was started, as Android would, until none is left.
     */
    private void runStartedServices() throws Exception {
        // Idling first lets queued work start its services before the queue of started services is
        // read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class named by the intent's component is built with that intent, so any service
            // the code starts, such as AudioCacheLoader, gets run here.
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand calls onStartCommand with flags 0 and start id 1; idling afterward lets
            // that service start others, which the next pass of the loop picks up.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            idle();
        }
    }

    /**
     * For work on AsyncTask's threads.
     */
    private void await(BooleanSupplier done) throws Exception {
        // Polls for up to ten seconds, every 10 ms, running any started services between checks,
        // since the condition is set from a thread the loopers don't drive.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            runStartedServices();
        }
    }

    /**
     * Gives the named extra of each collected broadcast whose action is BROADCAST plus name, in
     * the order they arrived; a broadcast without the extra adds null.
     */
    private List<String> received(String name, String extra) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                result.add(intent.getStringExtra(extra));
            }
        }
        return result;
    }

    private ServiceController<AudioCacheService> startCache(String fileName) throws Exception {
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        // Selecting the cache starts services, which are run here; their broadcasts are then
        // cleared so each test sees only its own.
        controller.get().selectCache(fileName, false);
        runStartedServices();
        broadcasts.clear();
        return controller;
    }

    private Intent command(String action, String extra, String value) {
        // An explicit intent for AudioCacheService with one string extra, which the tests pass to
        // onStartCommand directly rather than through startService.
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    private void download(AudioCacheService service, String uri) {
        service.onStartCommand(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri), 0, 1);
    }

    @Test
    public void boundClientHearsStatusChangesAndReadsTheCurrentMap() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns a ServiceBinder whose getService gives back the very instance that was
        // bound.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        assertSame(service, bound);

        List<String> heard = new ArrayList<>();
        bound.setStatusChangeListener((url, status) -> heard.add(url + " " + status));
        String uri = "http://example.test/a.mp3";
        // Each of these calls reaches the listener once, in call order, and setPriorityWithStatus
        // stores the priority as well as the status.
        bound.setStatus(uri, CacheItem.Status.QUEUED);
        bound.setPriorityWithStatus(uri, 7, CacheItem.Status.READY);
        assertEquals(List.of(uri + " QUEUED", uri + " READY"), heard);
        assertEquals(7, bound.getItem(uri).priority);
        bound.setPriority(uri, 3);
        assertEquals(3, bound.getItem(uri).priority);

        // A READY entry counts as downloaded but is cached only once setKeep(true) is called.
        assertTrue(bound.isDownloaded(uri));
        assertFalse(bound.isCached(uri));
        bound.setKeep(uri, true);
        assertTrue(bound.isCached(uri));

        // Each URL gets its own path directly inside the cache folder under the temporary root,
        // while getTempPath is empty for a URL that no download has been started for.
        String path = bound.getFilePath(uri);
        assertEquals(new File(bound.getCacheDirectory()), new File(path).getParentFile());
        assertTrue(bound.getCacheDirectory().startsWith(tmp.getRoot().getPath()));
        assertNotEquals(path, bound.getFilePath("http://example.test/b.mp3"));
        assertEquals("", bound.getTempPath(uri));
    }

    @Test
    public void downloadFetchesEachAudioUriIntoTheCache() throws Exception {
        AudioCacheService service = startCache("download.cache").get();
        List<Integer> progressShown = new ArrayList<>();
        // A second receiver on the downloader's progress broadcast records the progress that the
        // download notification shows each time progress is reported.
        IntentFilter progressFilter = new IntentFilter(DOWNLOADER_PROGRESS);
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service, registered first, has updated its notification already
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
                progressShown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, progressFilter);
        // An immutable broadcast PendingIntent lets the test count autoplay: it must fire once,
        // for the one download that asks for it.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(command(ACTION_DOWNLOAD, EXTRA_FROM_URI, url("/one.mp3"))
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // Even before any service has run, the URL already has a temp path, which is its final
        // path plus .tmp.
        assertEquals(service.getFilePath(url("/one.mp3")) + ".tmp", service.getTempPath(url("/one.mp3")));
        download(service, url("/two.ogg"));
        // Both downloads are queued before anything runs, so one drain handles them, and
        // DOWNLOADING and DOWNLOADED arrive in queue order.
        runStartedServices();

        String[] uris = {url("/one.mp3"), url("/two.ogg")};
        assertEquals(List.of(uris), received("DOWNLOADING", EXTRA_FROM_URI));
        assertEquals(List.of(uris), received("DOWNLOADED", EXTRA_FROM_URI));
        assertArrayEquals(AUDIO_ONE, Files.readAllBytes(new File(service.getFilePath(uris[0])).toPath()));
        assertArrayEquals(AUDIO_TWO, Files.readAllBytes(new File(service.getFilePath(uris[1])).toPath()));
        for (String uri : uris) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.isCached(uri));
        }
        // Progress must reach each body's full length, 24 bytes for one.mp3 and 26 for two.ogg, as
        // read from the notification.
        assertTrue(progressShown.contains(AUDIO_ONE.length) && progressShown.contains(AUDIO_TWO.length));
        // Once the queue is empty, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());

        // Already cached: no request
        download(service, uris[0]);
        runStartedServices();
        assertEquals(List.of(uris[0]), received("ALREADY_IN_CACHE", EXTRA_FROM_URI));
        // The count stays at 2, the two fetches above.
        assertEquals(2, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsLeaveNoFile() throws Exception {
        AudioCacheService service = startCache("errors.cache").get();
        assertFalse(service.download("", false, false, null));

        // An HTML page, and a status that is not a success
        String page = url("/page");
        String missing = url("/missing.mp3");
        download(service, page);
        download(service, missing);
        runStartedServices();

        // The page fails on its text/html content type despite status 200 and the missing file
        // fails on its 404, with the errors in the order the downloads were queued.
        List<String> messages = received("ERROR", EXTRA_ERROR_MESSAGE);
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
        // Each failed URL ends in ERROR with neither its final file nor the .tmp beside it left on
        // disk.
        for (String uri : new String[] {page, missing}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloaderKeepsAFileAlreadyAtThePath() throws Exception {
        AudioCacheService service = startCache("existing.cache").get();
        String uri = url("/one.mp3");
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        // The file already at the cache path holds AUDIO_TWO, not the AUDIO_ONE the server would
        // send, so an overwrite would show.
        Files.write(file.toPath(), AUDIO_TWO);

        download(service, uri);
        runStartedServices();
        assertEquals(List.of(uri), received("DOWNLOADED", EXTRA_FROM_URI));
        assertArrayEquals(AUDIO_TWO, Files.readAllBytes(file.toPath()));
        // No request at all: the existing file is reported as DOWNLOADED as it stands.
        assertEquals(0, requests.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startCache("delete.cache").get();
        String one = url("/one.mp3");
        String two = url("/two.ogg");
        download(service, one);
        download(service, two);
        runStartedServices();
        // Drops the broadcasts of the downloads so only those of the delete are checked.
        broadcasts.clear();

        String path = service.getFilePath(one);
        service.onStartCommand(command(ACTION_DELETE, EXTRA_FROM_URI, one), 0, 1);
        // The delete runs on an AsyncTask thread, so the test polls until its broadcast arrives.
        await(() -> !broadcasts.isEmpty());
        assertEquals(List.of(one), received("DELETED", EXTRA_FROM_URI));
        assertEquals(List.of(path), received("DELETED", EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting removes the file and the cached state but keeps the entry, now READY, so
        // isDownloaded stays true.
        assertFalse(service.isCached(one));
        assertTrue(service.isDownloaded(one));
        assertEquals(CacheItem.Status.READY, service.getItem(one).status);

        // Not in the cache: nothing is deleted or sent
        broadcasts.clear();
        service.onStartCommand(command(ACTION_DELETE, EXTRA_FROM_URI, url("/other.mp3")), 0, 1);
        runStartedServices();
        assertTrue(broadcasts.isEmpty());

        // A folder that is not empty can't be deleted
        File folder = new File(service.getFilePath(two));
        // The file is replaced by a folder with a file in it, so the delete fails: the URI comes
        // in EXTRA_FILE, the folder's path in the message, and the entry stays cached.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        service.onStartCommand(command(ACTION_DELETE, EXTRA_FROM_URI, two), 0, 1);
        await(() -> !broadcasts.isEmpty());
        assertEquals(List.of(two), received("ERROR", EXTRA_FILE));
        assertTrue(received("ERROR", EXTRA_ERROR_MESSAGE).get(0).contains(folder.getPath()));
        assertTrue(service.isCached(two));
    }

    @Test
    public void saveWritesTheCacheFileAndANewServiceLoadsIt() throws Exception {
        ServiceController<AudioCacheService> controller = startCache("songs.cache");
        AudioCacheService service = controller.get();
        String one = url("/one.mp3");
        String two = url("/two.ogg");
        download(service, one);
        download(service, two);
        runStartedServices();
        // The last download to finish saved the changed cache
        File file = app.getFileStreamPath("songs.cache");
        assertEquals(List.of("songs.cache"), received("SAVED", EXTRA_FILENAME));
        // The file is deleted so that only a later save can bring it back.
        assertTrue(file.delete());

        // Nothing changed since
        service.onStartCommand(command(ACTION_SAVE_CACHE, EXTRA_ONLY_IF_CHANGED, null)
                .putExtra(EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        // The null string extra is overwritten by the boolean true under the same key; with
        // nothing changed, no service is started to save.
        assertNull(shadowOf(app).getNextStartedService());

        // A save with a file name writes even when nothing changed, sending a second SAVED.
        service.onStartCommand(command(ACTION_SAVE_CACHE, EXTRA_FILENAME, "songs.cache"), 0, 1);
        runStartedServices();
        assertEquals(List.of("songs.cache", "songs.cache"), received("SAVED", EXTRA_FILENAME));
        assertTrue(file.exists());
        List<String> paths = List.of(service.getFilePath(one), service.getFilePath(two));
        controller.destroy();
        runStartedServices();

        // Registering null under this name means the new service gets the cache by reading
        // songs.cache from disk, as its LOADED broadcast shows, and the paths must match the saved
        // ones.
        AudioCacheService.registerMap("songs.cache", null);
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.selectCache("songs.cache", false);
        runStartedServices();
        assertEquals(List.of("songs.cache"), received("LOADED", EXTRA_FILENAME));
        assertTrue(loaded.isCached(one) && loaded.isCached(two));
        assertEquals(paths, List.of(loaded.getFilePath(one), loaded.getFilePath(two)));

        broadcasts.clear();
        // Loading a file that doesn't exist sends one ERROR, carrying the file extra.
        loaded.onStartCommand(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.cache"), 0, 1);
        runStartedServices();
        assertEquals(1, received("ERROR", EXTRA_FILE).size());

        // A file other than the current one is read, and can be read again
        loaded.selectCache("new.cache", false);
        runStartedServices();
        broadcasts.clear();
        // The same file is loaded twice while another cache is current, and both loads must send
        // LOADED.
        for (int i = 0; i < 2; i++) {
            loaded.onStartCommand(command(ACTION_LOAD_CACHE, EXTRA_FILENAME, "songs.cache"), 0, 1);
            runStartedServices();
        }
        assertEquals(List.of("songs.cache", "songs.cache"), received("LOADED", EXTRA_FILENAME));
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        // Builds other.cache holding two.ogg, then destroys its service and drops its map, so only
        // the file on disk is left.
        ServiceController<AudioCacheService> other = startCache("other.cache");
        download(other.get(), url("/two.ogg"));
        runStartedServices();
        other.destroy();
        AudioCacheService.registerMap("other.cache", null);
        File otherFile = app.getFileStreamPath("other.cache");
        assertTrue(otherFile.exists());

        AudioCacheService service = startCache("main.cache").get();
        download(service, url("/one.mp3"));
        runStartedServices();
        broadcasts.clear();

        // The loader is started as any client would start it, with MERGE_AND_DELETE set; the test
        // waits until the file is gone, then expects one LOADED and both URLs in the current
        // cache.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA_FILENAME, "other.cache")
                .putExtra(EXTRA_MERGE_AND_DELETE, true));
        await(() -> !otherFile.exists());
        assertEquals(List.of("other.cache"), received("LOADED", EXTRA_FILENAME));
        assertTrue(service.isCached(url("/one.mp3")));
        assertTrue(service.isCached(url("/two.ogg")));
        assertNull(AudioCacheService.findMap("other.cache"));
        // The merge adds to the service's current map, which stays the one registered as
        // main.cache, while nothing is left under other.cache.
        assertSame(service.currentCache, AudioCacheService.findMap("main.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCache("a.cache").get();
        String uri = url("/one.mp3");
        download(service, uri);
        // The download was started for a.cache, but b.cache is selected before it runs, so its
        // entry must go to a.cache's file and not to the now current map.
        service.selectCache("b.cache", false);
        runStartedServices();

        assertEquals(List.of(uri), received("DOWNLOADED", EXTRA_FROM_URI));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isDownloaded(uri));
        // A fresh map with room for 10 entries and no eviction callback reads the saved file to
        // check the entry there.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        try (InputStream in = new FileInputStream(app.getFileStreamPath("a.cache"))) {
            saved.read(in);
        }
        assertTrue(saved.containsFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).status);
    }

    @Test
    public void updaterErrorStillEndsTheForeground() throws Exception {
        AudioCacheService service = startCache("c.cache").get();
        // A folder at c.cache's path makes recording the download there fail, so no DOWNLOADED is
        // sent, yet the service must still leave the foreground.
        assertTrue(app.getFileStreamPath("c.cache").mkdirs());
        download(service, url("/one.mp3"));
        service.selectCache("d.cache", false);
        runStartedServices();

        assertTrue(received("DOWNLOADED", EXTRA_FROM_URI).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
