/*
 * Runs an Android service that keeps a map from audio URIs to locally downloaded files and drives
 * three helper services: a file downloader, a cache saver and a cache loader. Clients send start
 * intents or call methods through the local binder to ask for downloads, deletions, saves and
 * loads. The service passes each job to a helper by starting it with extras, and three receivers
 * registered in onCreate learn the outcome from the helpers' broadcasts. Each receiver updates the
 * shared cache or the saving and loading bookkeeping, then re-broadcasts the result under this
 * service's own action names. onDestroy unregisters the receivers and saves the cache under the
 * name it was last loaded from.
 */
package com.taldenix.jordansandhusongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.taldenix.jordansandhusongs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

  /**
   * Actions accepted by onStartCommand; ACTION_SET_ITEM is matched but leads to no work.
   */
  private static final String ACTION_START = "com.taldenix.jordansandhusongs.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE = "com.taldenix.jordansandhusongs.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE = "com.taldenix.jordansandhusongs.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM = "com.taldenix.jordansandhusongs.AudioCache.action.SET_ITEM";
  private static final String ACTION_DOWNLOAD = "com.taldenix.jordansandhusongs.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE = "com.taldenix.jordansandhusongs.AudioCache.action.DELETE";

  /**
   * Broadcasts this service sends to its clients, each with CATEGORY_DEFAULT.
   */
  private static final String ACTION_ALREADY_IN_CACHE = "com.taldenix.jordansandhusongs.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String ACTION_ERROR = "com.taldenix.jordansandhusongs.AudioCache.broadcast.ERROR";
  private static final String ACTION_STATUS_CHANGE = "com.taldenix.jordansandhusongs.AudioCache.broadcast.STATUS_CHANGE";
  private static final String ACTION_DELETED = "com.taldenix.jordansandhusongs.AudioCache.broadcast.DELETED";
  private static final String ACTION_CANCELLED = "com.taldenix.jordansandhusongs.AudioCache.broadcast.CANCELLED";
  private static final String ACTION_CACHE_DOWNLOADING = "com.taldenix.jordansandhusongs.AudioCache.broadcast.DOWNLOADING";
  private static final String ACTION_CACHE_DOWNLOADED = "com.taldenix.jordansandhusongs.AudioCache.broadcast.DOWNLOADED";
  private static final String ACTION_CACHE_LOADED = "com.taldenix.jordansandhusongs.AudioCache.broadcast.LOADED";
  private static final String ACTION_CACHE_SAVED = "com.taldenix.jordansandhusongs.AudioCache.broadcast.SAVED";

  /**
   * Broadcasts sent by the downloader, saver and loader services; these strings must equal the
   * ones those services send, or the matching receiver never fires.
   */
  private static final String ACTION_DOWNLOADED = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.DOWNLOADED";
  private static final String ACTION_DOWNLOADING = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.DOWNLOADING";
  private static final String ACTION_DOWNLOAD_CANCELLED = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.CANCELLED";
  private static final String ACTION_DOWNLOAD_ERROR = "com.taldenix.jordansandhusongs.FileDownloader.broadcast.ERROR";

  private static final String ACTION_SAVED = "com.taldenix.jordansandhusongs.AudioCacheSaver.broadcast.SAVED";
  private static final String ACTION_CANCELLED_SAVE = "com.taldenix.jordansandhusongs.AudioCacheSaver.broadcast.CANCELLED";
  private static final String ACTION_ERROR_SAVE = "com.taldenix.jordansandhusongs.AudioCacheSaver.broadcast.ERROR";

  private static final String ACTION_LOADED = "com.taldenix.jordansandhusongs.AudioCacheLoader.broadcast.LOADED";
  private static final String ACTION_CANCELLED_LOAD = "com.taldenix.jordansandhusongs.AudioCacheLoader.broadcast.CANCELLED";
  private static final String ACTION_ERROR_LOAD = "com.taldenix.jordansandhusongs.AudioCacheLoader.broadcast.ERROR";

  /**
   * Extra keys shared with the helper services and with listeners of this service's broadcasts.
   */
  private static final String EXTRA_FROM_URI = "com.taldenix.jordansandhusongs.extra.FROM_URI";
  private static final String EXTRA_TO_PATH = "com.taldenix.jordansandhusongs.extra.TO_PATH";
  private static final String EXTRA_AUTOPLAY = "com.taldenix.jordansandhusongs.extra.AUTOPLAY";
  private static final String EXTRA_ACCEPT_HEADER = "com.taldenix.jordansandhusongs.extra.ACCEPT_HEADER";
  private static final String EXTRA_OVERWRITE = "com.taldenix.jordansandhusongs.extra.OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.taldenix.jordansandhusongs.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_FILE = "com.taldenix.jordansandhusongs.extra.FILE";
  private static final String EXTRA_STATUS = "com.taldenix.jordansandhusongs.extra.STATUS";
  private static final String EXTRA_AUDIO_CACHE = "com.taldenix.jordansandhusongs.extra.AUDIO_CACHE";
  private static final String EXTRA_FILENAME = "com.taldenix.jordansandhusongs.extra.FILENAME";
  private static final String EXTRA_ERROR_MESSAGE = "com.taldenix.jordansandhusongs.extra.ERROR_MESSAGE";

  /**
   * Default file name, used when a save or load intent has a missing or empty filename extra.
   */
  private static final String CACHE_FILE = "com.taldenix.jordansandhusongs_cache.dat";
  /**
   * Sent to the downloader as the accept header, while text/html is sent as the one unacceptable
   * type.
   */
  private static final String ACCEPTABLE_MIME_TYPES = "audio/*";
  private static final String HTML_MIME_TYPE = "text/html";

  /**
   * The single client callback; each cache status change reaches it after the status broadcast has
   * been sent.
   */
  private CacheListener listener;
  private final Handler handler = new Handler();
  /**
   * Backing store that every CacheStore method delegates to; a finished load replaces it and
   * onDestroy sets it to null, so every public method checks it first.
   */
  CacheStore cache;

  public AudioCacheService() {
    cachePathPrefix = "";
    pendingLoadFileName = "";
    cache = new AudioCacheMap();
  }

  /**
   * Name of the cache file last loaded with success; onDestroy saves back under it, and while it
   * is still empty that save does nothing.
   */
  String cachePathPrefix;
  /**
   * A load that was held back because the same file was being saved; empty when no load waits.
   */
  String pendingLoadFileName;

  /**
   * Bookkeeping for the one save and one load in flight. The names are compared with the filename
   * extra of incoming broadcasts, so results from any other request are ignored, and a repeat
   * request for the same name is dropped while it runs.
   */
  private boolean isSaving;
  private String savingFileName;
  private boolean isLoading;
  private String loadingFileName;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Gives clients a binder around this instance, so they can call the CacheStore methods and
   * setListener directly.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate() {

    // The cache may be a shared empty sentinel rather than a real map; swapping it for a new map
    // keeps the sentinel from being given a listener or written to.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    
    // Status changes go out as a broadcast for any receiver and are also passed to the bound
    // client's listener, if one is set.
    cache.setListener(new CacheListener() {
      @Override
      public void onStatusChanged(String path, Status status) {
        sendStatusChangeBroadcast(path, status);
        if (listener != null) listener.onStatusChanged(path, status);
      }
    });

    // Each receiver is registered only while its field is null, so a second onCreate on the same
    // instance never registers it twice.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
      filter.addAction(ACTION_DOWNLOADING);
      filter.addAction(ACTION_DOWNLOAD_CANCELLED);
      filter.addAction(ACTION_DOWNLOAD_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter(ACTION_SAVED);
      filter.addAction(ACTION_CANCELLED_SAVE);
      filter.addAction(ACTION_ERROR_SAVE);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, filter);
        isSaving = false;
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter(ACTION_LOADED);
      filter.addAction(ACTION_CANCELLED_LOAD);
      filter.addAction(ACTION_ERROR_LOAD);
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, filter);
        isLoading = false;
        loadingFileName = "";
      }
    }
  }

  /**
   * From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is exported;
   * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, and older versions take the plain
   * call.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Unregistering first stops any late helper broadcast from reaching the receivers while the
    // cache is being torn down.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      isSaving = false;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      isLoading = false;
      loadingFileName = "";
    }

    // This has to come before the cache is set to null, because saveCache does nothing without a
    // cache. If no load ever succeeded, cachePathPrefix is still empty and nothing is saved.
    saveCache(cachePathPrefix);

    if (cache != null) {
      // The listener is detached because its callback refers to this service.
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // ACTION_START only brings the service up; save and load fall back to CACHE_FILE, so an intent
    // with an empty filename extra saves to or loads from that default file.
    final String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // nothing to do
    } else {
      if (action.equals(ACTION_SAVE_CACHE)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) filename = CACHE_FILE;
        saveCache(filename);

      } else if (action.equals(ACTION_LOAD_CACHE)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename == null || filename.length() == 0) filename = CACHE_FILE;
        loadCache(filename);

      } else if (action.equals(ACTION_SET_ITEM)) {
        // not handled

      } else if (action.equals(ACTION_DOWNLOAD)) {
        String path = intent.getStringExtra(EXTRA_FROM_URI);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        download(path, overwrite, autoPlay);

      } else if (action.equals(ACTION_DELETE)) {
        String path = intent.getStringExtra(EXTRA_FROM_URI);
        deleteAudio(path);

      }
    }
    // START_NOT_STICKY: if the system kills the process, the service is recreated only when new
    // start intents arrive.
    return Service.START_NOT_STICKY;
  }

  @Override
  public final CacheItem getCacheItem(String path) {
    // The getters below share one pattern: they delegate to the cache and return a neutral default
    // (empty item, empty string, false, NONE) once onDestroy has cleared it.
    return cache != null ? cache.getCacheItem(path) : CacheItem.empty();
  }

  @Override
  public final String getCacheDirectory() {
    return cache != null ? cache.getCacheDirectory() : "";
  }

  @Override
  public final void setListener(CacheListener listener) {
    this.listener = listener;
  }

  /**
   * The setters below do nothing once the cache is null, so callbacks that arrive after
   * destruction are dropped without error.
   */
  @Override
  public final void setProgress(String path, int progress) {
    if (cache != null)
      cache.setProgress(path, progress);
  }

  @Override
  public final void setProgressAndStatus(String path, int progress, Status status) {
    if (cache != null)
      cache.setProgressAndStatus(path, progress, status);
  }

  @Override
  public final void setStatus(String path, Status status) {
    if (cache != null)
      cache.setStatus(path, status);
  }

  @Override
  public final void setItemPath(String uri, String filePath) {
    if (cache != null)
      cache.setItemPath(uri, filePath);
  }

  @Override
  public final void setDownloaded(String uri, boolean downloaded) {
    if (cache != null)
      cache.setDownloaded(uri, downloaded);
  }

  @Override
  public final boolean containsItem(String path) {
    return cache != null ? cache.containsItem(path) : false;
  }

  @Override
  public final boolean isDownloaded(String path) {
    return cache != null ? cache.isDownloaded(path) : false;
  }

  @Override
  public final Status getStatus(String path) {
    return cache != null ? cache.getStatus(path) : Status.NONE;
  }

  @Override
  public final String getFilePath(String path) {
    return cache != null ? cache.getFilePath(path) : "";
  }

  @Override
  public final String getOriginalName(String path) {
    return cache != null ? cache.getOriginalName(path) : "";
  }

  @Override
  public final String generateFileName(String path) {
    return cache != null ? cache.generateFileName(path) : "";
  }

  /**
   * Returns true when the file is already cached and present, or when a download was queued. It
   * returns false when the cache is null, the path is null or empty, or storage is not writable.
   */
  public final boolean download(final String path, final boolean overwrite, final boolean autoPlay) {
    boolean queued = false;

    // check if already downloaded
    if (cache != null && path != null && path.length() > 0) {

      // With overwrite set, this check is skipped and the file is always fetched again.
      if (!overwrite && cache.isDownloaded(path)) {

        final String filePath = cache.getFilePath(path);
        final File f = new File(filePath);

        // An item marked downloaded whose file is gone falls through and is queued again, so the
        // cache record heals itself. For example, if the user cleared storage, the item goes to
        // QUEUED instead of READY.
        if (f.exists()) {

          // READY is set before the broadcast, so the status broadcast reaches listeners before
          // ALREADY_IN_CACHE does.
          cache.setStatus(path, Status.READY);

          Intent downloaded = new Intent();
          downloaded.setAction(ACTION_ALREADY_IN_CACHE);
          downloaded.addCategory(Intent.CATEGORY_DEFAULT);
          downloaded.putExtra(EXTRA_FROM_URI, path);
          downloaded.putExtra(EXTRA_TO_PATH, filePath);
          downloaded.putExtra(EXTRA_AUTOPLAY, autoPlay);
          sendBroadcast(downloaded); // already downloaded

          return true;
        }
      }

      // try to queue
      if (StorageUtils.isWritable()) {

        // The order matters: the status is set, then the directory is created, then a file name is
        // generated and stored, so that getFilePath below returns the new target path that the
        // downloader writes to.
        cache.setStatus(path, Status.QUEUED);

        File fd = new File(cache.getCacheDirectory());
        fd.mkdirs();
        String fp = cache.generateFileName(path);
        cache.setItemPath(path, fp);

        // start the downloader service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, path);
        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(path));
        intent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPTABLE_MIME_TYPES);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add(HTML_MIME_TYPE);
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        // From here on the downloader's broadcasts, handled by FileDownloaderReceiver, move the
        // item through DOWNLOADING to DOWNLOADED, CANCELLED or ERROR.
        startService(intent);
        queued = true;
      }
    }
    return queued;
  }

  /**
   * Returns true as soon as the item is marked downloaded and storage is writable, even when no
   * file path is stored or the deletion later fails on the background task. The real outcome
   * arrives as a DELETED or ERROR broadcast.
   */
  public final boolean deleteAudio(final String path) {
    boolean deleted = false;

    if (cache != null && path != null && path.length() > 0 && StorageUtils.isWritable()
        && cache.isDownloaded(path)) {

      deleted = true;

      final String filePath = cache.getFilePath(path);
      if (filePath != null && filePath.length() > 0) {

        File f = new File(filePath);

        if (f.exists()) {

          // The file is removed off the main thread; the callback then marks the item as not
          // downloaded and READY, or reports an error that names the file path.
          new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public void onResult(boolean deleted) {
              if (deleted) {
                // The service's own setters, as the cache is null once the service is destroyed.
                setDownloaded(path, false);
                setStatus(path, Status.READY);

                sendDeletedBroadcast(path, filePath);
              } else {
                sendErrorBroadcast(path, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);

        } else {
          // A record whose file is already gone is reset at once, with no broadcast other than the
          // status change.
          cache.setDownloaded(path, false);
          cache.setStatus(path, Status.READY);
        }
      }
    }
    return deleted;
  }

  /**
   * Starts the saver service with a parcel copy of the cache, unless a save under the same name is
   * already running. Example: a call with "a.dat" while savingFileName is "a.dat" returns without
   * doing anything. The cast means the cache must be an AudioCacheMap, or the call throws.
   */
  final void saveCache(String prefix) {
    if (prefix != null && prefix.length() > 0 && cache != null
        && !prefix.equals(savingFileName)) {

      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
      intent.putExtra(EXTRA_FILENAME, prefix);

      isSaving = true;
      savingFileName = prefix;

      startService(intent);
    }
  }

  /**
   * Starts the loader service for the given name, unless a load of that name is running or that
   * file is being saved.
   */
  final void loadCache(String prefix) {
    // A load of the file that is being saved waits; the saver receiver starts it once the save
    // has ended.
    if (isSaving && prefix != null && prefix.equals(savingFileName)) {
      pendingLoadFileName = prefix;
      return;
    }
    // A request that matches loadingFileName is dropped, so two loads of the same file never run
    // together.
    if (prefix != null && prefix.length() > 0 && cache != null
        && !prefix.equals(loadingFileName)) {

      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(EXTRA_FILENAME, prefix);

      isLoading = true;
      loadingFileName = prefix;

      startService(intent);

      // Clears a queued load for this name, because it has just been started.
      if (prefix.equals(pendingLoadFileName))
        pendingLoadFileName = "";
    }
  }

  /**
   * The status goes out as its enum name, so receivers compare strings rather than parcel the
   * enum.
   */
  final void sendStatusChangeBroadcast(String uri, Status status) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_STATUS_CHANGE);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILE, uri);
    sendBroadcast(broadcast);
  }

  final void sendDeletedBroadcast(String fromUri, String toPath) {
    Intent deleted = new Intent();
    deleted.setAction(ACTION_DELETED);
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra(EXTRA_FROM_URI, fromUri);
    deleted.putExtra(EXTRA_TO_PATH, toPath);
    sendBroadcast(deleted);
  }

  /**
   * The second argument goes into the error-message extra; callers pass either a formatted message
   * or the message text from the downloader.
   */
  final void sendErrorBroadcast(String fromUri, String filePath) {
    Intent error = new Intent();
    error.setAction(ACTION_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_ERROR_MESSAGE, filePath);
    error.putExtra(EXTRA_FILE, fromUri);
    sendBroadcast(error);
  }

  /**
   * Carries an empty file extra and no message; used for failed saves and loads, and for download
   * errors that have no text.
   */
  final void sendErrorBroadcast() {
    Intent error = new Intent();
    error.setAction(ACTION_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(EXTRA_FILE, "");
    sendBroadcast(error);
  }

  /**
   * Used for cancelled saves and loads; the filename tells listeners which one was cancelled.
   */
  final void sendCancelledBroadcast(String prefix) {
    Intent cancelled = new Intent();
    cancelled.setAction(ACTION_CANCELLED);
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra(EXTRA_FILENAME, prefix);
    sendBroadcast(cancelled);
  }

  /**
   * Handles the saver's result broadcasts. Every outcome (saved, cancelled or error) clears the
   * saving state and then starts any load that was waiting for this file. For example, a load of
   * "a.dat" that arrives during the save of "a.dat" starts here once ACTION_SAVED for "a.dat" is
   * received.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if (ACTION_SAVED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFileName)) {
          Intent saved = new Intent();
          saved.setAction(ACTION_CACHE_SAVED);
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(saved);

          // The saving state must be cleared before loadCache runs, or loadCache would see the
          // file still being saved and queue the load again.
          isSaving = false;
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            loadCache(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else {

        if (ACTION_CANCELLED_SAVE.equals(action)) {
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          if (filename != null && filename.equals(savingFileName)) {
            sendCancelledBroadcast(filename);

            isSaving = false;
            savingFileName = "";
            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              loadCache(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        } else {

          if (ACTION_ERROR_SAVE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(savingFileName)) {
              sendErrorBroadcast();

              isSaving = false;
              savingFileName = "";
              if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                loadCache(pendingLoadFileName);
                pendingLoadFileName = "";
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles the loader's result broadcasts. Only a success replaces the cache; cancel and error
   * leave the current cache as it is and only clear the loading state.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if (ACTION_LOADED.equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFileName)) {
          // Remembering the name makes onDestroy save the cache back to the file it came from.
          cachePathPrefix = filename;
          // The whole cache is replaced by the unparcelled map, so items added since the last load
          // are lost.
          cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
          if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
          }
          // The new map has no listener of its own, so the same forwarding callback as in onCreate
          // is attached to it.
          cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String path, Status status) {
              sendStatusChangeBroadcast(path, status);
              if (listener != null) listener.onStatusChanged(path, status);
            }
          });

          Intent load = new Intent();
          load.setAction(ACTION_CACHE_LOADED);
          load.addCategory(Intent.CATEGORY_DEFAULT);
          load.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(load);

          isLoading = false;
          loadingFileName = "";
        }
      } else {

        if (ACTION_CANCELLED_LOAD.equals(action)) {
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          if (filename != null && filename.equals(loadingFileName)) {
            sendCancelledBroadcast(filename);

            isLoading = false;
            loadingFileName = "";
          }
        } else {

          if (ACTION_ERROR_LOAD.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename != null && filename.equals(loadingFileName)) {
              sendErrorBroadcast();

              isLoading = false;
              loadingFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Turns the downloader's broadcasts into cache status updates and re-broadcasts under this
   * service's actions. Broadcasts for paths that the cache does not hold are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      // Marks the item DOWNLOADING and passes the target path on, so clients can show progress.
      if (ACTION_DOWNLOADING.equals(action)) {
        String path = intent.getStringExtra(EXTRA_FROM_URI);
        if (path != null && path.length() > 0 && cache.containsItem(path)) {
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          cache.setStatus(path, Status.DOWNLOADING);

          Intent downloading = new Intent();
          downloading.setAction(ACTION_CACHE_DOWNLOADING);
          downloading.addCategory(Intent.CATEGORY_DEFAULT);
          downloading.putExtra(EXTRA_FROM_URI, path);
          downloading.putExtra(EXTRA_TO_PATH, filePath);
          sendBroadcast(downloading);
        }
      }

      if (ACTION_DOWNLOADED.equals(action)) {
        String path = intent.getStringExtra(EXTRA_FROM_URI);
        if (path != null && path.length() > 0 && cache.containsItem(path)) {
          String filePath = intent.getStringExtra(EXTRA_TO_PATH);
          // The downloaded flag is set before the status, so a listener that reacts to DOWNLOADED
          // already sees isDownloaded true. The autoplay flag is sent back as it was given to
          // download.
          cache.setDownloaded(path, true);
          cache.setStatus(path, Status.DOWNLOADED);

          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

          Intent downloaded = new Intent();
          downloaded.setAction(ACTION_CACHE_DOWNLOADED);
          downloaded.addCategory(Intent.CATEGORY_DEFAULT);
          downloaded.putExtra(EXTRA_FROM_URI, path);
          downloaded.putExtra(EXTRA_TO_PATH, filePath);
          downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
          sendBroadcast(downloaded);
        }
      } else {

        if (ACTION_DOWNLOAD_CANCELLED.equals(action)) {
          String path = intent.getStringExtra(EXTRA_FROM_URI);
          if (path != null && path.length() > 0 && cache.containsItem(path)) {
            // A cancelled download only changes the status; the item keeps its file path and stays
            // not downloaded.
            cache.setStatus(path, Status.CANCELLED);
          }
        } else {

          if (ACTION_DOWNLOAD_ERROR.equals(action)) {
            String path = intent.getStringExtra(EXTRA_FROM_URI);
            if (path != null && path.length() > 0 && cache.containsItem(path)) {
              cache.setStatus(path, Status.ERROR);
              String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

              // The downloader's message is passed on when it has one; otherwise the generic error
              // broadcast is sent, with an empty file extra.
              if (msg != null && msg.length() > 0) {
                sendErrorBroadcast(path, msg);
              } else {
                sendErrorBroadcast();
              }
            }
          }
        }
      }
    }
  }
}
