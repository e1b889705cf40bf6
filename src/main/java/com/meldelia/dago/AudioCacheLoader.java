/*
 * Runs one load per start on CacheWorker's single thread: AudioCacheMap.load parses the file,
 * AudioCacheService.registerCacheMap keeps the result under the file name, and the returned name
 * becomes the broadcast that carries FILENAME back.
 */
package com.meldelia.dago;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name: LOADED,
 * FILE_NOT_FOUND, or ERROR when the file can't be read. MERGE_AND_DELETE travels back with the
 * answer for AudioCacheService.
 */
public class AudioCacheLoader extends CacheWorker {
    public AudioCacheLoader() {
        super(false);
    }

    String work(Intent intent) {
        String filename = intent.getStringExtra("com.meldelia.dago.extra.FILENAME");
        try {
            // A missing file throws FileNotFoundException, which is caught ahead of its superclass
            // IOException so that it keeps its own answer; nothing is registered when the load
            // fails.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
