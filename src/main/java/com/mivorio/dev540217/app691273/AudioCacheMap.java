/*
 * Keeps one cache record per track address in a HashMap. Getters return defaults for an unknown
 * address without adding it, while each record setter goes through obtain and creates the record
 * if needed. Status changes go to a single listener, and only when the status actually changes.
 * The map is written two ways with the same field order, a data stream for the file and a Parcel
 * for intents, and both readers rebuild records through obtain.
 */
package com.mivorio.dev540217.app691273;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records, keyed by track address. It travels to and from the loader and saver
 * services as a Parcelable and is stored by them as a data file.
 */
public class AudioCacheMap implements PlaylistLoader, Parcelable {
    /** Shared and never given a listener. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Null until setListener is called; the shared EMPTY map never gets one.
     */
    private CacheListener listener;

    /**
     * Getters avoid this, so looking up an address never makes hasItem true for it.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address gets an empty record that is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Needs both a stored record and its downloaded flag; a record that only has a status
        // counts as not cached.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    @Override
    public String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown address gives "", not null.
        return item != null ? item.filePath : "";
    }

    @Override
    public void setItemSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    /** Sets the status with the size the item had reached when it changed. */
    @Override
    public void setStatusAt(String fromUri, int size, CacheItem.Status status) {
        // The size is stored even when the status does not change and no event fires.
        obtain(fromUri).size = size;
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        // Setting the same status again stores nothing new and sends no event.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        obtain(fromUri).filePath = filePath;
    }

    /** The app's own folder on shared storage, which needs no storage permission. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev540217.app691273/cache/audio").getPath();
    }

    @Override
    public String getTempPath(String filePath) {
        // For example, "/x/song.mp3" becomes "/x/song.mp3.part".
        return filePath + ".part";
    }

    /** The address's hash keeps two tracks with the same file name apart. */
    @Override
    public String generateFilePath(String fromUri) {
        // For example, if the address's hashCode were 255 and the guessed name "song.mp3", the
        // name would be "ff_song.mp3"; a negative hash gives eight hex digits.
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    void writeTo(DataOutputStream out) throws IOException {
        // The count comes first, then for each entry: key, status name, path, downloaded flag,
        // size, which is the order readFrom expects.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status is stored by its enum constant name, so renaming a constant breaks valueOf
            // when older files are read.
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.size);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no records and gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.obtain(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.size = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            // Stored as 1 or 0; createFromParcel treats any nonzero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.size);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                // Fields are read in the same order writeToParcel writes them.
                CacheItem item = map.obtain(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.filePath = source.readString();
                item.downloaded = source.readInt() != 0;
                item.size = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
