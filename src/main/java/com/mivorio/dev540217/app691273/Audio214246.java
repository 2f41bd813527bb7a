/*
 * Runs a playlist screen whose audio is played by a separate audio service. The screen sends that
 * service start intents and follows it through broadcasts. onStart binds to the service and
 * registers receivers for playback, ringtone and playlist-manager broadcasts, and onStop unbinds
 * and unregisters them. The playlist is either built at once from resource arrays or passed
 * through a playlist manager service, which loads, expands and saves it as a JSON file and reports
 * back by broadcast. Shuffle and repeat modes are kept in shared preferences and applied to both
 * the local playlist and the service's copy. Context-menu actions cover playback, cache downloads,
 * sharing, track-info dialogs and system sounds, the last gated by write-settings and storage
 * permissions.
 */
package com.mivorio.dev540217.app691273;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio214246 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background pass over the playlist that checks each track's cache record against the file
     * system and, when the audio service is bound, against its playback state. doInBackground
     * returns a Boolean telling onPostExecute whether any record changed and the list needs a
     * redraw.
     */
    final class CacheStateTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            // Becomes true as soon as any cache record is changed, so a single
            // notifyDataSetChanged covers every update made in the pass.
            boolean refreshData = false;
            // With no playlist or no cache service there is nothing to compare, so the pass
            // returns false and no redraw happens.
            if (Audio214246.this.playlist != null && Audio214246.this.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also mirrors playback status into the
                // cache records. Without it, only the on-disk check in the else branch runs.
                if (Audio214246.this.audioService != null) {
                    boolean isThisPlaylist = Audio214246.this.playlist.matches(Audio214246.this.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so isSameAs always gets a non-null argument.
                    AudioItem currentItem = isThisPlaylist ? Audio214246.this.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once. The loop checks isCancelled before each item, so
                    // cancel(true) from onStop ends the pass between items rather than mid-item.
                    int count = Audio214246.this.playlist.size();
                    int i = 0;

                    while (i < count && !isCancelled()) {
                        AudioItem audioItem = Audio214246.this.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (Audio214246.this.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = Audio214246.this.audioCacheService.getItem(url);
                                // A record counts as valid only when it is marked downloaded,
                                // caching is enabled, the URL is non-empty and the file at its
                                // cache path exists. Example: a record marked downloaded whose
                                // file was deleted gives exists() false, so cacheValidated is
                                // false and the record is reset below.
                                boolean cacheValidated = cacheItem.downloaded && cacheEnabled
                                        && Audio214246.this.audioCacheService != null && url != null && url.length() > 0
                                        && new File(Audio214246.this.audioCacheService.getFilePath(url)).exists();

                                // Only records still marked downloaded are reset, so later passes
                                // over an already cleared record do not raise refreshData again.
                                if (!cacheValidated && cacheItem.downloaded) {
                                    Audio214246.this.audioCacheService.setDownloaded(url, false);
                                    refreshData = true;
                                }

                                CacheItem.Status cacheState = cacheItem.status;

                                // Queued records start downloading only when auto-download is on,
                                // the item is downloadable and it is not a live stream. The call
                                // uses the same argument pattern as the menu's
                                // download-without-playing action.
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        Audio214246.this.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!isThisPlaylist || !isCurrentItem)) {
                                    Audio214246.this.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    refreshData = true;
                                }
                            }

                            // The service's current track in this playlist takes its status from
                            // the service: STREAMING or PLAYING while playing, PAUSED while
                            // paused. Each pass sets refreshData for it, so a running pass redraws
                            // the list even when the status did not change.
                            if (isThisPlaylist && isCurrentItem) {
                                if (Audio214246.this.audioService.isPlaying()) {
                                    if (Audio214246.this.audioService.isStreaming()) {
                                        Audio214246.this.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        refreshData = true;
                                    } else {
                                        Audio214246.this.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        refreshData = true;
                                    }
                                } else if (Audio214246.this.audioService.isPaused()) {
                                    Audio214246.this.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    refreshData = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without an audio service, playback statuses are left as they are and only
                    // the downloaded flag is checked against the file system.
                    int count = Audio214246.this.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = Audio214246.this.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (Audio214246.this.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = Audio214246.this.audioCacheService.getItem(url);
                                boolean cacheValidated = cacheItem.downloaded && cacheEnabled
                                        && Audio214246.this.audioCacheService != null && url != null && url.length() > 0
                                        && new File(Audio214246.this.audioCacheService.getFilePath(url)).exists();

                                if (!cacheValidated && cacheItem.downloaded) {
                                    Audio214246.this.audioCacheService.setDownloaded(url, false);
                                    refreshData = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshData);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean refreshData = (Boolean) paramObject;
            // The redraw is skipped for a cancelled task and for an empty result, and it needs
            // both the list and its adapter to exist.
            if (!isCancelled() && refreshData && Audio214246.this.trackList != null) {
                RecyclerView.Adapter localAdapter = Audio214246.this.trackList.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
        }
    }

    /**
     * Applies audio-service broadcasts to the playback controls, but only while the service's
     * playlist matches this screen's playlist. Broadcasts about any other playlist are dropped
     * without touching the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (Audio214246.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED".equals(action)) {
                    String state = paramIntent.getStringExtra("com.mivorio.dev540217.app691273.extra.STATE");
                    paramIntent.getIntExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState, and NullPointerException when the STATE extra is missing.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared. The title switches to the service's
                        // now-playing text, the blink stops, and the seek bar and elapsed time go
                        // back to zero before any position broadcast arrives.
                        case Preparing: {
                            if (Audio214246.this.audioService != null) {
                                String title = Audio214246.this.audioService.getNowPlayingText();
                                Audio214246.this.setTrackTitle(title);
                            }

                            // Passing true shows the pause button only if this playlist is the
                            // service's playlist, which the outer check has already confirmed.
                            Audio214246.this.updatePlayPauseButtons(true);
                            if (Audio214246.this.blinkTimer != null && Audio214246.this.currentTimeView != null) {
                                Audio214246.this.blinkTimer.stop();
                                Audio214246.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Audio214246.this.seekBar != null) {
                                Audio214246.this.seekBar.setProgress(0);
                            }

                            Audio214246.this.setElapsedText("0:00");
                            break;
                        }

                        // onStop clears seekBar, so it may be null here and is looked up again
                        // before being reset.
                        case Stopped:
                            if (Audio214246.this.seekBar == null) {
                                Audio214246.this.seekBar = (SeekBar) Audio214246.this.findViewById(R.id.seekbar);
                            }
                            if (Audio214246.this.seekBar != null) {
                                Audio214246.this.seekBar.setProgress(0);
                            }
                            Audio214246.this.setElapsedText("0:00");
                            Audio214246.this.updatePlayPauseButtons(false);
                            if (Audio214246.this.blinkTimer != null && Audio214246.this.currentTimeView != null) {
                                Audio214246.this.blinkTimer.stop();
                                Audio214246.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no-track text.
                            // statusText is compared because setTrackTitle keeps it equal to the
                            // displayed title.
                            if (Audio214246.this.statusText != null && !Audio214246.this.statusText.equals(Audio214246.this.getString(R.string.no_track))) {
                                Audio214246.this.setTrackTitle("");
                            }
                            break;

                        // refreshSeekBar reads the duration and position from the service and,
                        // while playing, schedules the one-second progress updater.
                        case Playing: {
                            Audio214246.this.refreshSeekBar();
                            Audio214246.this.updatePlayPauseButtons(true);
                            if (Audio214246.this.blinkTimer != null && Audio214246.this.currentTimeView != null) {
                                Audio214246.this.blinkTimer.stop();
                                Audio214246.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // While paused the elapsed time blinks. Every other state stops the blink
                        // and forces the time view back to VISIBLE so it is not left hidden
                        // mid-blink.
                        case Paused:
                            Audio214246.this.updatePlayPauseButtons(false);
                            if (Audio214246.this.blinkTimer != null) {
                                Audio214246.this.blinkTimer.start();
                            }
                            break;
                    }

                    // After any state change the rows are redrawn so per-track indicators follow
                    // the service. trackList is set in onCreate before receivers are registered in
                    // onStart.
                    RecyclerView.Adapter adapter = Audio214246.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio214246.this.seekBar != null) {
                        // The position defaults to 0 when the extra is missing. It uses the same
                        // units as the seek bar maximum, which refreshSeekBar takes from
                        // getDuration.
                        int seekPosition = paramIntent.getIntExtra("com.mivorio.dev540217.app691273.extra.SEEK_POSITION", 0);

                        Audio214246.this.seekBar.setProgress(seekPosition);
                        Audio214246.this.setElapsedText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = paramIntent.getStringExtra("com.mivorio.dev540217.app691273.extra.NOW_PLAYING_TEXT");

                    // Missing or empty text shows the no-track string. Non-empty text is replaced
                    // by an empty title while the service is stopped and the title is not already
                    // the no-track string. Example: stopped, title "Song A", text "Song B"
                    // arrives, and the title becomes "".
                    if (text != null && text.length() != 0) {
                        if (Audio214246.this.audioService != null && Audio214246.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio214246.this.statusText != null && !Audio214246.this.statusText.equals(Audio214246.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio214246.this.getString(R.string.no_track);
                    }

                    Audio214246.this.setTrackTitle(text);
                } else if ("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540217.app691273.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. A broadcast without a message leaves
                    // the title unchanged.
                    String error = paramIntent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");

                    if (error != null) {
                        Audio214246.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the screen's playlist, a missing file triggers expansion, and errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old local playlist, and in that case the
                // service is pointed at the new object below.
                boolean playing = Audio214246.this.audioService != null && (Audio214246.this.audioService.getPlaylist() == null || Audio214246.this.audioService.getPlaylist().matches(Audio214246.this.playlist));
                // Modes are read from preferences so the new playlist carries the user's saved
                // shuffle and repeat settings rather than those stored with it.
                Playlist.RepeatMode repeatMode = Audio214246.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio214246.this.loadShuffleMode();
                Playlist playlist = Audio214246_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio214246.this.playlist = playlist;
                    Audio214246.this.playlist.repeatMode = repeatMode;
                    Audio214246.this.playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track position in the new list before the
                    // adapter is given the playlist.
                    Audio214246.this.syncServicePlaylist(Audio214246.this.playlist);

                    Audio214246.this.refreshList();

                    Audio214246.this.updateShuffleIndicator(Audio214246.this.loadShuffleMode());
                    Audio214246.this.updateRepeatIndicator(Audio214246.this.loadRepeatMode());
                    // Only the loaded branch saves here. The expanded branch does not, because
                    // expandPlaylist asks the manager to save after expanding.
                    Audio214246.this.savePlaylist();
                    if (playing) {
                        Audio214246.this.audioService.setPlaylist(Audio214246.this.playlist);
                        Audio214246.this.audioService.startPosition = 0;
                    }

                    Audio214246.this.refreshSeekBar();
                    // If the service is paused on this playlist, the elapsed-time blink is resumed
                    // after the seek bar has been refreshed.
                    if (Audio214246.this.audioService != null && Audio214246.this.isPlayingThisPlaylist() && Audio214246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio214246.this.blinkTimer != null) {
                            Audio214246.this.blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so a fresh expansion from the resource arrays is
                // requested.
                Audio214246.this.expandPlaylist();
            } else if ("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = Audio214246.this.audioService != null && (Audio214246.this.audioService.getPlaylist() == null || Audio214246.this.audioService.getPlaylist().matches(Audio214246.this.playlist));
                Playlist.RepeatMode repeatMode = Audio214246.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio214246.this.loadShuffleMode();
                Playlist playlist = Audio214246_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio214246.this.playlist = playlist;
                    Audio214246.this.playlist.repeatMode = repeatMode;
                    Audio214246.this.playlist.shuffleMode = shuffleMode;
                    Audio214246.this.syncServicePlaylist(Audio214246.this.playlist);
                    Audio214246.this.refreshList();
                    Audio214246.this.updateShuffleIndicator(Audio214246.this.loadShuffleMode());
                    Audio214246.this.updateRepeatIndicator(Audio214246.this.loadRepeatMode());
                    if (playing) {
                        Audio214246.this.audioService.setPlaylist(Audio214246.this.playlist);
                        Audio214246.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                Audio214246.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // The status extra must be a PlaylistStatus name, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        // Only a failed expansion needs handling here, because only expansion
                        // starts the spinner. Other error statuses are ignored.
                        case ERROR_EXPANDING:
                            Audio214246.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if (!("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET".equals(action) || "com.mivorio.dev540217.app691273.SetRingtoneService.ERROR".equals(action))) {
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no toolbar colour was found, so the control bar keeps its background. The item
     * colour is passed on, where -1 again falls back to the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(itemColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over an instance for a configuration change. onPause
        // sets the flag back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Picks the active colour from the given item colour or, for -1, from the toolbar theme's text
     * colour, then derives the inactive colour from it. If the toolbar theme attribute resolves to
     * 0 and itemColor is -1, activeColor keeps its current value.
     */
    private void applyThemeColors(int itemColor) {
        if (itemColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = itemColor;
        }

        // The inactive colour starts equal to the active one so the indicators still get a colour
        // when no toolbar theme can be resolved.
        this.inactiveColor = this.activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }

        // Playback buttons, title and times take the active colour. Shuffle and repeat start with
        // the inactive colour until updateShuffleIndicator and updateRepeatIndicator apply the
        // active colour for an enabled mode.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView elapsedText = (TextView) this.findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time = (TextView) this.findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(this.activeColor);
        }
    }

    /**
     * Saves the track-info dialog contents, the refresh-action flags and the title so onCreate can
     * rebuild the same state after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved only while a track-info fetch is running. onCreate treats its
        // presence as the dialog being shown.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Restoration is done in onCreate from the same bundle. This override only passes it to the
     * superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist in one of three
     * ways: a load request to the manager, a direct build from resources, or waiting for a manager
     * task that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio214246_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, so findViewById for music_controls and the buttons still works afterwards.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility. The other buttons only need the click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);

        // The local flag is also true when a track-info fetch was pending, so a screen restored
        // mid-fetch does not accept a cached playlist.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and before any
            // broadcast arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Starts false on every creation. refreshList and the service connection act on it only
        // when it is true.
        this.pendingPlayFirst = false;
        // If the manager is still loading or expanding, for example across a rotation, no new
        // request is sent. The receiver registered in onStart picks up the result.
        boolean loadingOrExpanding = Audio214246_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding) {
            // An expandable playlist goes through the manager service and shows the refresh
            // action. Otherwise the playlist is built directly from the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214246_track_types, R.array.Audio214246_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A cached playlist up to a day old is fine unless track info is being restored
                boolean preferCache = !this.showingTrackInfo && !showingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 asks the manager for
                // a playlist no older than now.
                long maxAgeMillis = preferCache ? 86400000L : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // The non-expandable path builds the playlist synchronously from the four resource
                // arrays with the saved modes and shows it immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio214246/playlist_691273_540217_214246";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio214246_track_files, R.array.Audio214246_track_titles, R.array.Audio214246_track_descriptions, R.array.Audio214246_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.loadShuffleMode();
                playlistExpander.repeatMode = this.loadRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags. A restored bundle already carried them
            // from onSaveInstanceState.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio214246_track_types, R.array.Audio214246_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Resumes the spinner for a running expansion. If the options menu does not exist yet,
            // startRefreshAnimation only records that it should start later.
            if (Audio214246_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load a content ad
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, adLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies a swatch
        // colour.
        this.applyThemeColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio214246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the list adapter on first use and afterwards swaps the current playlist into the
     * existing adapter. Then it restores the scroll position stored by savePosition and handles a
     * deferred play-first request.
     */
    private void refreshList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio214246);
                this.trackList.setAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            // listIndex is written by savePosition. The default of 0 scrolls to the top when
            // nothing was saved.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int firstVisibleItemPosition = preferences.getInt("listIndex", 0);

                // Check if we have a spot to return to
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleItemPosition);
                }
            }

            if (this.pendingPlayFirst && this.playlist != null && this.audioService != null) {
                // Playback of the first track starts when the service is stopped, or when it is
                // paused on a different playlist. Example: the service is paused on this playlist,
                // so shouldPlayFirst stays false and nothing starts.
                boolean shouldPlayFirst = this.audioService.isStopped();
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if (!shouldPlayFirst && this.audioService.isPaused() && !isCurrentPlaylist) {
                    shouldPlayFirst = true;
                }
                if (shouldPlayFirst) {
                    this.playTrackAt(0);
                }
                // Cleared whether or not playback started, so the request takes effect at most
                // once.
                this.pendingPlayFirst = false;
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when no value is stored. valueOf
     * throws IllegalArgumentException if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        // Used only when no preferences object was returned: the local playlist's mode, then the
        // service's, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode, under the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String modeString = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row and the playlist's playback state and current index in
     * this activity's private preferences. commit writes synchronously, so the values are on disk
     * before onPause returns.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example an empty list, is stored as 0 so refreshList never
            // scrolls to -1.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrackAt(trackIndex);

            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local cursor to trackIndex, then plays that track through the service. Nothing is
     * sent when the adapter has no item at that index or the service is not yet bound.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken through the adapter, so an index outside the adapter's range gives no
        // item and no play request.
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = listAdapter != null ? listAdapter.getItem(trackIndex) : null;

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Clearing the cached title view makes the next refreshSeekBar rewrite the title from
            // the service's now-playing text.
            this.titleView = null;
            intent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", trackIndex);

            // Start the specified track playing
            this.startService(intent);

            // Bind and/or refresh the service
            if (!this.serviceBound) {
                // startService runs first so the service keeps running after this activity
                // unbinds. serviceBinding records whether bindService succeeded, and onStop
                // unbinds when it or serviceBound is set.
                this.serviceBinding = this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id carries the
     * track index, and onContextItemSelected reads both back. With the field values shown, only
     * track info and share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {

        if (this.playlist != null) {

            if (this.playlist.isValidIndex(trackIndex)) {
                AudioItem selectedItem = this.playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    contextMenu.setHeaderTitle(selectedItem.title);
                    contextMenu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone choice also requires a device with telephony, as reported by
                // isPhoneDevice.
                if (this.ringtoneMenuEnabled && this.isPhoneDevice()) {
                    contextMenu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationMenuEnabled) {
                    contextMenu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmMenuEnabled) {
                    contextMenu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareMenuEnabled) {
                    contextMenu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }   // if: menu includes share option
            }
        }
    }

    /**
     * Handles the item selected from a track's context menu.
     *
     * @param menuItem The item the user selected
     *
     * @return True if we handled the context menu request
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean ret = false;
        int trackIndex;

        // The item id holds the track index set in onCreateItemContextMenu.
        trackIndex = menuItem.getItemId();

        // Items without a track index (-1) belong to the superclass.
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Each sound action checks the write-settings permission first and then storage.
                // The pending codes 1, 2 and 3 equal the ringtone, notification and alarm request
                // codes, so onActivityResult can resume the same action.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(RINGTONE_REQUEST, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(1, trackIndex);
                        }
                    }   // if: setting ringtone allowed
                    break;

                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(NOTIFICATION_REQUEST, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(2, trackIndex);
                        }
                    }   // if: setting notification sound allowed
                    break;

                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(ALARM_REQUEST, trackIndex);
                        } else {
                            this.requestWriteSettingsPermission(3, trackIndex);
                        }
                    }   // if: setting alarm sound allowed
                    break;

                // Shares a text description of the chosen track. describeItem supplies it, and the
                // app-name text is used if it is empty.
                case 4: // Share content
                    if (this.shareMenuEnabled) {
                        String shareContent = "";

                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                shareContent = describeItem(item);

                                // Check if the share content is non-blank
                                if (shareContent.length() == 0) {
                                    String appName = StringUtils.getAppName(this, appThemeAttr);
                                    shareContent = this.getString(R.string.listening_to, appName);
                                }   // if: no share content available

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }   // if: selected item is valid

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }   // if: have a valid share intent

                    }   // if: share content allowed
                    break; // Share content

                // Stores the track and shows the progress dialog. onPrepareDialog then starts the
                // fetch for the stored item.
                case 6: // Get track info
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);

                        if (item != null) {
                            item.type.isLiveStream();

                            this.pendingTrackInfoItem = item;
                            this.showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // Downloads the track into the cache and plays it when ready. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts the service with
                // AUTOPLAY true. Live streams and non-downloadable items are skipped.
                case 11: // Download
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                // Download to the cache and play once ready
                                Intent addIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                                addIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", true);
                                this.startService(addIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }   // if: have a valid item
                    }   // if: have a valid playlist
                    break;

                // Same as the previous case, but the track is only cached: the direct call passes
                // false and the intent sets AUTOPLAY false.
                case 12: // Download
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                            } else {
                                // Download to the cache without playing
                                Intent addIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                addIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                                addIntent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
                                this.startService(addIntent);
                            }
                        }   // if: have a valid item
                    }   // if: have a valid playlist
                    break;

                // Cancelling needs the bound cache service. There is no intent fallback here.
                case 13:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;

                case 14: // Play track
                    this.playTrackAt(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15: // Play track
                    this.playTrackAt(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // Pauses only when the chosen row is the current track of the playlist the service
                // holds. Any other row is ignored.
                case 16: // Pause track
                    if (this.audioService != null && this.playlist != null) {
                        boolean isThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                        if (isThisPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent addIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(addIntent);
                        }   // if: have a valid track selected
                    }   // if: service is bound
                    break;

                // Stop follows the same rule as pause: only the service's current track in this
                // playlist is affected.
                case 17: // Stop track
                    if (this.audioService != null && this.playlist != null) {
                        boolean isThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                        if (isThisPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent addIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(addIntent);
                        }   // if: have a valid track selected
                    }   // if: service is bound
                    break;

                // For the current track, playback seeks to 0 and the list is redrawn. For any row,
                // the cache item's size is set to 0 when the cache service is bound. Other rows
                // redraw only if that cache update happened.
                case 18: // Rewind track
                    if (this.audioService != null && this.playlist != null) {
                        boolean isThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean refreshList = false;

                        if (isThisPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            refreshList = true;
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                            }
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(trackIndex), 0);
                                refreshList = true;
                            }
                        }   // if: have a valid track selected

                        if (refreshList) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }   // if: a change was made
                    }   // if: service is bound
                    break;

                // Deletes the cached copy through the bound service, or by a DELETE intent naming
                // the track URI when it is not bound.
                case 19: // Delete from cache
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app691273.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly, skipping the ret = true
                // below.
                default:
                    return super.onContextItemSelected(menuItem);
            }   // switch: event category

            ret = true;

        } else {
            ret = super.onContextItemSelected(menuItem);
        }

        return ret;
    }

    /**
     * Inflates the options menu. Share is forced into the action bar or removed. The refresh item
     * is kept and stored only while the playlist uses the manager, so startRefreshAnimation can
     * attach a spinner to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Should the menu include the share option?
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the icons for the actions
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation records startProgressWhenReady when it runs before the menu
            // exists. The spinner is started now that the refresh item is available.
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu is shown and checks the submenu entries that match the saved modes,
     * so the menu stays in step with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selection = submenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selection = submenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // Describes what the prepared service is playing. Example: now-playing "Song" on a
            // remote item gives the listening_to text for "Song", then a space and the URI. That
            // text may come from another playlist the service is playing.
            case R.id.share: {
                String shareContent = "";
                String currentTitle = "";

                // Get the current track title to mention in the custom share
                if (this.audioService != null && this.audioService.isPrepared()) {
                    currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareContent = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareContent.length() > 0) {
                            shareContent += " ";
                        }

                        shareContent += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareContent = describeItem(this.playlist.getCurrentItem());
                }

                // Check if the share content is non-blank
                if (shareContent.length() == 0) {
                    String appName = StringUtils.getAppName(this, appThemeAttr);
                    shareContent = this.getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                this.startActivity(shareIntent);

                consumed = true;
                break;
            }

            // The scroll position is saved first, because refreshList restores it when the
            // expanded playlist arrives by broadcast.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent addIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(addIntent);
                }
                consumed = true;
                break;

            // The shuffle cases leave consumed false, so the superclass also receives these items.
            // The repeat cases consume the item only when a playlist exists.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "Song", album
     * empty, artist "Band", year "1999" gives "Song (Band, 1999)". With no title, the URI alone is
     * used.
     */
    private String describeItem(AudioItem item) {
        String shareContent = "";

        if (item != null) {
            String trackName = item.title;

            // Check if a name was provided
            if (trackName != null && trackName.length() > 0) {
                // Build up the current track that's playing as a summary
                String albumName;
                String artistName;
                String yearName;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveYear = false;

                albumName = item.album;
                artistName = item.artist;
                yearName = item.year;

                if (albumName != null && albumName.length() > 0) {
                    haveAlbum = true;
                }
                if (artistName != null && artistName.length() > 0) {
                    haveArtist = true;
                }
                if (yearName != null && yearName.length() > 0) {
                    haveYear = true;
                }

                // Add the information about the track
                if (haveAlbum || haveArtist || haveYear) {
                    // The bracket opens only when at least one of album, artist or year is
                    // present, so a title-only item gets no empty "()".
                    shareContent = trackName + " (";

                    if (haveAlbum) {
                        shareContent += albumName;

                        if (haveArtist) {
                            shareContent += ", " + artistName;
                        }

                        if (haveYear) {
                            shareContent += ", " + yearName;
                        }
                    } else if (haveArtist) {
                        shareContent += artistName;

                        if (haveYear) {
                            shareContent += ", " + yearName;
                        }
                    } else if (haveYear) {
                        shareContent += yearName;
                    }

                    shareContent += ")";
                } else {
                    shareContent = trackName;
                }

                // Add the item's address for remote items
                if (item.isRemote()) {
                    if (shareContent.length() > 0) {
                        shareContent += " ";
                    }
                    shareContent += item.uri;
                }
            } else {
                // Use the uri if no name was provided
                String dataUrl = item.uri;

                if (dataUrl != null && dataUrl.length() > 0) {
                    shareContent = item.uri;
                }
            }   // if: have a valid name
        }   // if: have a valid item

        // Add the application invitation text
        shareContent = this.getString(R.string.listening_to, shareContent);

        return shareContent;
    }

    /**
     * Releases what onStart acquired: the service binding, the three receivers and the blink. It
     * also saves an expandable playlist unless the manager is already saving or expanding, so a
     * second save request is not queued while one is running.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Finish processing the playlist
        if (this.playlistExpandable) {
            if (!Audio214246_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        // cancel(true) sets the cancelled flag that the pass checks between items, and
        // onPostExecute then skips the redraw.
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        // A bindService call that returned true must be paired with unbindService even if the
        // connection never completed, so a pending binding is also unbound.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        // These views are looked up again lazily. Clearing titleView also lets refreshSeekBar
        // rewrite the title on the next start.
        this.titleView = null;
        this.seekBar = null;

        // Stop the refresh animation
        this.stopRefreshAnimation();
    }

    /**
     * Returns from the system write-settings screen. If writing is now allowed, the stored action
     * continues to the storage check. Otherwise the pending action is dropped. The result code is
     * not consulted; canWriteSettings is queried instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        switch (requestCode) {
            case RESULT_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                        this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds to the audio service if neither bound nor binding, then registers the playback,
     * ringtone and playlist-manager receivers. The null checks pair each registration with onStop,
     * which clears the fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.serviceBinding) {
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
            this.serviceBinding = this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app691273.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                // On API 33 and above, receivers registered with RECEIVER_NOT_EXPORTED do not get
                // broadcasts sent by other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.audioServiceReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.audioServiceReceiver, serviceFilter);
                }
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_SET");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.SetRingtoneService.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.setRingtoneReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.setRingtoneReceiver, serviceFilter);
                }
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            serviceFilter.addAction("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(this.playlistManagerReceiver, serviceFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(this.playlistManagerReceiver, serviceFilter);
                }
            }
        }

        // Shows the current position at once if the service is already bound, for example after
        // returning from another screen.
        this.refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The scroll position is saved on every pause, so refreshList can restore it after recreation
     * or after a refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();

        this.retainingInstance = false;
    }

    /**
     * Coming back to a stopped screen with a manager-based playlist: an EXPANDED status triggers a
     * new expansion, and a SAVED status reloads the file with the one-day limit. Other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio214246_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels any running track-info fetch so its callback does not post a dialog for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop getting track info
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Play, pause and stop are sent to the service as start intents. Previous and next go to the
     * service only when it holds this playlist; otherwise they only move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();

            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent addIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, so a row picked with prev/next
                    // while idle is the one that starts. Without a playlist, index 0 is sent.
                    int currentTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    addIntent.putExtra("com.mivorio.dev540217.app691273.extra.TRACK_INDEX", currentTrackIndex);
                    addIntent.putExtra("com.mivorio.dev540217.app691273.extra.PLAYER_TYPE", 0);
                    this.startService(addIntent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (this.audioService != null) {
                    Intent addIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(addIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (this.audioService != null) {
                    Intent addIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(addIntent);
                }
            } else if (buttonId == R.id.prev) {
                // When the service is on another playlist, only the local cursor moves and the
                // list is redrawn. No playback starts.
                boolean isCurrentPlaylist = this.isPlayingThisPlaylist();

                if (isCurrentPlaylist) {
                    Intent addIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(addIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                boolean isCurrentPlaylist = this.isPlayingThisPlaylist();

                if (isCurrentPlaylist) {
                    Intent addIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(addIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                // mode, not the button's appearance.
                Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.loadRepeatMode();

                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast
                // for the new mode.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds an empty playlist shell (path, modes, owner) and hands it to the manager through the
     * static setCurrentPlaylist before starting the service. The intent carries the resource array
     * ids and the file name. The manager is asked to save after expanding, and PLAYLIST_EXPANDED
     * then reads the result back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent addIntent = new Intent("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio214246_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio214246/playlist_691273_540217_214246";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadShuffleMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        Playlist playlist = playlistExpander.build();
        Audio214246_PlaylistManager.setCurrentPlaylist(playlist);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILES_RES_ID", R.array.Audio214246_track_files);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio214246_track_titles);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio214246_track_descriptions);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio214246_track_types);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214246_playlist.json");
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(addIntent);
        startRefreshAnimation();
    }

    // Hands the playlist to the service, keeping the track the service is on where possible
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            // If the service holds no playlist, the new one is handed over as is, keeping its own
            // index and state.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // The index is carried over only when the service holds another copy of this
                // playlist. If the service holds a different playlist entirely, the method returns
                // before setPlaylist and the service keeps its own list.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service copy's index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by URI. Example: the service is on the item now at position 5
                    // of the new list, so indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning not found, leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's copy, updates the indicator,
     * saves the mode and shows the optional message. Switching to SEQUENTIAL only sets the mode;
     * neither list is reordered.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean modeChanged;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // After the local list is shuffled, the service copy is shuffled only if its
                    // order now differs from the local one. With no local playlist, it is always
                    // shuffled.
                    modeChanged = !audioServicePlaylist.hasSameOrder(this.playlist);
                } else {
                    modeChanged = true;
                }

                if (modeChanged) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active colour. SEQUENTIAL and
     * any other value set the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, saves
     * the mode and shows the optional message. Empty or null messages show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app691273.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS shows the plain repeat drawable; both
     * use the active colour. OFF and other values use the plain drawable with the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButtonView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButtonView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButtonView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButtonView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButtonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButtonView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks SetRingtoneService to use the chosen track as a ringtone, notification or alarm sound.
     * External storage must be mounted, the index must be valid, and the item must not be a live
     * stream. A failed check shows a toast that names the sound type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneFlags) {
        // Make sure we can read from the external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Make sure it isn't a stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSetTypeLabel(ringtoneFlags)), Toast.LENGTH_LONG).show();
                    } else {

                        // A ringtone can only be set on a device with telephony
                        if (this.isPhoneDevice() || ringtoneFlags != RingtoneManager.TYPE_RINGTONE) {
                            // Kick off the service
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev540217.app691273.SetRingtoneService.RINGTONE_TYPE", ringtoneFlags);
                            this.startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }   // if: saving to device not allowed
                    }   // if: not a streaming selection
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }   // if: selected item is valid
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }   // if: have a playlist
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneFlags)), Toast.LENGTH_LONG).show();
        }   // if: can access external storage
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If storage permission is already granted, the sound action runs at once and the pending
     * state is cleared. Otherwise the request code and track are stored, and
     * onRequestPermissionsResult reads pendingItemIndex when the answer arrives.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        boolean doCheck = true;

        // Check if we already have permission
        doCheck = PackageManager.PERMISSION_GRANTED != android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (doCheck) {
            this.pendingRequestCode = requestCode;
            this.pendingItemIndex = trackIndex;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed on is the stored pending code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio214246.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio214246.this.pendingRequestCode);
                                break;

                            default:
                                Audio214246.this.pendingRequestCode = -1;
                                Audio214246.this.pendingItemIndex = -1;
                                break;
                        }   // switch: button clicked
                    }   // onClick
                }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // When showing a rationale, always cancel the operation
                            Audio214246.this.pendingRequestCode = -1;
                            Audio214246.this.pendingItemIndex = -1;
                        }    // onCancel
                    }   // OnCancelListener
                );    // show media save permission request

            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }   // if: should show request permission rationale

        } else {
            // Do the follow-up operation
            switch (requestCode) {
                // Each request code maps to a RingtoneManager type. Any other code only clears the
                // pending state.
                case RINGTONE_REQUEST:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }   // if: need to ask for permission
    }

    /**
     * A granted result runs the stored action for the stored track. The pending state is cleared
     * after every result, so a denial drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }    // case: get media type permission

            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }    // case: get media type permission

            case ALARM_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }    // case: get media type permission

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String promptText, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The view is looked up lazily, so it works after onStop and before the controls are first
     * drawn.
     */
    private void setDurationText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    private void setElapsedText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * On connect, stores the service and marks it bound. If the service already holds a matching,
     * non-empty playlist, the activity adopts that object; otherwise the service gets this
     * screen's playlist. Then it handles a deferred play-first and redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            Audio214246.this.audioService = (AudioService) binder.serviceRef.get();
            Audio214246.this.serviceBound = true;

            Audio214246.this.refreshSeekBar();

            if (Audio214246.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio214246.this.blinkTimer != null) {
                    Audio214246.this.blinkTimer.start();
                }
            }

            // Ensure this activity has the current playlist
            if (Audio214246.this.playlist != null && Audio214246.this.audioService != null) {
                Playlist playlist = Audio214246.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio214246.this.playlist.matches(playlist)) {
                        // Using the service's own object means index changes made by the service
                        // are visible through the adapter without copying.
                        Audio214246.this.playlist = playlist;
                        Audio214246.this.audioService.startPosition = 0;
                        Audio214246.this.audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) Audio214246.this.trackList.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(playlist);
                        }
                    }   // if: this is the current playlist
                } else {
                    // Give the service this playlist
                    Audio214246.this.audioService.setPlaylist(Audio214246.this.playlist);
                    Audio214246.this.audioService.startPosition = 0;
                    Audio214246.this.audioService.setAutoPlay(false);
                }   // if: have a playlist in the service

                if (Audio214246.this.pendingPlayFirst) {
                    Audio214246.this.playTrackAt(0);
                    Audio214246.this.pendingPlayFirst = false;
                }
            }   // if: have a valid playlist

            // Make sure playlist modes are reflected in the indicators
            Playlist.ShuffleMode shuffleMode = Audio214246.this.loadShuffleMode();
            Audio214246.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio214246.this.loadRepeatMode();
            Audio214246.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy
            // sets it to null.
            Audio214246.this.serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and asks it to load this screen's cache file, so later
     * hasItem and getItem calls read this playlist's records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            Audio214246.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio214246.this.cacheServiceBound = true;

            // Make sure the cache service is working with the correct cache file
            Audio214246.this.audioCacheService.requestLoad("Audio214246_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio214246.this.cacheServiceBound = false;
            Audio214246.this.boundCacheHelper = null;
        }
    };

    /**
     * statusText mirrors the displayed title. It is saved in the bundle and compared against the
     * no-track string by the broadcast receiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar again each time, because onStop clears it. The bar is enabled only
     * while the service holds this playlist. With a prepared track, the maximum is the duration,
     * progress and elapsed time are set, and the updater is scheduled while playing.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean partOfPlaylist = this.audioService != null && this.isPlayingThisPlaylist();

            if (partOfPlaylist) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is set only when titleView is null, which happens after onStop or
                    // playTrackAt cleared it.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and elapsed time show
                    // zero.
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        this.setElapsedText(TimeFormatter.format(seekPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setElapsedText("0:00");
                    }

                    int totalSeconds = this.audioService.getDuration();
                    if (totalSeconds != -1) {
                        this.setDurationText(TimeFormatter.format(totalSeconds));
                    } else {
                        this.setDurationText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Update the position again in a second
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh. It acts only on drags by the
                // user, not on the updater's own setProgress calls.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio214246.this.audioService != null) {
                                boolean partOfCurrentPlaylist = Audio214246.this.isPlayingThisPlaylist();

                                // A drag seeks only when the service holds this playlist, but the
                                // elapsed text follows the thumb in either case.
                                if (partOfCurrentPlaylist) {
                                    // Seek to requested position
                                    Audio214246.this.audioService.seekTo(progress);
                                }

                                Audio214246.this.setElapsedText(TimeFormatter.format(progress));
                            }   // if: have a service
                        }   // if: progress from user
                    }   // onProgressChanged

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }   // onStartTrackingTouch

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }   // onStopTrackingTouch
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }   // if: service is bound

        }   // if: have a valid seekbar
    }

    /**
     * The argument alone does not show the pause button; the service must also hold this playlist.
     * Example: true while the service plays another playlist still shows play and hides pause.
     */
    private void updatePlayPauseButtons(boolean timerRunning) {
        boolean controlsEnabled = timerRunning && this.isPlayingThisPlaylist();

        // The play button shows while this playlist isn't playing
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (controlsEnabled) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        // The pause button shows while this playlist is playing
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (controlsEnabled) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time and reposts itself every second while the service is
     * playing. The first pause or stop ends the chain until refreshSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio214246.this.audioService != null) {
                if (Audio214246.this.seekBar != null) {
                    int seekPosition = Audio214246.this.audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        Audio214246.this.seekBar.setProgress(seekPosition);
                        Audio214246.this.setElapsedText(TimeFormatter.format(seekPosition));
                    } else {
                        // A position of -1 is passed to the bar, which clamps progress to its
                        // minimum, and the text shows 0:00.
                        Audio214246.this.seekBar.setProgress(seekPosition);
                        Audio214246.this.setElapsedText("0:00");
                    }

                    if (Audio214246.this.audioService.isPlaying()) {
                        // Update the position again in a second
                        Audio214246.this.seekBar.postDelayed(Audio214246.this.progressUpdater, 1000L);
                    }
                }   // if: have a seekbar
            }   // if: service is bound
        }   // run
    };

    /**
     * Only checks that the service's playlist matches this screen's playlist. Whether audio is
     * actually playing is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        Playlist audioServicePlaylist;
        boolean partOfPlaylist;

        audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        partOfPlaylist = this.audioService != null && this.playlist != null && (this.playlist.matches(audioServicePlaylist));
        return partOfPlaylist;
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is not older than maxAgeMillis. The
     * receiver adopts it on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent addIntent = new Intent("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.LOAD", null, this, Audio214246_PlaylistManager.class);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214246_playlist.json");
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(addIntent);
    }

    /**
     * Gives the toast label for a RingtoneManager type. Callers in this class pass only the three
     * types handled here; anything else throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int ringtoneFlags) {
        String label;

        switch (ringtoneFlags) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneFlags);
        }

        return label;
    }

    /**
     * Puts a progress spinner in the refresh item. Before the options menu exists, the flag is set
     * instead and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu item, so a spinner requested earlier does not start
     * after the work has finished.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. The answer arrives in onActivityResult under RESULT_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        String prompt = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app691273"));
                        startActivityForResult(intent, RESULT_MANAGE_WRITE_SETTINGS);
                        break;

                    default:
                        Audio214246.this.pendingRequestCode = -1;
                        Audio214246.this.pendingItemIndex = -1;
                        break;
                }   // switch: button clicked
            }   // onClick
        }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog cancels the operation
                    Audio214246.this.pendingRequestCode = -1;
                    Audio214246.this.pendingItemIndex = -1;
                }    // onCancel
            }   // OnCancelListener
        );    // show write settings permission request
    }

    /**
     * The playlist is placed in the manager's static slot before the service starts, because the
     * SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent addIntent = new Intent("com.mivorio.dev540217.app691273.Audio214246.PlaylistManager.action.SAVE", null, this, Audio214246_PlaylistManager.class);
        addIntent.putExtra("com.mivorio.dev540217.app691273.PlaylistManager.extra.FILENAME", "Audio214246_playlist.json");
        Audio214246_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(addIntent);
    }

    /**
     * Legacy managed dialogs are created once per id and reused. onPrepareDialog fills them each
     * time, and removeDialog discards the progress dialog so it is built again on the next
     * request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);

                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so a recreated activity does
                                // not show it again.
                                Audio214246.this.showingTrackInfo = false;
                            }    // onClick
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio214246.this.showingTrackInfo = false;
                            }    // onCancel
                        });
                dialog = builder.create();
                break;
            }   // TRACK_INFO_DIALOG

            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only has an effect while a fetch task is running. It also
                        // drops the pending item so the fetch is not restored.
                        if (Audio214246.this.trackInfoTask != null) {
                            Audio214246.this.trackInfoTask.cancel(true);
                            Audio214246.this.trackInfoTask = null;
                            Audio214246.this.pendingTrackInfoItem = null;
                            Audio214246.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, copies the stored fields into the views. For the progress dialog,
     * starts the fetch that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section's label, separator and text are shown or hidden together, and only for
            // a non-empty value. A missing title shows the no-title string instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View labelView;
                View separatorView;
                TextView textView;

                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                separatorView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                separatorView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                separatorView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                separatorView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its text,
                            // restoring the offset saved in onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio214246.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Live streams fetch station data as HTML, asset files are read through an asset file
            // descriptor, and other items use the stream task. Every result goes through
            // showTrackInfo.
            final AudioItem trackInfoItem = this.pendingTrackInfoItem;

            if (trackInfoItem != null) {
                // Get the item's track info
                if (trackInfoItem.type.isLiveStream()) {
                    // Check if we need to fetch the html
                    if (this.isNewHtml(trackInfoItem.uri)) {
                        this.pendingTrackInfoItem = trackInfoItem;
                        HtmlFetchTask.ResultListener loadListener = new HtmlFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                Audio214246.this.showTrackInfo(trackInfoItem, info, null);
                            }   // onResult

                            @Override
                            public void onError(String url, int code) {
                                // Error codes -1 and -3 record the URL as bad, so the next request
                                // for it skips the fetch. Any error still opens the dialog with
                                // empty station data.
                                if (code == -1 || code == -3) {
                                    Audio214246.this.lastBadHtml = url;
                                }
                                Audio214246.this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty(), null);
                            }   // onError
                        };  // ResultListener
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(loadListener);
                        this.trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{trackInfoItem.uri});
                    } else {
                        this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty(), null);
                    }
                } else {
                    this.pendingTrackInfoItem = trackInfoItem;
                    TrackInfoListener loadListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio214246.this.showTrackInfo(trackInfoItem, ShoutcastInfo.empty(), info);
                        }   // onTrackInfo
                    };

                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String filename = trackInfoItem.uri;
                            String assetDirectory = this.playlist != null ? this.playlist.folder : null;
                            String assetPath;

                            // Check for a local assets file
                            if (assetDirectory != null && !"".equals(assetDirectory)) {
                                // Example: folder "tracks" and URI "a.mp3" give the asset path
                                // "tracks/a.mp3". Without a folder the URI is used as the asset
                                // path.
                                assetPath = assetDirectory + "/" + filename;
                            } else {
                                assetPath = filename;
                            }   // if: have an asset directory

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example a compressed asset.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                // The progress dialog is removed in a posted runnable rather than
                                // during onPrepareDialog.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio214246.this.removeDialog(GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }   // if: handler allows posting a result
                        }   // try-catch: accessing the asset failed
                    } else {
                        StreamInfoTask fileTask = new StreamInfoTask(loadListener);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{trackInfoItem.uri});
                    }
                }   // if: shoutcast type used
            } else {
                // No pending item, for example after a cancelled fetch, so the progress dialog is
                // removed without starting anything.
                if (Audio214246.this.handler != null) {
                    Audio214246.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio214246.this.removeDialog(Audio214246.GET_TRACK_INFO_DIALOG);
                        }
                    });
                }   // if: have a handler when failure occurs
            }   // if: have a valid item state
        }   // if: showing downloading track info
    }

    /**
     * Clears the task and pending item, then posts to the handler created with the activity, so
     * the dialog work runs on that handler's thread. The progress dialog is replaced by the info
     * dialog filled from the results.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title;

                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // The empty station data is detected by identity with ShoutcastInfo.empty(),
                    // so only real fetch results add station lines.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;

                        String shoutcastText = "";
                        // A non-zero status is shown as online, zero as offline.
                        if (info.status != 0) {
                            shoutcastText += getString(R.string.metadata_status_online) + lineSeparator;
                        } else {
                            shoutcastText += Audio214246.this.getString(R.string.metadata_status_offline) + lineSeparator;
                        }

                        shoutcastText += Audio214246.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcastText += Audio214246.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcastText += Audio214246.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcastText += Audio214246.this.getString(R.string.metadata_bitrate, info.bitrate);

                        Audio214246.this.trackInfoShoutcast = shoutcastText;
                    } else {
                        Audio214246.this.trackInfoTitle = item.title;
                        Audio214246.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here and then taken from a file's tags,
                    // when it has any, so a stream's dialog shows only the title, station info and
                    // description.
                    Audio214246.this.trackInfoArtist = "";
                    Audio214246.this.trackInfoAlbum = "";
                    Audio214246.this.trackInfoYear = "";
                    if (trackInfo != null) {
                        Audio214246.this.trackInfoArtist = trackInfo.artist;
                        Audio214246.this.trackInfoAlbum = trackInfo.album;
                        Audio214246.this.trackInfoYear = trackInfo.year;
                    }
                    Audio214246.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top. Only a restored dialog uses a saved
                    // offset.
                    Audio214246.this.trackInfoScrollY = 0;

                    // Remember that we are showing the track info
                    Audio214246.this.showingTrackInfo = true;

                    Audio214246.this.showDialog(TRACK_INFO_DIALOG);
                    Audio214246.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last URL recorded as bad.
     */
    private boolean isNewHtml(String dataUrl) {
        return !(dataUrl == null || dataUrl.equals(this.lastBadHtml));
    }

    /**
     * Ids for the legacy managed dialogs, used in onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Contents of the track-info dialog. They are set by showTrackInfo and carried across
     * recreation through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private String statusText;
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private boolean serviceBinding;

    /**
     * Written by the HTML fetch error callback and read by isNewHtml. It is saved in the bundle so
     * a known bad URL is still skipped after recreation.
     */
    volatile String lastBadHtml;
    /**
     * Set while a track-info request is in progress. onCreate treats a restored value as the
     * dialog being shown.
     */
    AudioItem pendingTrackInfoItem;

    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;

    int appThemeAttr = -1;
    /**
     * -1 means no permission-gated action is waiting. The pair is set together and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * These values are both the pending action codes and the permission request codes passed to
     * ActivityCompat.requestPermissions.
     */
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_REQUEST = 2;
    private final static int ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int RESULT_MANAGE_WRITE_SETTINGS = 50;

    /**
     * True when the playlist comes through the manager service. It controls the refresh action,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to play once both the playlist and the service are available.
     * refreshList and the service connection each check it.
     */
    private boolean pendingPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner and clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for manager-based playlists and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    private PlaylistLoader boundCacheHelper;
    private Audio214246.CacheStateTask cacheCheckTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private boolean serviceBound = false;
    /**
     * Context-menu switches for system sounds and sharing. Only share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible. Callers that stop the
            // timer set the view back to VISIBLE so it is not left hidden.
            if (Audio214246.this.currentTimeView != null) {
                if (Audio214246.this.blinkVisible) {
                    Audio214246.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio214246.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio214246.this.blinkVisible = !Audio214246.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Track-info results and dialog removals are
     * posted through it.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;

    private int displayRotation = -1;
}
