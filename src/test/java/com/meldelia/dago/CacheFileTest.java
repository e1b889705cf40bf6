/*
 * Drives AudioCacheService through ServiceHost to check how cache files are saved, loaded, merged
 * and updated. Each test starts actions and waits for their broadcasts, then reads the files back
 * with AudioCacheMap.load or asks the bound controller.
 */
package com.meldelia.dago;

import static com.meldelia.dago.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void saveWritesTheCurrentMapOnlyWhenChanged() throws Exception {
        // Loading a file that does not exist answers ERROR, yet save.cache becomes the file that
        // later saves without FILENAME write to.
        host.start("LOAD_CACHE", "FILENAME", "save.cache");
        host.await("ERROR");
        CacheController controller = host.bind();
        controller.setCached("x", true);
        controller.setItemStatus("y", CacheItem.Status.QUEUED);
        host.start("SAVE_CACHE", "FILENAME", "save.cache");
        assertEquals("save.cache", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Reads the file straight from app storage, bypassing the service.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "save.cache");
        assertTrue(saved.isCached("x"));
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("y").status);

        // A change made while a save is in flight counts as unsaved
        ((AudioCacheService) controller).saveCache("save.cache");
        // The change that follows is made after saveCache was called, while that save may still be
        // running.
        Thread.sleep(2);
        controller.setItemStatus("z", CacheItem.Status.QUEUED);
        host.await("SAVED");
        // The file is deleted so that its reappearance proves the ONLY_IF_CHANGED save below wrote
        // it.
        host.app.getFileStreamPath("save.cache").delete();
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.await("SAVED");
        assertTrue(host.app.getFileStreamPath("save.cache").exists());

        // Nothing has changed since the last save, so this ONLY_IF_CHANGED save must not write
        // save.cache again.
        host.app.getFileStreamPath("save.cache").delete();
        host.start(host.action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // The saver works in turn: once this save is done, none before it is left
        host.start("SAVE_CACHE", "FILENAME", "other.cache");
        host.await("SAVED");
        assertFalse(host.app.getFileStreamPath("save.cache").exists());
    }

    @Test
    public void loadMakesTheFileCurrent() throws Exception {
        // The file is written directly, not through the service.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("x", "/audio/x.mp3");
        map.setCached("x", true);
        map.setStatus("y", CacheItem.Status.ERROR);
        map.save(host.app, "load.cache");
        host.start("LOAD_CACHE", "FILENAME", "load.cache");
        assertEquals("load.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheController controller = host.bind();
        assertTrue(controller.isItemCached("x"));
        assertEquals("/audio/x.mp3", controller.getItemPath("x"));
        assertEquals(CacheItem.Status.ERROR, controller.getCacheItem("y").status);

        host.start("LOAD_CACHE", "FILENAME", "missing.cache");
        host.await("ERROR");
    }

    @Test
    public void mergeFoldsAnOldFileIntoTheCurrentOne() throws Exception {
        // old.cache holds "old" as cached, while the current merged.cache map will hold it only as
        // QUEUED, not cached.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("old", true);
        old.save(host.app, "old.cache");
        host.start("LOAD_CACHE", "FILENAME", "merged.cache");
        host.await("ERROR");
        host.bind().setCached("new", true);
        host.bind().setItemStatus("old", CacheItem.Status.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE, which its LOADED answer carries
        // back; the test expects the service to merge the loaded map into the current one and
        // delete old.cache.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("old.cache", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // Polls, since the deletion may still be pending when LOADED arrives.
        host.until(() -> !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "old.cache"));
        // The current item was not cached, so mergeFrom takes the cached one from the loaded map.
        assertTrue(host.bind().isItemCached("old"));
        // Without FILENAME, SAVE_CACHE writes the current file, merged.cache.
        host.start("SAVE_CACHE");
        host.await("SAVED");
        AudioCacheMap saved = AudioCacheMap.load(host.app, "merged.cache");
        assertTrue(saved.isCached("old"));
        assertTrue(saved.isCached("new"));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws Exception {
        // b.cache is current when the download starts.
        host.start("LOAD_CACHE", "FILENAME", "b.cache");
        host.await("ERROR");
        String uri = host.uri("a1.mp3");
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(host.bind().startDownload(uri, false, true, play));
        // a.cache is current before the service hears of the download
        host.start("LOAD_CACHE", "FILENAME", "a.cache");

        Intent downloaded = host.await("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // The download is recorded in b.cache, the file that was current at its start, and not in
        // the map of the now current a.cache; autoplay still starts and the download notification
        // is removed.
        AudioCacheMap b = AudioCacheMap.load(host.app, "b.cache");
        assertTrue(b.isCached(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), b.getPath(uri));
        assertFalse(host.bind().isItemCached(uri));
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        assertNull(host.downloadNotification());
    }
}
