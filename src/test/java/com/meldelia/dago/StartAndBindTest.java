/*
 * Robolectric tests that start the service through the ServiceHost rule, check its notification
 * channel, then bind a CacheController and check item state, listener callbacks and the status
 * broadcasts.
 */
package com.meldelia.dago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndBindTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own host.
     */
    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void startCreatesTheChannel() {
        host.start("START");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void boundClientSetsAndReadsItems() throws Exception {
        host.start("START");
        CacheController controller = host.bind();
        List<String> heard = new ArrayList<>();
        // The listener is set before any change so it hears both status updates; progress and
        // cached-flag updates add no entries to it.
        controller.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        controller.setItemStatus("a", CacheItem.Status.QUEUED);
        controller.setItemProgress("a", 40);
        controller.setItemStatus("b", CacheItem.Status.READY);
        controller.setCached("b", true);

        CacheItem a = controller.getCacheItem("a");
        assertEquals(CacheItem.Status.QUEUED, a.status);
        assertEquals(40, a.progress);
        assertFalse(controller.isItemCached("a"));
        assertFalse(controller.isItemReady("a"));
        assertTrue(controller.isItemReady("b"));
        assertTrue(controller.isItemCached("b"));
        assertEquals("", controller.getItemPath("unknown"));
        // An unknown uri gives a READY item, yet isItemReady is still false for it, so readiness
        // rests on more than the status field.
        assertEquals(CacheItem.Status.READY, controller.getCacheItem("unknown").status);
        assertFalse(controller.isItemReady("unknown"));
        assertEquals(Arrays.asList("a QUEUED", "b READY"), heard);
        // Each status change also sends a broadcast, read here in the order the changes were made.
        Intent change = host.await("STATUS_CHANGE");
        assertEquals("a", change.getStringExtra(ServiceHost.EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(ServiceHost.EXTRA + "STATUS"));
        assertEquals("READY", host.await("STATUS_CHANGE").getStringExtra(ServiceHost.EXTRA + "STATUS"));
    }
}
