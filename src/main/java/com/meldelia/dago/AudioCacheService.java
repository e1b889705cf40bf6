/*
 * Keeps a cache of downloaded audio files as an Android service: an AudioCacheMap for the current
 * cache file records each URI's path, cached flag and status, and the service starts helper
 * services that download files, save and load maps, and update other cache files. Requests arrive
 * as start intents or through the CacheController methods, and results come back as local
 * broadcasts to four inner receivers, which update the map and re-announce events as AudioCache
 * broadcasts. A static registry keyed by filename shares maps with getCacheMap callers.
 * savingFile, loadingFile and pendingLoadFile track the save and load in flight and hold back a
 * load until a save of the same file answers, while activeDownloads and pendingDownloads decide
 * when the download notification goes away and a save runs.
 */
package com.meldelia.dago;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry from cache filename to map, created on first registration and shared by
     * every instance of this class; null or empty filenames are never stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Local broadcasts stay inside the app process; it is set in onCreate, so every broadcast
     * helper relies on onCreate having run first.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name of the cache file that cacheMap belongs to; empty until setCurrentFile sets it, and
     * used as the fallback filename for SAVE_CACHE and LOAD_CACHE and as the tag on each download.
     */
    String currentFile = "";
    /**
     * Filename whose load was asked for while a save of the same file was in flight; the saver
     * receiver starts that load once the save answers.
     */
    private String pendingLoadFile = "";
    /**
     * Number of downloads started by startDownload and not yet reported finished, cancelled or
     * failed; the receivers clamp it at zero, and while it is above zero the foreground
     * notification is kept.
     */
    private int activeDownloads;
    /**
     * Optional listener from setStatusListener, told of each item status change after the
     * STATUS_CHANGE broadcast is sent.
     */
    private CacheController.StatusListener externalListener;
    /**
     * Time of the last item status change or completed load; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastActivityTime;
    /**
     * Start time of the last save confirmed by the saver.
     */
    private long lastSaveTime;
    /**
     * URIs with a download in progress; null when empty, because the receivers drop the set once
     * its last entry is removed.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;


    /**
     * Filename of the save in flight, or empty when none; saveFile skips a second save of the same
     * name and loadFile defers a load of it.
     */
    private String savingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the load in flight, or empty; cleared by the loader receiver and by onDestroy.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns a map delete outcome into a DELETED broadcast or an ERROR broadcast carrying the
     * localized message with the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current cache file; replaced when the current file changes or a merge load
     * completes, and null after onDestroy, which makes the CacheController methods fall back to
     * empty answers.
     */
    AudioCacheMap cacheMap;

    /**
     * Attached by onCreate, setCurrentFile and the merge load to the map they make current, so
     * each item status change counts as activity for hasChangedSinceSave, is broadcast with the
     * status enum name, and then reaches the external listener.
     */
    private CacheController.StatusListener cacheItemListener = new CacheController.StatusListener() {
        public final void onStatusChanged(String uri, CacheItem.Status status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.meldelia.dago.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.meldelia.dago.extra.STATUS", status.name());
            intent.putExtra("com.meldelia.dago.extra.FILE", uri);
            broadcaster.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    public AudioCacheService() {
        // The map made here gets no item listener yet; onCreate attaches one, so status changes
        // made before onCreate are not broadcast.
        cacheMap = new AudioCacheMap(cacheMapListener);
    }

    /**
     * A null map removes the filename's entry; a null or empty filename is ignored, which also
     * keeps null keys out of the ConcurrentHashMap, which rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
                return;
            }
            cacheMaps.remove(filename);
        }
    }

    /**
     * Reads the flag markNotFound writes for a file that a merge load deleted or could not find.
     * The filename must not be null, since its length is read; an empty name returns false without
     * opening preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Called when downloads drain to zero and from onDestroy, so the map is written only when
     * something changed after the last confirmed save.
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave()) {
            return;
        } else {
            saveFile(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so getCacheMap(filename)
     * returns this map while the save runs. TIMESTAMP records when the save started; the SAVED
     * handler reads a TIMESTAMP extra as the new lastSaveTime. savingFile holds a single name, so
     * starting a save for a second file replaces it and the first file's later answer no longer
     * matches.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.meldelia.dago.extra.FILENAME", filename);
            intent.putExtra("com.meldelia.dago.extra.TIMESTAMP", System.currentTimeMillis());
            savingFile = filename;
            // ContextCompat calls startForegroundService on API 26 and later and plain
            // startService below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * Writes to the same preferences file that wasNotFound reads; apply commits asynchronously, so
     * the flag is visible in memory at once but may reach disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True only when an item changed or a load completed after the start of the last save the
     * saver confirmed. A save that was started but not yet confirmed does not count. Equal
     * timestamps count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later calls keep earlier settings and only change the content text
     * and progress; the channel id matches the channel made in onCreate, and only-alert-once keeps
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already pending leaves a single entry, since the set holds each value
     * once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Unlike broadcastErrorMessage, carries no message and an empty FILE extra, so listeners
     * cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the current map under whatever filename is given, which need not be currentFile.
     */
    final void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    public final void setStatusListener(CacheController.StatusListener listener) {
        externalListener = listener;
    }

    /**
     * No-op once onDestroy has cleared cacheMap; the same holds for the other item setters below.
     */
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.FROM_URI", uri);
        intent.putExtra("com.meldelia.dago.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * When a map is already registered under the filename, it takes over the listeners and, with
     * merge set, is handed the previous current map through mergeFrom before becoming current;
     * otherwise a fresh map is registered and a load is started to fill it. Either way currentFile
     * changes at once, before any load answers.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.cacheItemListener = cacheItemListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.cacheMapListener = cacheMapListener;
            map.cacheItemListener = cacheItemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * Returns true at once when the uri is already pending, so a repeated request neither starts a
     * second download nor raises activeDownloads a second time. Otherwise the service is put in the
     * foreground before any check below runs, and a request that stops at a check takes it out
     * again unless a download is running. Only a download that starts raises the counter.
     * Receivers lower the counter when a download finishes, is cancelled or fails, and remove the
     * notification when it reaches zero.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        // The notification starts with no file name; the PROGRESS handler fills it in by posting
        // under the same id.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForeground(R.id.audio_download_notification, notification);
        // Each early return below keeps the foreground state when other downloads are still
        // counted, so their notification survives a rejected request.
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            if (activeDownloads <= 0) {
                stopForeground(true);
            }
            return false;
        }
        // A cached entry is reused only if its file still exists; a cached entry whose file is
        // missing falls through and is downloaded again.
        if (!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            if (new File(path).exists()) {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.meldelia.dago.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.meldelia.dago.extra.FROM_URI", uri);
                intent.putExtra("com.meldelia.dago.extra.TO_PATH", path);
                broadcaster.sendBroadcast(intent);
                if (activeDownloads <= 0) {
                    stopForeground(true);
                }
                return true;
            }
        }
        // isOnline uses the context that onCreate hands to ConnectivityChecker.
        if (!ConnectivityChecker.isOnline()) {
            if (activeDownloads <= 0) {
                stopForeground(true);
            }
            return false;
        }
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        // mkdirs returns false when the directory already exists, and its result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();
        // Each download gets a fresh path from generatePath, stored in the map before the
        // downloader is told where to write.
        cacheMap.setPath(uri, cacheMap.generatePath(uri));
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.meldelia.dago.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.meldelia.dago.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.meldelia.dago.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.meldelia.dago.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file current now, so the receiver can later tell
        // whether the result belongs to the file current at that time or to another one.
        downloadIntent.putExtra("com.meldelia.dago.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.meldelia.dago.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.meldelia.dago.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.meldelia.dago.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.meldelia.dago.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Counts this request once; the matching finish, cancel or error broadcast lowers it
        // again.
        activeDownloads = 1 + activeDownloads;
        startService(downloadIntent);
        // Marks the URI pending so a repeated request returns early and the receivers know this
        // download lowers the counter.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Skips a file already being loaded. loadingFile is cleared when the loader reports LOADED
     * (non-merge), CANCELLED, FILE_NOT_FOUND or ERROR. A file whose save is in flight waits in
     * pendingLoadFile until the saver answers.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            if (filename.equals(savingFile)) {
                pendingLoadFile = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.meldelia.dago.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // Clears the deferred marker when this call is the deferred load itself.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.FROM_URI", uri);
        intent.putExtra("com.meldelia.dago.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setCached(String uri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, cached);
        }
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.meldelia.dago.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns false with no map, a null or empty URI, no network, or an item not cached. A cached
     * item with an empty path returns true without any change, and one whose file is already gone
     * is marked uncached and READY at once, without a DELETED broadcast.
     */
    public final boolean deleteItem(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0 || !ConnectivityChecker.isOnline() || !cacheMap.isCached(uri)) {
            return false;
        }
        String path = cacheMap.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            cacheMap.setCached(uri, false);
            cacheMap.setStatus(uri, CacheItem.Status.READY);
            return true;
        } else {
            // The outcome arrives through the callback, which marks the item uncached and READY
            // and sends DELETED, or sends ERROR with the localized message; true is returned as
            // soon as the task is handed the path.
            new FileDeleteTask(new FileDeleteTask.Callback() {
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
            return true;
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers get an item instead of
     * null.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isItemReady(String uri) {
        if (cacheMap != null) {
            return cacheMap.isReady(uri);
        } else {
            return false;
        }
    }

    public final boolean isItemCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Gives an empty string rather than null when there is no map.
     */
    public final String getItemPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldelia.dago.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.meldelia.dago.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Sets up broadcasting, the notification channel and the four receivers; savingFile and
     * loadingFile are reset to empty as their receivers are registered.
     */
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // isOnline reads this static context, so startDownload and deleteItem depend on onCreate
        // having run.
        ConnectivityChecker.context = getApplicationContext();
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = (NotificationManager) getSystemService("notification");
        // Channels exist only from API 26. Low importance and secret lockscreen visibility mean
        // downloads make no sound and stay off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or AudioCacheMap.EMPTY is replaced by a fresh map, so the item listener below
        // is attached to a map of this service's own rather than to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.cacheItemListener = cacheItemListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters them and
        // sets the fields back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.meldelia.dago.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.meldelia.dago.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.meldelia.dago.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.meldelia.dago.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.meldelia.dago.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.meldelia.dago.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.meldelia.dago.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.meldelia.dago.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.meldelia.dago.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.meldelia.dago.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.meldelia.dago.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.meldelia.dago.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.meldelia.dago.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.meldelia.dago.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.meldelia.dago.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are removed first so no helper answer can change state during shutdown. savingFile
     * is cleared before saveIfChanged, so saveFile's same-name check cannot skip the final save
     * because an earlier save is still marked in flight.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static registry after this service ends, so its listeners are
        // detached to keep it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.cacheItemListener = null;
            cacheMap.cacheMapListener = null;
        }
        // From here on the CacheController methods answer as if no map existed.
        cacheMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every start intent must carry an action, since getAction() is dereferenced directly. START
     * and SET_ITEM do nothing beyond starting the service. Returning START_NOT_STICKY means the
     * system does not recreate the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.meldelia.dago.AudioCache.action.START")) {
            if (action.equals("com.meldelia.dago.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                // An empty or missing FILENAME falls back to currentFile; if both are empty,
                // saveFile ignores the request.
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
                // Without ONLY_IF_CHANGED the save runs regardless of activity.
                if (!intent.getBooleanExtra("com.meldelia.dago.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else {
                if (action.equals("com.meldelia.dago.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                        filename = currentFile;
                    }
                    // Switches without merging, so the previous map is not folded into a
                    // registered one.
                    setCurrentFile(filename, false);
                } else if (!action.equals("com.meldelia.dago.AudioCache.action.SET_ITEM")) {
                    if (action.equals("com.meldelia.dago.AudioCache.action.DOWNLOAD")) {
                        String uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                        // OVERWRITE, AUTOPLAY and the autoplay PendingIntent come from the start
                        // intent; missing booleans default to false.
                        startDownload(uri,
                                intent.getBooleanExtra("com.meldelia.dago.extra.OVERWRITE", false), intent.getBooleanExtra("com.meldelia.dago.extra.AUTOPLAY", false), intent.getParcelableExtra("com.meldelia.dago.extra.AUTOPLAY_INTENT"));
                    } else {
                        if (action.equals("com.meldelia.dago.AudioCache.action.DELETE")) {
                            // The result is discarded; callers learn the outcome only through
                            // broadcasts.
                            deleteItem(intent.getStringExtra("com.meldelia.dago.extra.FROM_URI"));
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles answers from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file; KEY carries the URI and PATH the stored file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldelia.dago.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.dago.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.meldelia.dago.extra.PATH");
                    // Autoplay runs whether or not the URI is pending; a cancelled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("com.meldelia.dago.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.dago.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending URI lowers the counter; any other key still gets a DOWNLOADED
                    // broadcast so listeners learn of the file.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads counted the value goes from 2 to 1 and the
                        // notification stays; from 1 to 0 the map is saved if changed and
                        // stopForeground(true) removes the notification. The clamp keeps a surplus
                        // answer from driving it below zero.
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.meldelia.dago.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.dago.extra.KEY");
                // Cancels and errors for URIs that are not pending are ignored, and unlike the
                // downloader's, these produce no broadcast.
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads = activeDownloads - 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.meldelia.dago.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.meldelia.dago.extra.KEY");
                if (key == null || key.length() <= 0 || !isPendingDownload(key)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads = activeDownloads - 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. A result tagged with currentFile always updates
     * cacheMap; a result tagged with another file, or untagged, updates it only when cacheMap
     * reports the URI ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filenameFromIntent = intent.getStringExtra("com.meldelia.dago.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as another file.
            boolean isForCurrentFile = filenameFromIntent != null && filenameFromIntent.equals(currentFile);
            String uri;
            if ("com.meldelia.dago.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!isForCurrentFile && !cacheMap.isReady(uri)) {
                        return;
                    }
                    String toPath = intent.getStringExtra("com.meldelia.dago.extra.TO_PATH");
                    // Re-adding a URI that is already pending changes nothing in the set.
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldelia.dago.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.meldelia.dago.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.meldelia.dago.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            if ("com.meldelia.dago.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForCurrentFile || cacheMap.isReady(uri)) {
                        String toPath = intent.getStringExtra("com.meldelia.dago.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.meldelia.dago.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.meldelia.dago.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed below, otherwise a pending download would
                        // never lower the counter; a current-file download counts as pending even
                        // when the set no longer holds it.
                        boolean wasPending = isForCurrentFile || isPendingDownload(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (wasPending) {
                            activeDownloads = activeDownloads - 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already updated the current map for a ready
                    // URI, so the updater is started as well in that case.
                    if (!isForCurrentFile) {
                        // Downloads for another cache file are recorded in that file by the updater service
                        String toPath = intent.getStringExtra("com.meldelia.dago.extra.TO_PATH");
                        if (filenameFromIntent != null && !filenameFromIntent.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.meldelia.dago.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader, including AUTOPLAY and
                            // AUTOPLAY_INTENT, the same keys the updater receiver reads from its
                            // SAVED answer.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.meldelia.dago.extra.AUDIO_CACHE_FILENAME", filenameFromIntent);
                            updateIntent.putExtra("com.meldelia.dago.extra.KEY", uri);
                            updateIntent.putExtra("com.meldelia.dago.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.meldelia.dago.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isReady(uri))) {
                    long progress = intent.getLongExtra("com.meldelia.dago.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.meldelia.dago.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.meldelia.dago.extra.TO_PATH");
                    // Takes the last path segment after '/' or, failing that, after a backslash;
                    // for "/a/b/song.mp3" it yields "song.mp3", and a path with neither separator
                    // is shown whole.
                    String displayName = toPath != null ? toPath.substring(toPath.lastIndexOf('/') >= 0 ? toPath.lastIndexOf('/') + 1 : toPath.lastIndexOf('\\') >= 0 ? toPath.lastIndexOf('\\') + 1 : 0) : "";

                    // Byte counts are cast to int for setProgress; posting under the foreground id
                    // replaces that notification's text and bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.meldelia.dago.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isReady(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // The status is set for any URI that passed the check above, but only a
                    // current-file or pending download lowers the counter.
                    if (isForCurrentFile || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.meldelia.dago.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.meldelia.dago.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isReady(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.meldelia.dago.extra.ERROR_MESSAGE");
                    // An empty or missing message falls back to the generic error broadcast with
                    // an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrentFile || isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads = activeDownloads - 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's answers. A plain load completes only for currentFile; a
     * MERGE_AND_DELETE load folds another cache file into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldelia.dago.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.meldelia.dago.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // A merge load of the current file itself is skipped, and so is one whose
                        // map is not registered.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap source = AudioCacheService.getCacheMap(filename);
                            if (source != null) {
                                source.cacheMapListener = cacheMapListener;
                                source.cacheItemListener = cacheItemListener;
                                if (source != cacheMap && cacheMap != null) {
                                    // The loaded map is handed the current map through mergeFrom,
                                    // then becomes current and is registered under currentFile, so
                                    // the merged result is saved under the current name.
                                    source.mergeFrom(cacheMap);
                                }
                                cacheMap = source;
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                // The merged file is looked up in app-private storage; its delete
                                // result is ignored, and markNotFound records the name so
                                // wasNotFound reports it afterwards.
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(fullPath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Drops the merged file's own registry entry once its map now
                                    // serves currentFile.
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Counting the merge as activity makes the next saveIfChanged write
                            // the merged map; a merge does not touch loadingFile.
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // When loadFile started this load, loadingFile still names this file here,
                        // so a loadFile call inside setCurrentFile is skipped; loadingFile is
                        // cleared only afterwards. merge=true hands the previous current map to
                        // the registered map's mergeFrom.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        // Counting the load as activity makes the next saveIfChanged write the
                        // map, including anything merged in.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.meldelia.dago.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                // Answers for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.meldelia.dago.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.meldelia.dago.extra.MERGE_AND_DELETE", false);
                // A missing merge file is still flagged not found, without an error broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.meldelia.dago.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.meldelia.dago.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads produce no broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the saver's answers; an answer counts only when its filename equals savingFile, and
     * then savingFile is cleared and any deferred load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldelia.dago.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                if (filename == null) {
                    return;
                }

                // Only the confirmation for the save this service started updates lastSaveTime, to
                // the time that save started. Confirmations for other filenames are ignored.
                if (filename.equals(savingFile)) {
                    // Example: a save starts at 1000, an item changes at 1500, and SAVED carries
                    // 1000; lastSaveTime becomes 1000, so 1500 > 1000 still counts as changed and
                    // the change is not lost. A missing TIMESTAMP keeps the old value.
                    lastSaveTime = intent.getLongExtra("com.meldelia.dago.extra.TIMESTAMP", lastSaveTime);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.meldelia.dago.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.meldelia.dago.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Cleared before the deferred load so loadFile does not defer it again.
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }

            if ("com.meldelia.dago.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                if (filename == null) {
                    return;
                }

                // A cancelled save leaves lastSaveTime unchanged, so the data still counts as
                // changed.
                if (filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }

            if ("com.meldelia.dago.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
                if (filename == null) {
                    return;
                }

                // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                // tries again.
                if (filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
                return;
            }
        }
    }
}
