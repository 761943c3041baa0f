/*
 * Maps each song URI to its CacheItem and creates an entry the first time any setter touches a
 * URI. It tells one optional listener when an entry's status really changes. Getters never create
 * entries: an unknown URI reads as a new empty item, so it reports not downloaded, NONE and an
 * empty path. One binary layout, written by write and decoded by read, serves both the Parcel form
 * and the file on disk.
 */
package com.taldenix.jordansandhusongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldenix.jordansandhusongs.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The in-memory audio cache, song URI to CacheItem. It travels between the cache services as a
 * Parcelable and is stored by AudioCacheSaver in the same form that write gives.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not part of the written form, so a copy rebuilt from a Parcel or a file starts with no
     * listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Shared by all the setters: returns the existing entry, or inserts a new one named after the
     * URI's last path segment.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri, getOriginalName(uri));
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getCacheItem(String path) {
        CacheItem item = items.get(path);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.taldenix.jordansandhusongs/audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String path, int progress) {
        item(path).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String path, int progress, Status status) {
        setProgress(path, progress);
        setStatus(path, status);
    }

    @Override
    public void setStatus(String path, Status status) {
        CacheItem item = item(path);
        // Only a real change notifies the listener, so setting DOWNLOADING twice calls it once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(path, status);
        }
    }

    @Override
    public void setItemPath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    /**
     * True once any setter has touched the URI, even if only its progress was set.
     */
    @Override
    public boolean containsItem(String path) {
        return items.containsKey(path);
    }

    @Override
    public boolean isDownloaded(String path) {
        return getCacheItem(path).downloaded;
    }

    @Override
    public Status getStatus(String path) {
        return getCacheItem(path).status;
    }

    @Override
    public String getFilePath(String path) {
        return getCacheItem(path).filePath;
    }

    @Override
    public String getOriginalName(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * A file in the cache directory for the URI; the hash keeps songs of the same name apart.
     */
    @Override
    public String generateFileName(String path) {
        // Example: a URI whose hashCode is -1 and whose last segment is song.mp3 gives
        // ffffffff_song.mp3 inside the cache directory.
        return new File(getCacheDirectory(),
                Integer.toHexString(path.hashCode()) + "_" + getOriginalName(path)).getPath();
    }

    /**
     * Layout: the item count as an int, then for each item the URI, name and file path as modified
     * UTF-8, the downloaded flag, the status name and the progress int. writeUTF throws for any
     * string longer than 65535 encoded bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.originalName);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads exactly what write produced. A count of zero or less gives an empty map, and a stream
     * that ends early throws EOFException.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
                item.filePath = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.uri, item);
            }
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a name that matches no Status, so it is
            // turned into an IOException and callers handle every bad file the same way.
            throw new IOException("Unknown cache status", e);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map goes in as one byte array, so createFromParcel must read it back with
        // createByteArray.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
