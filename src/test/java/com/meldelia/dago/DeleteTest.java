/*
 * Each test begins with one finished download of a1.mp3 and its path. The tests then check how
 * DELETE and an overwriting DOWNLOAD remove that file and what the item holds afterwards.
 */
package com.meldelia.dago;

import static com.meldelia.dago.ServiceHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    @Rule
    public final ServiceHost host = new ServiceHost();
    private String uri;
    private String path;

    @Before
    public void setUp() throws Exception {
        uri = host.uri("a1.mp3");
        host.start("DOWNLOAD", "FROM_URI", uri);
        path = host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        host.start("DELETE", "FROM_URI", uri);
        Intent deleted = host.await("DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        CacheController controller = host.bind();
        assertFalse(controller.isItemCached(uri));
        assertTrue(controller.isItemReady(uri));
        // With the item no longer cached, a second delete is refused.
        assertFalse(controller.deleteItem(uri));
    }

    @Test
    public void undeletableFileGivesError() throws Exception {
        new File(path).delete();
        // A non-empty directory at the path makes File.delete fail, so the delete must answer
        // ERROR and leave the item cached.
        new File(path, "inside").mkdirs();
        host.start("DELETE", "FROM_URI", uri);
        assertEquals("Unable to delete file " + path, host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.bind().isItemCached(uri));
    }

    @Test
    public void overwriteDeletesTheOldFile() throws Exception {
        host.start(host.action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        // The old file is reported DELETED, and the fresh download gets another generated path.
        assertEquals(path, host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        String newPath = host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertNotEquals(path, newPath);
        assertTrue(new File(newPath).exists());
    }
}
