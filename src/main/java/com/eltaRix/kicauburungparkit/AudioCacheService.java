/*
 * Keeps an in-memory map from audio URIs to cache entries and coordinates three worker services
 * that do the actual work: FileDownloader fetches files, AudioCacheSaver writes the map to a file,
 * and AudioCacheLoader reads it back. Commands arrive through onStartCommand or direct calls from
 * a bound client, and the service answers by starting a worker with startService. Each worker
 * reports back by broadcast to one of three receivers registered in onCreate. The receivers update
 * entry status and re-announce results under this service's own action names. The cache reference,
 * the saving and loading flags with their file names, and pendingLoadName are shared between the
 * receivers and the command methods. onCreate must run before any command so the receivers and the
 * status listener are in place; onDestroy unregisters them and then starts a save to the file the
 * map was loaded from.
 */
package com.eltaRix.kicauburungparkit;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStateHolder{

    /**
     * Name of the file the current map was read from; it is set only when a load completes, and
     * onDestroy saves back to it, so while it is empty saveCache rejects the name and nothing is
     * saved.
     */
    String loadedFileName = "";
    private boolean saving;
    private boolean loading;
    /**
     * Saver replies are matched against this name, so a reply for any other file is ignored.
     */
    private String savingFileName;
    /**
     * Loader replies are matched against this name; loadCache also uses it to skip a second
     * request for a file already being loaded.
     */
    private String loadingFileName;
    /**
     * Name of a load to run once the current save is answered; the saver receiver reads it after
     * each outcome and clears it after starting the load.
     */
    String pendingLoadName = "";
    /**
     * Starts as a fresh map, is replaced wholesale by the map carried in a LOADED reply, and is
     * set to null in onDestroy, which is why every delegate below checks it for null.
     */
    CacheStateHolder cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * Turns FileDownloader broadcasts into status changes on the map and re-announces them; a
     * broadcast whose URI is null, empty or not already in the map changes nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final AudioCacheService thi = AudioCacheService.this;
            // A download has started: the entry is marked DOWNLOADING and the target path from the
            // downloader is passed on.
            if("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null &&  fromUri.length() > 0) {
                    if(thi.cache.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        thi.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        thi.broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // The downloaded flag is set before the status, so the entry is already flagged as
            // downloaded by the time its status turns DOWNLOADED.
            if("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null &&  fromUri.length() > 0) {
                    if(thi.cache.contains(fromUri))
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        thi.cache.setDownloaded(fromUri, true);
                        thi.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay travels from the request in downloadFileFromUri through the
                        // downloader and back, so the final announcement can say whether playback
                        // was wanted.
                        final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        thi.broadcastFinished(fromUri, toPath, autoPlay);
                    }
                }
            }
            else if("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if(file != null && file.length() > 0) {
                    if(thi.cache.contains(file))
                    {
                        thi.cache.setStatus(file, CacheItem.CacheStatus.CANCELLED);
                    }
                }

            }
            else if("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if(file != null && file.length() > 0) {
                    if(thi.cache.contains(file))
                    {
                        thi.cache.setStatus(file, CacheItem.CacheStatus.ERROR);
                        final String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMsg != null && errorMsg.length() > 0) {
                            thi.broadcastError(errorMsg);
                        }
                        else {
                            thi.broadcastError();
                        }
                    }
                }

            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the three outcomes from AudioCacheSaver for the file currently being saved. Every
     * outcome announces the result, clears the saving state, and then starts a load that was
     * deferred in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final AudioCacheService thi = AudioCacheService.this;
            if("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The name comparison drops replies for any other file, for example a late reply
                // for an earlier save after savingFileName has moved on.
                if(fileName != null && fileName.equals(thi.savingFileName))
                {
                    thi.broadcastSaved(fileName);
                    thi.saving = false;
                    thi.savingFileName = "";
                    // The deferred load starts only once the save has been answered, after the
                    // saving state is cleared. pendingLoadName is cleared here as well because
                    // loadCache returns early without clearing it when the name is already being
                    // loaded.
                    if(thi.pendingLoadName != null && thi.pendingLoadName.length() > 0)
                    {
                        thi.loadCache(pendingLoadName);
                        thi.pendingLoadName = "";
                    }
                }
            }
            else if("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(thi.savingFileName))
                {
                    // A cancelled save is announced with the same CANCELLED action that a
                    // cancelled load uses; only the file name tells the two apart.
                    thi.broadcastCancelled(fileName);
                    thi.saving = false;
                    savingFileName = "";
                    if(thi.pendingLoadName != null && thi.pendingLoadName.length() > 0)
                    {
                        thi.loadCache(pendingLoadName);
                        thi.pendingLoadName = "";
                    }
                }
            }
            else if("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(thi.savingFileName))
                {
                    // The saver error is announced with an empty file extra, so listeners cannot
                    // tell from it which file failed.
                    thi.broadcastError();
                    thi.saving = false;
                    savingFileName = "";
                    if(thi.pendingLoadName != null && thi.pendingLoadName.length() > 0)
                    {
                        thi.loadCache(pendingLoadName);
                        thi.pendingLoadName = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;


    /**
     * Handles the outcomes from AudioCacheLoader for the file currently being loaded. Only LOADED
     * changes the map; CANCELLED and ERROR just announce the result and clear the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final AudioCacheService thi = AudioCacheService.this;
            if("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(thi.loadingFileName))
                {
                    thi.loadedFileName = fileName;
                    // The whole map is replaced by the one carried in the reply, so entries held
                    // before the load are dropped. The listener attached to the old map does not
                    // come along with it.
                    thi.cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // A deferred load for this same file is now satisfied, so it is cleared and
                    // will not be started again after the next save.
                    if(fileName.equals(thi.pendingLoadName))
                    {
                        thi.pendingLoadName = "";
                    }
                    // The loaded map needs the same forwarding listener that onCreate installs:
                    // each status change is broadcast as STATUS_CHANGE and then passed to the
                    // client's listener, if one is set.
                    thi.cache.setListener(new CacheStatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                            thi.broadcastStatus(uri, status);
                            if(listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    // LOADED is announced before the loading flag is cleared.
                    thi.broadcastLoaded(fileName);
                    thi.loading = false;
                    thi.loadingFileName = "";
                }
            }
            else if("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(thi.loadingFileName))
                {
                    thi.broadcastCancelled(fileName);
                    thi.loading = false;
                    thi.loadingFileName = "";
                }
            }
            else if("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if(fileName != null && fileName.equals(thi.loadingFileName))
                {
                    thi.broadcastError();
                    thi.loading = false;
                    thi.loadingFileName = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Actions this service broadcasts to its clients; every broadcast helper below adds
     * CATEGORY_DEFAULT to match filters that declare it.
     */
    static final String BROADCAST_SAVED = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.SAVED";
    static final String BROADCAST_LOADED = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_DELETED = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.DELETED";
    static final String BROADCAST_DOWNLOADING = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.ALREADY_IN_CACHE";

    static final String BROADCAST_STATUS_CHANGE = "com.eltaRix.kicauburungparkit.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared with the worker services: the same keys are put on requests to them and
     * read from their replies.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.eltaRix.kicauburungparkit.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.eltaRix.kicauburungparkit.extra.FILE";
    private static final String EXTRA_FILENAME = "com.eltaRix.kicauburungparkit.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.eltaRix.kicauburungparkit.extra.AUDIO_CACHE";
    private static final String EXTRA_AUTOPLAY = "com.eltaRix.kicauburungparkit.extra.AUTOPLAY";
    private static final String EXTRA_FROM_URI = "com.eltaRix.kicauburungparkit.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.eltaRix.kicauburungparkit.extra.OVERWRITE";
    private static final String EXTRA_TO_PATH = "com.eltaRix.kicauburungparkit.extra.TO_PATH";
    private static final String EXTRA_STATUS = "com.eltaRix.kicauburungparkit.extra.STATUS";
    private static final String EXTRA_ACCEPT_HEADER = "com.eltaRix.kicauburungparkit.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.eltaRix.kicauburungparkit.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM are accepted but do nothing.
     */
    private static final String ACTION_START = "com.eltaRix.kicauburungparkit.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.eltaRix.kicauburungparkit.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.eltaRix.kicauburungparkit.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.eltaRix.kicauburungparkit.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.eltaRix.kicauburungparkit.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.eltaRix.kicauburungparkit.AudioCache.action.DELETE";

    /**
     * Used by the save and load commands when the intent carries no file name or an empty one.
     */
    private static final String DEFAULT_AUDIOCACHE_FILENAME = "com.eltaRix.kicauburungparkit_cache.dat";

    /**
     * Client listener, called after the status broadcast for each change; kept apart from the
     * map's own listener.
     */
    private CacheStatusListener listener;

    /**
     * The getters below forward to the map and return a neutral value when it is null, as it is
     * after onDestroy: an empty item, an empty string, false or NONE.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    /**
     * Only the client listener is stored here; the map keeps its own forwarding listener, so
     * status broadcasts go on whether or not a client listener is set.
     */
    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    /**
     * The setters below forward to the map and do nothing at all when it is null.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setProgressAndStatus(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if(cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean flag) {
        if(cache != null) {
            cache.setDownloaded(uri, flag);
        }
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return cache != null ? cache.isDownloaded(uri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String makeFilePath(String uri) {
        return cache != null ? cache.makeFilePath(uri) : "";
    }

    /**
     * Uses the cached copy if it exists and overwriting is not requested, otherwise queues a download.
     */
    public final boolean downloadFileFromUri(String uri, boolean overwrite, boolean autoplay) {
        // Returns true when the cached copy is used or a download is queued. It returns false for
        // a null or empty URI, a null map, or no network; in those cases the entry's status is
        // left unchanged.
        if(cache != null && uri != null && uri.length() > 0) {
            // The downloaded flag alone is not trusted: if the recorded file no longer exists, the
            // code falls through and downloads it again. For example, a flagged entry whose file
            // was removed ends up QUEUED rather than READY.
            if(!overwrite && cache.isDownloaded(uri)) {
                final String path = cache.getFilePath(uri);
                if(new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, path, autoplay);
                    return true;
                }
            }
            // Network availability is checked before any state is changed, so a false return
            // leaves the entry exactly as it was.
            if(NetworkUtils.isAvailable()) {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created on demand; mkdirs returns false when the
                // directory already exists, and that result is not needed here.
                new File(cache.getCachePath()).mkdirs();
                // The target path is stored on the entry before the downloader starts, so the
                // TO_PATH sent here and a later getFilePath agree.
                final String path = cache.makeFilePath(uri);
                cache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_OVERWRITE, overwrite);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only for a null map, a null or empty URI, no network, or an entry not flagged
     * as downloaded. Otherwise it returns true, including when the stored path is empty and
     * nothing changes.
     */
    public boolean deleteCacheFile(String uri) {
        boolean ret = true;
        if(cache != null && uri != null && uri.length() > 0) {
            if(NetworkUtils.isAvailable()) {
                if(cache.isDownloaded(uri)) {
                    final String path = cache.getFilePath(uri);
                    if(path != null && path.length() > 0) {
                        final AudioCacheService thi = this;
                        if(new File(path).exists()) {
                            // Deletion runs on FileDeleteTask and reports through the callback, so
                            // a true return only means the delete was started, not that it
                            // succeeded.
                            FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean status) {
                                    if(status) {
                                        // After a successful delete the entry stays in the map,
                                        // unflagged and READY, so a later download can reuse it.
                                        cache.setDownloaded(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        thi.broadcastDeleted(uri, path);
                                    }
                                    else {
                                        // The failure message is built from a string resource
                                        // formatted with the path, and it is sent together with
                                        // the URI.
                                        String msg = thi.getString(R.string.unable_to_delete_file, path);
                                        thi.broadcastError(uri, msg);
                                    }
                                }
                            });
                            t.execute(path);
                        }
                        else {
                            // The file is already gone, so the flag and status are reset directly;
                            // no DELETED broadcast is sent on this path.
                            cache.setDownloaded(uri, false);
                            cache.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
                else {
                    ret = false;
                }
            }
            else {
                ret = false;
            }
        }
        else {
            ret = false;
        }
        return ret;
    }

    /**
     * Each broadcast helper builds an implicit intent from an action, CATEGORY_DEFAULT and its
     * extras, and sends it with sendBroadcast.
     */
    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    /**
     * Sent instead of the downloading and downloaded pair when an existing file satisfies a
     * request, carrying the same path and autoplay extras that DOWNLOADED carries.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    final void broadcastFinished(String fromUri, String toPath, boolean autoplay)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    /**
     * The URI goes in the FILE extra and the text in ERROR_MESSAGE, so listeners receive both.
     */
    final void broadcastError(String fromUri, String msg)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    final void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * Sent when no file name or message is available; the FILE extra is present but empty.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string rather than as the enum itself.
     */
    final void broadcastStatus(String fromUri, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance, so bound clients call the
     * public methods directly instead of going through intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so it takes broadcasts
     * only from this app; earlier versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The map is replaced when it is null or the shared EMPTY instance, so the listener below is
     * attached to a map that belongs to this service.
     */
    @Override
    public void onCreate() {
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        final AudioCacheService thi = this;
        cache.setListener(new CacheStateHolder.CacheStatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                thi.broadcastStatus(uri, status);
                if(thi.listener != null) {
                    thi.listener.onStatusChanged(uri, status);
                }
            }
        });
        // Each receiver is created and registered only if its field is null, so a second onCreate
        // on the same instance does not register it twice.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eltaRix.kicauburungparkit.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eltaRix.kicauburungparkit.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registering the saver receiver starts it with no save in progress; the loader
                // state is reset the same way below.
                saving = false;
                savingFileName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eltaRix.kicauburungparkit.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Receivers are unregistered before the save starts, so the saver's reply to that save is not
     * handled by this service. The save must start before cache is set to null, because saveCache
     * does nothing when the map is null. After this method every delegate returns its neutral
     * value.
     */
    @Override
    public void onDestroy() {
        //unregister the receivers
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        //save the cache to the file it was loaded from
        saveCache(loadedFileName);
        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Starts loading the cache from the given file, unless that file is already being loaded.
     */
    final void loadCache(String filename) {
        // Only a repeated request for the name already loading is skipped. For example, two
        // LOAD_CACHE commands for the default file before the reply start one load. A different
        // name starts another load and replaces loadingFileName, so only replies for the newest
        // name are accepted.
        if(filename != null && filename.length() > 0 && cache != null) {
            if(!filename.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                loading = true;
                loadingFileName = filename;
                startService(intent);
                // Starting the deferred file directly means the saver receiver will not start it a
                // second time.
                if(filename.equals(pendingLoadName))
                    pendingLoadName = "";
            }
        }
    }

    /**
     * Starts saving the cache to the given file, unless that file is already being saved.
     */
    final void saveCache(final String fileName) {
        // Same guard as loadCache but keyed on savingFileName. The map is cast to AudioCacheMap
        // because the field is typed as the interface and the intent extra needs the concrete
        // type.
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                saving = true;
                savingFileName = fileName;
                startService(intent);
            }
        }
    }

    // announces that the cache was saved to the given file
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    // announces that the cache was loaded from the given file
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    // announces that saving or loading the given file was cancelled
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not restart
     * the service after killing it unless more start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            //we don't really need to do anything
        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the default, so a SAVE_CACHE command
            // always names a file.
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_AUDIOCACHE_FILENAME;
            }
            saveCache(filename);

        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                filename = AudioCacheService.DEFAULT_AUDIOCACHE_FILENAME;
            }
            loadCache(filename);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
            //nothing to do
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            // Missing overwrite and autoplay extras default to false; the boolean result of the
            // download is not reported back to the sender.
            downloadFileFromUri(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        else if(action.equals(ACTION_DELETE))
        {
            // The result of deleteCacheFile is ignored here; the outcome reaches clients only
            // through the DELETED or ERROR broadcasts.
            deleteCacheFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }
}
