/*
 * Checks that an AudioCacheMap holding at most two entries evicts the least recently used one when
 * a third is added. It also checks that the eviction deletes that entry's file and calls the
 * callback with the URL, the path and whether the delete worked. The map places its files under
 * java.io.tmpdir, so setUp points that property at a temporary folder and tearDown restores it for
 * later tests.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String tmpDir;

    @Before
    public void setUp() {
        // The cache folder is taken from java.io.tmpdir, as on Android
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        List<String> evicted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (url, path, deleted) -> evicted.add(url + " " + path + " " + deleted));
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.DOWNLOADED);
        File fileA = new File(map.getFilePath("a"));
        File fileB = new File(map.getFilePath("b"));
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile() && fileB.createNewFile());

        // Reading a marks it recently used, so adding c pushes out b, even though a went in first.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(List.of("b " + fileB + " true"), evicted);
        assertFalse(fileB.exists());
        assertFalse(map.contains("b"));
        assertTrue(map.contains("a") && map.contains("c"));

        // A file that can't be deleted is reported
        assertTrue(fileA.delete() && fileA.mkdir() && new File(fileA, "inside").createNewFile());
        // Once c is added, a is the least recently used entry, so d evicts it; its path now holds
        // a folder that is not empty, so the callback gets false.
        map.setStatus("d", CacheItem.Status.QUEUED);
        assertEquals(List.of("b " + fileB + " true", "a " + fileA + " false"), evicted);
    }
}
