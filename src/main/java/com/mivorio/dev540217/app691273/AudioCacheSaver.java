/*
 * Writes one audio cache to a private app file off the main thread and answers with a broadcast.
 * The broadcast carries the file name and has the action SAVED, CANCELLED or ERROR. The file name
 * and the cache come from the start intent's two extras.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes an audio cache to a file in the app's private files and broadcasts SAVED, or CANCELLED /
 * ERROR, each with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app691273.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app691273.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing cache extra makes writeTo throw a NullPointerException, which is reported as
        // ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.writeTo(out);
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.SAVED");
        } catch (InterruptedIOException e) {
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.CANCELLED");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.ERROR");
        }
        // Sent on every path, so a sender always hears back for the file it named.
        sendBroadcast(result);
    }
}
