/*
 * Subclasses supply work. onCreate makes a single-thread executor, onStartCommand queues each
 * intent on it, and the thread sends the answer and stops that start. onDestroy flags cancellation
 * and shuts the executor down. Subclasses read cancelled too, so long work can end early.
 */
package com.meldelia.dago;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The part that the helper services of AudioCacheService share. Each start is worked off the main
 * thread, one at a time, and answered by a local broadcast named after the service
 * ("com.meldelia.dago.AudioCacheSaver.broadcast.SAVED") that carries back the extras it was
 * given. Starts that are still waiting when the service is stopped are answered CANCELLED.
 */
abstract class CacheWorker extends Service {
    /**
     * Set once the service is stopped.
     */
    volatile boolean cancelled;
    private final boolean foreground;
    private ExecutorService executor;

    /**
     * A service that callers start with startForegroundService passes true, so that it calls
     * startForeground as Android requires.
     */
    CacheWorker(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Does the work of one start and gives the name of its answer.
     */
    abstract String work(Intent intent);

    /**
     * For example, a progress answer of FileDownloader is named
     * com.meldelia.dago.FileDownloader.broadcast.PROGRESS. Copying every extra of the request lets
     * the receiver tell which file or uri the answer belongs to, and subclasses call this for
     * interim answers as well.
     */
    final void answer(Intent request, String result) {
        Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (foreground) {
            // Called on every start, before the work is queued, because a service started in the
            // foreground must call startForeground soon after.
            startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
        executor.execute(new Runnable() {
            public void run() {
                // stopSelf with the start id stops the service only when no later start has come
                // in, so queued starts still run.
                answer(intent, cancelled ? "CANCELLED" : work(intent));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    public void onDestroy() {
        // Set before shutdown so that any task run after this point sees it; shutdown does not
        // drop queued tasks, which is how they still get their answer.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
