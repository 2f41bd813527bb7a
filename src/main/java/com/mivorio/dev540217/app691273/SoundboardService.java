/*
 * Runs soundboard playback as an Android service built on AudioService. Command intents reaching
 * onStartCommand are routed by their action string to the inherited play, pause, skip, stop,
 * rewind and URL methods. The play override first rewinds a sound that is already playing, so a
 * repeated tap restarts it. When the media player reports it is prepared, the state becomes
 * Playing, the notification is refreshed and playback starts. The progress, focus, completion,
 * error and stream callbacks are empty here.
 */
package com.mivorio.dev540217.app691273;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * The rewind happens only when a controller exists and reports SEEK_TO support. Otherwise
     * super.play runs without seeking.
     */
    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing
        if (playbackState == AudioService.PlaybackState.Playing &&
                playbackController != null &&
                playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            playbackController.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onProgressUpdate(String title, long songTime) {
    }

    @Override
    protected final void onAudioFocusLost() {
    }

    @Override
    protected final void onAudioFocusGained() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    final void refreshState() {
        // Music-stream focus is requested only when not already focused, and the state becomes
        // Focused only if the request succeeds. A failed request leaves the state unchanged, so a
        // later refresh asks again.
        if (focusState != AudioService.AudioFocus.Focused && focusController != null
                && focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioService.AudioFocus.Focused;
        }
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getServiceType() {
        return 2;
    }

    @Override
    protected final void onStreamSet(String url) {
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev540217.app691273.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev540217.app691273.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev540217.app691273.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev540217.app691273.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev540217.app691273.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The notification reads the song title followed by the localized playing label in
        // parentheses. For example, the title Bell gives "Bell (<playing label>)".
        setState(AudioService.PlaybackState.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose action matches none of these literals, is ignored. The URL,
        // PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter above, so senders must use
        // these exact strings.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app691273.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev540217.app691273.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // 2 is Service.START_NOT_STICKY. If the system kills the service, it is not recreated
        // unless new start intents are pending.
        return 2;
    }
}
