/*
 * Getters and setters address one CacheItem of the current map by uri. startDownload,
 * queueDownload and deleteItem answer with a boolean, which the tests see false when the device is
 * offline or when nothing is left to delete.
 */
package com.meldelia.dago;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it and a
 * ServiceBinder hands it to the client.
 */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    CacheItem getCacheItem(String uri);

    boolean isItemReady(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    void setCached(String uri, boolean cached);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String uri);

    boolean deleteItem(String uri);
}
