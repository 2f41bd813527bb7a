package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads an audio cache file from the app's private files and broadcasts the cache as LOADED, or
 * CANCELLED / ERROR, each with the file name. A file not written yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app691273.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap cache;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            }
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.LOADED");
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        } catch (InterruptedIOException e) {
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.CANCELLED");
        } catch (IOException | RuntimeException e) {
            // A file from another format fails with an unknown status name.
            e.printStackTrace();
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
