/*
 * Runs the audio playback services and the ringtone service under Robolectric with the main looper
 * paused, so time passes only when a test calls idle. bind creates a service, reaches it through
 * its binder and gives it a two-track playlist. send delivers transport actions as start commands
 * and idles once, and lastBroadcast reads back what the service announced. Because every source
 * reports a one-second length, idling 1100 ms always runs a track past its end. A provider
 * registered under the media authority receives the ringtone copy so its bytes can be compared
 * with the asset.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServicesTest {
    /**
     * Prefix shared by every action and extra name the services use in these tests.
     */
    private static final String P = "com.mivorio.dev540217.app691273.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by bind and reused by send, so each test must call bind before send.
     */
    private ServiceController<? extends AudioService> controller;

    @Before
    public void registerMedia() {
        // Every data source the app sets plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Binds the service as the pages do and hands it Audio214211's two assets, or the files given. */
    private AudioService bind(Class<? extends AudioService> type, String... files) {
        // The same START intent with PLAYER_TYPE 0 is used both to create the service and to bind
        // it.
        Intent intent = new Intent(P + "audio.action.START", null, app, type);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(type, intent).create();
        // The binder holds the service in serviceRef; the cast to AudioService also covers
        // SoundboardService.
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).serviceRef.get();
        String[] names = files.length > 0 ? files : new String[] { "beep.wav", "tone.wav" };
        // The same names serve as files, titles and descriptions, so a track's now-playing text
        // equals its file name.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio214211/playlist_test", "Test")
                .expand(names, names, names, new String[0]).build());
        // Starting at 0 ms with auto-play off means nothing plays until a test sends a play
        // action.
        service.startPosition = 0;
        service.setAutoPlay(false);
        return service;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, controller.get().getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Start flags 0 and start id 1; idle(0) then runs whatever the command posted to the main
        // looper without advancing the clock.
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The named extra of the last broadcast with this action. */
    private Object lastBroadcast(String action, String extra) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                Bundle extras = sent.get(i).getExtras();
                // Returns "" for a matching broadcast that has no extras, which keeps it apart
                // from null, meaning no broadcast with that action was sent.
                return extras != null ? extras.get(extra) : "";
            }
        }
        return null;
    }

    @Test
    public void boundServicePlaysMovesPausesAndSeeks() {
        AudioService service = bind(AudioService.class);
        send(service.getPlayAction(), 0);
        // Index 0 selects beep.wav; the state broadcast carries the enum constant's name as text.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", lastBroadcast(P + "broadcast.STATE_CHANGED", P + "extra.STATE"));
        assertEquals("beep.wav", lastBroadcast(P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "extra.NOW_PLAYING_TEXT"));

        // next moves from beep.wav to tone.wav and keeps playing.
        send(service.getNextAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("tone.wav", service.getNowPlayingText());
        assertEquals("tone.wav", service.getCurrentItem().uri);

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // idle(0) lets anything seekTo posted to the main looper run before the position and its
        // broadcast are checked.
        service.seekTo(500);
        idle(0);
        assertEquals(500, service.getCurrentPosition());
        assertEquals(500, lastBroadcast(P + "broadcast.POSITION_CHANGED", P + "extra.SEEK_POSITION"));
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        AudioService service = bind(AudioService.class);
        // tone.wav at index 1 is the last track; 1100 ms runs it past its 1000 ms length, and with
        // the default repeat mode playback stops on that index instead of advancing.
        send(service.getPlayAction(), 1);
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps round to index 0, beep.wav, and
        // playback continues.
        send(service.getPlayAction(), 1);
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals("beep.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, beep.wav ends and starts again, so the position drops back under its
        // 1000 ms length while the item stays the same.
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals("beep.wav", service.getCurrentItem().uri);
        assertTrue(service.getCurrentPosition() < 1000);

        // A page hands over its list while that is still loading: the playing track ends with none.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.setPlaylist(null);
        idle(1100);
        assertTrue(service.isStopped());
    }

    @Test
    public void missingAssetBroadcastsError() {
        // A single-track playlist whose file is not among the assets.
        AudioService service = bind(AudioService.class, "missing.wav");
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        // Playback ends in the stopped state, and the error message names the file.
        assertEquals("Unable to play missing.wav", lastBroadcast(P + "broadcast.ERROR", P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainFromZero() {
        // SoundboardService goes through the same binding and playlist setup as AudioService.
        AudioService service = bind(SoundboardService.class);
        send(service.getPlayAction(), 0);
        // 400 ms of playback puts the position at exactly 400 on the looper clock.
        idle(400);
        assertEquals(400, service.getCurrentPosition());
        // A second play action for the same index while playing rewinds to 0 and keeps playing.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
    }

    /** The system's media store: one row, whose file is kept in the cache folder. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by openFile so a test can read back what the service wrote.
         */
        File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert yields the given URI with the row id 1 appended.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Whatever URI is asked for, the same cache file media1 is opened with the mode the
            // caller passed.
            file = new File(getContext().getCacheDir(), "media1");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs SetRingtoneService synchronously on one intent naming the item, the asset folder and
     * the ringtone type. It then returns the action of the newest broadcast, which the tests read
     * as the outcome.
     */
    private String setRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio214211");
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setRingtoneMakesTheCopiedFileTheDefault() throws Exception {
        // Registers the provider under the media authority so the service's insert and file write
        // reach it.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        assertEquals(P + "SetRingtoneService.RINGTONE_SET",
                setRingtone(new AudioItem("beep.wav", "Beep", "", AudioItem.TrackType.ASSET)));
        assertEquals("content://media/external/audio/media/1",
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (InputStream asset = app.getAssets().open("Audio214211/beep.wav")) {
            // The bytes written through openFile match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(media.file.toPath()));
        }
    }

    @Test
    public void setRingtoneRefusesALiveStream() {
        assertEquals(P + "SetRingtoneService.ERROR",
                setRingtone(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM)));
        // A STREAM item ends in an ERROR broadcast and leaves the ringtone setting unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
