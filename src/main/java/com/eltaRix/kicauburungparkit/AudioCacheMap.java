/*
 * Holds the cache state of each URL (downloaded flag, status, file path, progress) in a
 * LinkedHashMap, so iteration follows the order in which URLs were first added. Setters create an
 * entry on demand through obtain, while getters fall back to the shared CacheItem.empty() and
 * never add entries. Only status changes reach the single optional listener. The same fields
 * travel in two matching encodings: a Parcel for intents between the services, and a data stream
 * for the cache file. Both write a count, then for each item the URL, cached flag, status name,
 * path and progress, and readers must consume them in that order.
 */
package com.eltaRix.kicauburungparkit;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of audio URLs, kept in insertion order. It is parcelled between the cache
 * service and its loader and saver, and written to and read from the cache file.
 */
public class AudioCacheMap implements CacheStateHolder, Parcelable {

    /**
     * This instance is mutable, so a setter called on it would change it for every user of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheStatusListener listener;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the listener is not
     * parcelled, so a rebuilt map has none until setListener is called.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String uri = in.readString();
                final CacheItem item = new CacheItem();
                item.cached = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
                // constant.
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.filePath = in.readString();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Returns the URL's entry, first adding a default CacheItem if there is none, so after any
     * setter contains(uri) is true.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheStatus status) {
        if (this.listener != null) {
            this.listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown URL yields the shared empty item, so getters give false, NONE, an empty path
        // and 0 instead of null; callers must not modify the returned item.
        final CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.eltaRix.kicauburungparkit/cache";
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress alone does not reach the listener; only the two status setters notify it.
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        final CacheItem item = obtain(uri);
        item.progress = progress;
        item.status = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        obtain(uri).status = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean flag) {
        obtain(uri).cached = flag;
    }

    @Override
    public boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).cached;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getFileName(String uri) {
        // For an unknown URL the path is empty, so the name is empty too.
        return new File(getFilePath(uri)).getName();
    }

    /**
     * A file in the cache folder named after the hash of the URL, keeping the extension of the
     * URL's last path segment.
     */
    @Override
    public String makeFilePath(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        if (segment != null) {
            final int dot = segment.lastIndexOf('.');
            if (dot >= 0 && dot < segment.length() - 1) {
                extension = segment.substring(dot);
            }
        }
        // String.hashCode is deterministic, so one URL always maps to the same file name; a
        // negative hash prints as eight hex digits of its two's-complement value.
        return getCachePath() + "/" + Integer.toHexString(uri.hashCode()) + extension;
    }

    /**
     * Writes the items in the format read by {@link #read(DataInputStream)}.
     */
    void write(DataOutputStream out) throws IOException {
        // writeUTF needs a non-null string of at most 65535 encoded bytes per key, status and
        // path.
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads items written by {@link #write(DataOutputStream)}.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final String uri = in.readUTF();
            final CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            final String status = in.readUTF();
            // Converting the bad name into an IOException lets AudioCacheLoader report a load
            // error instead of crashing.
            try {
                item.status = CacheItem.CacheStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status " + status, e);
            }
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written with writeString rather than writeUTF, so the parcel format cannot
        // be read by read().
        dest.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
        }
    }
}
