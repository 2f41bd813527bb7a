/*
 * Plays a Playlist's tracks, or a single address, through one MediaPlayer at a time. It is driven
 * by start commands, by direct calls from bound pages, and by the player's prepared, completion
 * and error callbacks. Each track goes through prepare, then newPlayer (which releases the
 * previous player), then startPreparing (state Preparing and an asynchronous prepare), then
 * onPrepared, which either resumes into Playing or stays Paused depending on autoPlay. Every
 * change of playbackState goes through setState, which also takes or gives back audio focus and
 * broadcasts the new state. The end of a track follows the playlist's repeat mode, and errors
 * release the player, stop and broadcast a message.
 */
package com.mivorio.dev540217.app691273;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player the audio pages bind and command. It plays the items of the playlist it is given with
 * MediaPlayer, follows the playlist's repeat and shuffle modes at the end of a track, and reports
 * its state in broadcasts that the pages' receivers read.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocus { NoFocus, Focused }

    private static final String CHANNEL_ID = "playback";

    /**
     * Where the next prepared track starts, in milliseconds. It is used once and cleared.
     */
    public int startPosition;

    /**
     * isPrepared counts only Playing and Paused, so while Preparing the position and duration read
     * as -1.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus focusState = AudioFocus.NoFocus;
    /**
     * focusController is created once in onCreate; playbackController is rebuilt by each newPlayer
     * and nulled by releasePlayer, which is why seekTo checks it for null.
     */
    FocusController focusController;
    PlaybackController playbackController;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set true by play, playFromUrl and playMoved; onPrepared reads it to choose between Playing
     * and Paused.
     */
    private boolean autoPlay;
    private boolean streaming;
    /**
     * Remembers whether a focus loss interrupted playback, so that regaining focus resumes only
     * what the loss paused.
     */
    private boolean resumeOnFocusGain;
    private String nowPlayingText = "";

    /**
     * The seek action the controller can refuse: a live stream has no duration to seek in.
     */
    class PlaybackController {
        enum Action { SEEK_TO }

        private final MediaPlayer mediaPlayer;

        PlaybackController(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;
        }

        boolean isActionSupported(Action action) {
            // Every action gets the same answer: seeking needs a prepared player with a duration
            // above 0, so a track of unknown length refuses it.
            return isPrepared() && mediaPlayer.getDuration() > 0;
        }

        void seekTo(int msec) {
            mediaPlayer.seekTo(msec);
            // The requested position is broadcast at once, without waiting for the player to
            // finish the seek.
            onProgressUpdate(getSongTitle(), msec);
        }
    }

    class FocusController implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Only a granted request returns true; otherwise focusState stays NoFocus and the next
            // switch to Playing asks again.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any negative change, transient or not, counts as a loss and pauses playback;
            // positive values other than a full gain are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.Focused;
                onAudioFocusGained();
            } else if (focusChange < 0) {
                focusState = AudioFocus.NoFocus;
                onAudioFocusLost();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusController = new FocusController();
        // From API 26 a notification needs a channel; the channel must exist before
        // updateNotification posts to it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Unknown actions fall through and do nothing; NEXT and SKIP both lead to skip.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // Passing true makes PAUSE a toggle: a paused track plays on.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY stops the system from recreating the service after its process is
        // killed until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Called directly rather than through stop(), so no Stopped state is broadcast while the
        // service is being destroyed.
        releasePlayer();
        if (focusState == AudioFocus.Focused) {
            focusController.abandonFocus();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.mivorio.dev540217.app691273.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev540217.app691273.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev540217.app691273.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev540217.app691273.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev540217.app691273.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.mivorio.dev540217.app691273.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev540217.app691273.audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether a track that finishes preparing starts playing; the pages clear it so that handing
     * over a playlist never starts audio by itself.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * True for a track read from an address rather than from the app's assets or a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a track is loaded and ready, playing or paused.
     */
    public boolean isPrepared() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /**
     * Milliseconds into the track, or -1 with no track loaded.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when it is unknown.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        // The call is silently dropped when no player exists or the controller refuses the seek.
        if (playbackController != null && playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            playbackController.seekTo(msec);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    String getSongTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at extra.TRACK_INDEX, by default its current one. The track that
     * is already loaded carries on or resumes; any other is prepared from its start.
     */
    void play(Intent intent) {
        // With no tracks, nothing changes, not even autoPlay.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", playlist.getCurrentIndex());
        // An index the playlist rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        autoPlay = true;
        // The loaded track resumes only when both the index and the item's uri match. A playlist
        // replaced under the same index is therefore prepared afresh, and so is an item with an
        // empty uri, because areSame never matches it.
        if (isPrepared() && index == playlist.getCurrentIndex() && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index));
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Plays the address in the intent's data instead of a playlist item.
     */
    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        try {
            // newPlayer has already released the old player before the data source is set. If
            // setDataSource throws, fail() runs while currentItem still names the previous item.
            newPlayer().setDataSource(url);
            // With no item, getSongTitle returns "" and the STATE_CHANGED broadcasts carry a null
            // item.
            currentItem = null;
            streaming = true;
            autoPlay = true;
            onStreamSet(url);
            startPreparing();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * Pauses a playing track; with resumeIfPaused, a paused one plays on.
     */
    void pause(boolean resumeIfPaused) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // Leaving the foreground removes the playing notification; resume posts it again.
            stopForeground(true);
            setState(PlaybackState.Paused);
        } else if (resumeIfPaused && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void stop() {
        // Stopped lets refreshState give back focus before the service asks to be stopped.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves on to the playlist's next track and plays it; at the end of a list that does not wrap
     * nothing changes.
     */
    void skip() {
        if (playlist != null) {
            // The index is taken before advancing, so that playMoved can tell whether the playlist
            // actually moved. For example, at the last of three tracks in a list that does not
            // wrap, the index stays 2 and nothing is prepared.
            int index = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playMoved(index);
        }
    }

    void previous() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.previous();
            playMoved(index);
        }
    }

    /**
     * Back to the start of the loaded track.
     */
    void rewind() {
        // Going through seekTo means a track of unknown length is not rewound.
        seekTo(0);
    }

    void startPlayer() {
        if (player != null) {
            player.start();
        }
    }

    void setState(PlaybackState state) {
        // The field is set before refreshState so that focus follows the new state.
        playbackState = state;
        refreshState();
        Intent intent = new Intent("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev540217.app691273.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", getServiceType());
        // The item is null after playFromUrl.
        intent.putExtra("com.mivorio.dev540217.app691273.extra.CURRENT_ITEM", currentItem);
        broadcast(intent);
    }

    /**
     * Audio focus follows the state: requested for playing, given back once stopped.
     */
    void refreshState() {
        if (playbackState == PlaybackState.Playing) {
            // A Paused state keeps focus and only Stopped returns it. A refused request leaves the
            // track playing without focus.
            if (focusState != AudioFocus.Focused && focusController.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = AudioFocus.Focused;
            }
        } else if (playbackState == PlaybackState.Stopped && focusState == AudioFocus.Focused) {
            focusController.abandonFocus();
            focusState = AudioFocus.NoFocus;
        }
    }

    void updateNotification(String text) {
        // Every call posts the notification under the same id, replacing the text while keeping
        // the service in the foreground.
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    int getNotificationId() {
        return 2;
    }

    /**
     * Sent as extra.PLAYER_TYPE with each state change; the pages bind this player with type 0.
     */
    int getServiceType() {
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0) {
            // startPosition is used once and then zeroed: with 30000 this track starts at 30 s and
            // the next one starts at 0.
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        if (autoPlay) {
            resume();
        } else {
            // Paused with a live player counts as prepared, so a later play() of the same track
            // resumes it without loading again.
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    protected void onProgressUpdate(String title, long songTime) {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
        intent.putExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", (int) songTime);
        broadcast(intent);
    }

    protected void onAudioFocusLost() {
        // Read before pausing, because pauseIfPlaying changes what isPlaying reports.
        resumeOnFocusGain = isPlaying();
        pauseIfPlaying();
    }

    protected void onAudioFocusGained() {
        if (resumeOnFocusGain && playbackState == PlaybackState.Paused) {
            resume();
        }
        resumeOnFocusGain = false;
    }

    /**
     * At the end of a track: ONE_TRACK plays it again; otherwise the next track in the playlist's
     * play order (shuffled in SHUFFLE mode) plays, and past the last one ALL_TRACKS starts over while
     * OFF stops.
     */
    protected void onPlaybackComplete() {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // The same player replays from 0 without preparing again, and no state change is
            // broadcast. ONE_TRACK can only hold while a playlist is set, because getRepeatMode
            // returns OFF without one.
            player.seekTo(0);
            startPlayer();
            return;
        }
        if (playlist == null) {
            stop();
            return;
        }
        // The next index is always the current one plus one. With four tracks, track 3 ending
        // gives 4, which is invalid: OFF stops, and any other mode goes back to track 0.
        int next = playlist.getCurrentIndex() + 1;
        if (!playlist.isValidIndex(next)) {
            if (getRepeatMode() == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
            next = 0;
        }
        playlist.setCurrentIndex(next);
        prepare(playlist.getItem(next));
    }

    protected void onPlaybackError() {
        Intent intent = new Intent("com.mivorio.dev540217.app691273.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, getNowPlayingText()));
        broadcast(intent);
    }

    /**
     * An address has no title of its own, so the address is what the pages show.
     */
    protected void onStreamSet(String url) {
        setNowPlayingText(url);
    }

    private void prepare(AudioItem item) {
        // currentItem and the now-playing text change before loading, so a load that fails still
        // reports the right title.
        currentItem = item;
        setNowPlayingText(getSongTitle());
        try {
            MediaPlayer mediaPlayer = newPlayer();
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "sounds" and uri "a.mp3" the path is "sounds/a.mp3"; a null or empty
                // folder leaves "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has taken what it needs from the descriptor once setDataSource
                // returns, so it can be closed here.
                fd.close();
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                // REMOTE, STREAM and PLAYLIST items all count as streaming.
                streaming = item.isRemote();
            }
            startPreparing();
        } catch (IOException e) {
            fail();
        }
    }

    private void playMoved(int oldIndex) {
        // Both callers record the index before moving; an unchanged index means the move was
        // refused and the current track carries on.
        if (playlist.getCurrentIndex() != oldIndex) {
            autoPlay = true;
            prepare(playlist.getCurrentItem());
        }
    }

    private MediaPlayer newPlayer() {
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off during playback.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A controller bound to the released player would act on a dead object, so a new one is
        // built here.
        playbackController = new PlaybackController(player);
        return player;
    }

    private void startPreparing() {
        // Preparing and TRACK_CHANGED go out before prepareAsync, whose result arrives later in
        // onPrepared or onError.
        setState(PlaybackState.Preparing);
        Intent intent = new Intent("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
        broadcast(intent);
        player.prepareAsync();
    }

    private void resume() {
        // Playing is set first so that focus is requested before sound starts.
        setState(PlaybackState.Playing);
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    private void fail() {
        // The order matters: the player is released, then Stopped gives back focus, then the error
        // broadcast still carries the current now-playing text.
        releasePlayer();
        setState(PlaybackState.Stopped);
        onPlaybackError();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playbackController = null;
        }
        // Runs even without a player, so stop and fail always clear the notification.
        stopForeground(true);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
