/*
 * A JUnit rule: before registers a receiver and starts an HTTP server, and after destroys every
 * service and stops both. Tests call start to hand intents to services, then await, which polls
 * run until a kept broadcast matches. bind reaches the running AudioCacheService through its
 * ServiceBinder. All state lives in the rule, so each test begins with no services and no
 * broadcasts.
 */
package com.meldelia.dago;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for a test: it creates each service that startService names, once, and
 * hands it the intents; it runs the main looper while the workers' threads go on; it keeps every
 * AudioCache broadcast. It also serves audio, and a page for any name ending in .html, over HTTP
 * on 127.0.0.1.
 */
final class ServiceHost extends ExternalResource {
    static final String EXTRA = "com.meldelia.dago.extra.";
    /**
     * 200000 bytes, more than FileDownloader's 65536-byte buffer, so one download takes several
     * reads.
     */
    static final byte[] AUDIO = new byte[200000];

    Application app;
    /**
     * Read and changed only on the main thread, where LocalBroadcastManager delivers.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Incremented on the server's threads, hence atomic.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One Robolectric controller per service class name, so each service is created once and keeps
     * its state across starts.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private HttpServer server;
    /**
     * Grows with each start so that every start has its own id, since CacheWorker stops itself by
     * start id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these actions, with the DEFAULT category, are kept; PROGRESS is not among them.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("com.meldelia.dago.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body length sets Content-Length, so FileDownloader knows the total and
            // throttles PROGRESS.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Stops what the test started, as Android would not keep a test's services.
     */
    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * An intent for AudioCacheService with an action of its own and string extras.
     */
    Intent action(String action, String... extras) {
        // Each pair of extras is a name without the EXTRA prefix followed by its value, e.g.
        // ("FILENAME", "a.cache").
        Intent intent = new Intent("com.meldelia.dago.AudioCache.action." + action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Starts a service as a caller of the app would.
     */
    void start(Intent intent) {
        app.startService(intent);
        run();
    }

    void start(String action, String... extras) {
        start(action(action, extras));
    }

    /**
     * The notification that AudioCacheService shows while it downloads, or null.
     */
    Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    CacheController bind() {
        // Works only once an intent has started AudioCacheService through run.
        Service service = services.get(AudioCacheService.class.getName()).get();
        return ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getController();
    }

    /**
     * Hands every started service its intent, then runs what the main looper holds.
     */
    void run() {
        // Robolectric records startService calls instead of running the services, so the loop
        // takes them one by one; a service started during startCommand is picked up by the same
        // loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // Idling the main looper delivers the local broadcasts and AsyncTask results that the
        // workers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs until the condition holds.
     */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds 5 ms apart, about 10 seconds, each round running the services and
        // the looper.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            run();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out; broadcasts: " + broadcasts);
        }
    }

    /**
     * Runs until a broadcast of that action arrives, and takes it from the list.
     */
    Intent await(String action) throws InterruptedException {
        until(() -> find(action) != null);
        Intent intent = find(action);
        // Removing it lets a later await for the same action find the next one.
        broadcasts.remove(intent);
        return intent;
    }

    private Intent find(String action) {
        for (Intent intent : broadcasts) {
            // Matching on the suffix accepts any sender's broadcast of that result, oldest first.
            if (intent.getAction().endsWith(".broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }
}
