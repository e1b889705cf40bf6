/*
 * Runs as a foreground CacheWorker. It finds or builds the map, applies the three changes and
 * saves the map under the same name, so a download that ends after another file became current
 * still lands in its own file.
 */
package com.meldelia.dago;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a finished download (KEY cached at PATH) in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one: the map registered under that name, else the one in its file, else
 * a new one. Answers SAVED, or ERROR when the file can't be read or written.
 */
public class AudioCacheUpdater extends CacheWorker {
    public AudioCacheUpdater() {
        super(true);
    }

    String work(Intent intent) {
        String filename = intent.getStringExtra("com.meldelia.dago.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.meldelia.dago.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }
            // setPath comes before setCached, so an item already cached at another path has that
            // older file deleted.
            map.setPath(key, intent.getStringExtra("com.meldelia.dago.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
