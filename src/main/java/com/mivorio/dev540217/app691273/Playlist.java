package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A page's list of tracks, in file order and in play order (the two differ while shuffled), with
 * the current track, the play modes and the list's id ("Audio2142NN/playlist_…"), whose first part
 * is the page's asset folder.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Who starts the expansion; the pages leave it to the playlist manager. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the list moves on; the pages move it only at the user's request. */
    public enum AdvanceReason { MANUAL }

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state when the page last saw this list playing. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> tracks;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> tracks, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
        this.tracks = tracks;
        this.items = items;
    }

    /** The key set of the list last compared in {@link #matches}, kept for the next comparison. */
    private static Playlist comparedList;
    private static Set<String> comparedUris;

    /** Drops the key set kept from an earlier comparison, since the lists may have changed since. */
    public static synchronized void reset() {
        comparedList = null;
        comparedUris = null;
    }

    /**
     * Whether a page's track list goes through the playlist manager: any entry that is not an
     * asset (a missing type counts as an asset) is fetched or expanded there.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
            if (AudioItem.TrackType.of(i < types.length ? types[i] : null) != AudioItem.TrackType.ASSET)
                return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Puts the tracks in a new random order or back in file order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        items.clear();
        items.addAll(tracks);
        if (shuffleMode == ShuffleMode.SHUFFLE)
            Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Moves on one track; past the last, only ALL_TRACKS wraps to the first. */
    public void advance(AdvanceReason reason) {
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = 0;
    }

    /** Moves back one track; before the first, only ALL_TRACKS wraps to the last. */
    public void previous() {
        if (currentIndex > 0)
            currentIndex--;
        else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else if (currentIndex == -1 && !items.isEmpty())
            currentIndex = 0;
    }

    /** Whether the other is this same playlist: the same id and the same tracks, in any order. */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist))
            return false;
        Playlist that = (Playlist) other;
        if (that == this)
            return true;
        if (id == null || !id.equals(that.id) || tracks.size() != that.tracks.size())
            return false;
        Set<String> uris;
        synchronized (Playlist.class) {
            if (comparedList != this) {
                comparedUris = new HashSet<>();
                for (AudioItem item : tracks)
                    comparedUris.add(item.uri);
                comparedList = this;
            }
            uris = comparedUris;
        }
        for (AudioItem item : that.tracks)
            if (!uris.contains(item.uri))
                return false;
        return true;
    }

    /** Whether the other plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /**
     * Builds a playlist from a page's four resource arrays. Pages build their plain lists with it
     * directly; the playlist manager runs it to expand PLAYLIST entries, which are read from the
     * web, and can cancel it from another thread.
     */
    public static class PlaylistExpander {
        public String path;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String ownerClassName;
        public int currentIndex = -1;
        public ExpandMode expandMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String path, String title) {
            this.path = path;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds one track per entry, and the tracks of each PLAYLIST entry's M3U file. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.of(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.PLAYLIST)
                        addM3u(files[i], description);
                    else
                        tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i], description, type));
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        private void addM3u(String address, String description) throws IOException {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line, description, AudioItem.TrackType.REMOTE));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when an M3U file could not be read. */
        public Playlist build() {
            if (failed)
                return null;
            Playlist playlist = new Playlist(path, title, new ArrayList<>(tracks), new ArrayList<>(tracks));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist file, app-private JSON: id, title, modes, the tracks in file
     * order, the play order, the current index and the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private boolean moveTo(LoaderState next) {
            synchronized (this) {
                if (state == LoaderState.CANCELLED)
                    return false;
                state = next;
                return true;
            }
        }

        /** Reads the file; a file that is no playlist leaves the loader failed. */
        public void load(Context context, String file) throws IOException {
            if (!moveTo(LoaderState.RUNNING))
                return;
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray jsonTracks = json.getJSONArray("tracks");
                for (int i = 0; i < jsonTracks.length(); i++) {
                    JSONObject t = jsonTracks.getJSONObject(i);
                    tracks.add(new AudioItem(t.getString("uri"), t.getString("title"), t.getString("description"),
                            AudioItem.TrackType.valueOf(t.getString("type"))));
                }
                List<AudioItem> items = new ArrayList<>();
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++)
                    items.add(tracks.get(order.getInt(i)));
                Playlist pl = new Playlist(json.optString("id", null), json.optString("title", null), tracks, items);
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                pl.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("saved");
                playlist = pl;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            if (!moveTo(LoaderState.RUNNING))
                return;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                JSONArray order = new JSONArray();
                for (AudioItem item : playlist.items)
                    order.put(playlist.tracks.indexOf(item));
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks).put("order", order)
                        .put("saved", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
