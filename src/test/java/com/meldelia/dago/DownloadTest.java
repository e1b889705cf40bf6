/*
 * Checks downloads end to end against ServiceHost's local server. Queued downloads run one after
 * another and end cached with the served bytes, and autoplay happens only where it was asked for.
 * A cached file is reused without a second request, and an HTML page or an offline device is
 * refused.
 */
package com.meldelia.dago;

import static com.meldelia.dago.ServiceHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void downloadsFetchCacheAndAutoplay() throws Exception {
        host.start("START");
        // Seen right after the service has shown each PROGRESS
        List<Notification> shown = new ArrayList<>();
        // ServiceHost's filter does not include PROGRESS, so this test registers its own receiver
        // for it.
        IntentFilter progress = new IntentFilter("com.meldelia.dago.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                shown.add(host.downloadNotification());
            }
        }, progress);
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Only the first download asks for autoplay, so exactly one activity start with action
        // play is expected.
        host.start(host.action("DOWNLOAD", "FROM_URI", host.uri("a1.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.start("DOWNLOAD", "FROM_URI", host.uri("a2.mp3"));

        // The two downloads arrive in order because FileDownloader works one start at a time.
        for (String name : new String[]{"a1.mp3", "a2.mp3"}) {
            assertEquals(host.uri(name), host.await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
            Intent downloaded = host.await("DOWNLOADED");
            assertEquals(host.uri(name), downloaded.getStringExtra(EXTRA + "FROM_URI"));
            String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
            // generatePath keeps the .mp3 extension of the uri.
            assertTrue(path.endsWith(".mp3"));
            assertArrayEquals(ServiceHost.AUDIO, Files.readAllBytes(new File(path).toPath()));
            CacheItem item = host.bind().getCacheItem(host.uri(name));
            assertTrue(item.cached);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertEquals(path, item.path);
        }
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertNotNull(shown.get(shown.size() - 1));
        // The last progress shown is the full 200000 bytes of AUDIO, read from the notification's
        // EXTRA_PROGRESS.
        assertEquals(ServiceHost.AUDIO.length, shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS));
        // Once nothing is downloading, the notification is gone.
        assertNull(host.downloadNotification());
    }

    @Test
    public void cachedUriIsNotFetchedAgain() throws Exception {
        host.start("DOWNLOAD", "FROM_URI", host.uri("a1.mp3"));
        String path = host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        host.start("DOWNLOAD", "FROM_URI", host.uri("a1.mp3"));
        Intent cached = host.await("ALREADY_IN_CACHE");
        assertEquals(path, cached.getStringExtra(EXTRA + "TO_PATH"));
        // The server counted a single request, so the cached uri was not fetched again.
        assertEquals(1, host.requests.get());
        assertNull(host.downloadNotification());
    }

    @Test
    public void pageAndOfflineAreRefused() throws Exception {
        host.start("DOWNLOAD", "FROM_URI", host.uri("page.html"));
        // The page is served as text/html; charset=utf-8, and the error message carries that type.
        assertTrue(host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        CacheItem item = host.bind().getCacheItem(host.uri("page.html"));
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertFalse(item.cached);
        // No file is left at the item's path.
        assertFalse(new File(item.path).exists());

        // With no active network, ConnectivityChecker.isOnline gives false, so startDownload
        // refuses and starts no service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.bind().startDownload(host.uri("a2.mp3"), false, false, null));
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(host.downloadNotification());
    }
}
