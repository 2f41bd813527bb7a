/*
 * Copies a track into shared storage, registers it in the media store and makes the new row the
 * system default sound for a RingtoneManager type taken from the intent. onHandleIntent reads the
 * item, folder and type and passes them to copyToMediaStore. That method picks the target
 * directory and flag column, opens the source through openTrack and writes it out: on API 29 and
 * up it creates the media store row first, on older systems it writes the file first. The result
 * is one broadcast: RINGTONE_SET on success, or ERROR for a missing or live-stream item or an
 * IOException or SecurityException.
 */
package com.mivorio.dev540217.app691273;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the media store and makes it the default sound of
 * the requested RingtoneManager type. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Without this parcelable item the service answers ERROR at once.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM";
    /**
     * Folder that openTrack puts in front of an asset's uri; null or empty means the uri is used
     * as it is.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER";
    /**
     * When absent the type defaults to TYPE_RINGTONE, and copyToMediaStore treats any type other
     * than notification or alarm as a ringtone.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Both results are broadcast with CATEGORY_DEFAULT, so receivers filter on these action names
     * alone.
     */
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so every path that does not reach the end of the try block reports a
        // failure.
        String action = ACTION_ERROR;
        // A live stream has no end to copy.
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri uri = copyToMediaStore(item, folder, type);
                // Runs only after the copy produced a row, so the default is set to a uri that
                // exists; writing this system setting can throw SecurityException, which is caught
                // below.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            } catch (IOException | SecurityException e) {
                // The failure is only logged; the ERROR broadcast carries no detail.
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // For "tracks/song.mp3" the name is "song.mp3" and the extension "mp3"; a name without a
        // dot gives lastIndexOf -1, so the whole name becomes the extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = name.substring(name.lastIndexOf('.') + 1);
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is null when the map does not know the extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // The flag marks the row as a ringtone, notification or alarm sound, matching the
        // directory chosen above.
        values.put(flag, true);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The source is opened before any row or file exists, so a source that cannot be read
        // leaves nothing behind.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is reached through the media store only: the row comes first, then
                // the file behind it.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("No media store row for " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed write removes the new row so no empty entry stays in the media
                    // store, and the rethrow makes the caller answer ERROR.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // On older systems the row points at the written file through DATA, and the path
                // decides which media table's content uri is used.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("No media store row for " + file);
                }
            }
        }
        return uri;
    }

    /**
     * An asset lies under the playlist's folder; any other track is a web address.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "music" and uri "a.mp3" open the asset "music/a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; the caller owns and closes both streams.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
