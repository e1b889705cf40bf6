/*
 * Looks up the registered map by FILENAME and writes it through AudioCacheMap.save on
 * CacheWorker's thread; as a foreground worker it shows a notification while it runs.
 */
package com.meldelia.dago;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name: SAVED, or ERROR when
 * there is no such map or the write fails.
 */
public class AudioCacheSaver extends CacheWorker {
    public AudioCacheSaver() {
        super(true);
    }

    String work(Intent intent) {
        String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Only a name that has been registered can be saved.
        if (map == null) {
            return "ERROR";
        }
        try {
            map.save(this, filename);
            return "SAVED";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
