/*
 * Keeps a map from remote audio URIs to locally cached files, and drives it through both
 * started-service intents and direct calls made through the binder. Downloads, deletions, saves
 * and loads are handed to the FileDownloader, FileDeleteTask, AudioCacheSaver and AudioCacheLoader
 * helpers. Their results come back as broadcasts to three inner receivers registered in onCreate,
 * which update item status in the shared cache. The cache reports each status change as a
 * STATUS_CHANGE broadcast and to an optional listener. Saves and loads are tracked by
 * savingFileName, loadingFileName and pendingLoadFileName, so switching to another cache file
 * first saves the current one and loads the new one only after the save reports back.
 */
package com.mivorio.dev540217.app691273;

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

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class AudioCacheService extends Service implements PlaylistLoader {
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  // Current cache data. It is replaced by the parcel the loader returns and set to null in
  // onDestroy, which is why every delegating method checks it for null.
  private PlaylistLoader cache;
  // Name of the file whose data is now in cache. It stays empty until a load completes, and it is
  // the file saved again on destroy.
  private String loadedFileName;
  private boolean saving;
  // Name of the save in flight, or empty. saveCache skips a repeat request for this name, and the
  // saver receiver ignores results for any other name.
  private String savingFileName;
  private boolean loading;
  // Name of the load in flight, or empty; it plays the same role for loadCache and the loader
  // receiver as savingFileName does for saves.
  private String loadingFileName;
  // File to load once the current save reports saved, cancelled or error; an empty string means
  // nothing is queued.
  private String pendingLoadFileName;
  // Optional external listener, told of each status change after the STATUS_CHANGE broadcast has
  // been sent.
  private CacheListener listener;
  private final Handler handler;
  
  // Starts with an empty map and empty file names, so requestLoad and the receivers compare
  // strings without meeting a null loadedFileName or pendingLoadFileName.
  public AudioCacheService() {
    super();
    handler = new Handler();
    loadedFileName = "";
    pendingLoadFileName = "";
    cache = new AudioCacheMap();
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // Creates a fresh map when cache is missing or is the shared EMPTY instance, so the listener
    // below is attached to a real map.
    if (cache == null || cache == AudioCacheMap.EMPTY)
    {
      cache = new AudioCacheMap();
    }
    // Bridge listener: each status change from the map is broadcast, then passed on to the
    // external listener if one is set. The same bridge must be attached again whenever cache is
    // replaced, as the loader receiver does.
    cache.setListener(new PlaylistLoader.CacheListener() {
      @Override
      public final void onStatusChanged(String fromUri, CacheItem.Status status) {
        broadcastStatus(fromUri, status);
        if (listener != null) {
          listener.onStatusChanged(fromUri, status);
        }
      }
    });
    // Each receiver is created and registered only while its field is unset; onDestroy unregisters
    // it and clears the field.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev540217.app691273.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app691273.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerPrivateReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerPrivateReceiver(saverReceiver, filter);
        // A newly registered saver starts with no save in flight, so an old name cannot block
        // saveCache.
        saving = false;
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerPrivateReceiver(loaderReceiver, filter);
        loading = false;
        loadingFileName = "";
      }
    }
  }

  // On Android 13 (TIRAMISU) and later, receivers are registered as not exported, so broadcasts
  // from other apps do not reach them; older versions use the plain overload.
  private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save below, so this instance never handles that
    // save's result.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }
    // Must run while cache is still non-null, because saveCache checks it. An empty loadedFileName
    // makes saveCache do nothing, so no file is written if no load ever completed.
    saveCache(loadedFileName);
    if (cache != null) {
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Unknown actions are ignored. START_NOT_STICKY means the system does not restart the service
    // with a null intent after killing it.
    final String action = intent.getAction();
    if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.START")) {
      // nothing to do
    } else if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
      // A missing or empty filename falls back to the default cache file name.
      if (filename == null || filename.length() == 0) {
        filename = "com.mivorio.dev540217.app691273_cache.dat";
      }
      saveCache(filename);
    } else if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.mivorio.dev540217.app691273_cache.dat";
      }
      loadCache(filename);
    } else if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.DOWNLOAD")) {
      // The overwrite and autoplay extras default to false when absent.
      download(intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev540217.app691273.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false));
    } else if (action.equals("com.mivorio.dev540217.app691273.AudioCache.action.DELETE")) {
      deleteItem(intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // We want the onRebind() method to be called
    return true;
  }
  
  @Override
  public final CacheItem getItem(String fromUri) {
    // While cache is null (after onDestroy), the delegating getters return neutral values (an
    // empty item, false, NONE or an empty string) and the setters do nothing.
    return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
  }
  
  @Override
  public final boolean hasItem(String fromUri) {
    return cache != null ? cache.hasItem(fromUri) : false;
  }
  
  @Override
  public final boolean isCached(String fromUri) {
    return cache != null ? cache.isCached(fromUri) : false;
  }
  
  @Override
  public final CacheItem.Status getStatus(String fromUri) {
    return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
  }
  
  @Override
  public final String getFilePath(String fromUri) {
    return cache != null ? cache.getFilePath(fromUri) : "";
  }
  
  @Override
  public final void setItemSize(String fromUri, int size) {
    if (cache != null) {
      cache.setItemSize(fromUri, size);
    }
  }
  
  @Override
  public final void setStatusAt(String fromUri, int err, CacheItem.Status status) {
    if (cache != null) {
      cache.setStatusAt(fromUri, err, status);
    }
  }
  
  @Override
  public final void setStatus(String fromUri, CacheItem.Status status) {
    if (cache != null) {
      cache.setStatus(fromUri, status);
    }
  }
  
  @Override
  public final void setFilePath(String fromUri, String filePath) {
    if (cache != null) {
      cache.setFilePath(fromUri, filePath);
    }
  }
  
  @Override
  public final String getCacheDirPath() {
    return cache != null ? cache.getCacheDirPath() : "";
  }
  
  @Override
  public final String getTempPath(String filePath) {
    return cache != null ? cache.getTempPath(filePath) : "";
  }
  
  @Override
  public final String generateFilePath(String fromUri) {
    return cache != null ? cache.generateFilePath(fromUri) : "";
  }
  
  @Override
  public final void setDownloaded(String fromUri, boolean downloaded) {
    if (cache != null) {
      cache.setDownloaded(fromUri, downloaded);
    }
  }
  
  @Override
  public final void setListener(PlaylistLoader.CacheListener listener) {
    this.listener = listener;
  }
  
  // Returns false for a missing cache, a null or empty URI, or unavailable storage. Returns true
  // when the item is served from cache or handed to FileDownloader; true does not mean the
  // download succeeded.
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
    if (cache == null || fromUri == null || fromUri.length() == 0) {
      return false;
    }
    // Without overwrite, a cached item whose file still exists is marked READY and announced with
    // ALREADY_IN_CACHE instead of being fetched again. If the file has vanished, control falls
    // through to a fresh download.
    if (!overwrite && cache.isCached(fromUri)) {
      String filePath = cache.getFilePath(fromUri);
      if (new File(filePath).exists()) {
        cache.setStatus(fromUri, CacheItem.Status.READY);
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev540217.app691273.extra.TO_PATH", filePath);
        intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return true;
      }
    }
    if (StorageUtils.isStorageAvailable()) {
      // QUEUED is set before the downloader starts; the downloader's DOWNLOADING broadcast later
      // advances it. The cache directory is created before a path inside it is generated.
      cache.setStatus(fromUri, CacheItem.Status.QUEUED);
      new File(cache.getCacheDirPath()).mkdirs();
      final String filePath = cache.generateFilePath(fromUri);
      // The generated path is stored in the cache, and TO_PATH is read back from there.
      cache.setFilePath(fromUri, filePath);
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.TO_PATH", cache.getFilePath(fromUri));
      intent.putExtra("com.mivorio.dev540217.app691273.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", autoplay);
      // The downloader always receives OVERWRITE false; the overwrite argument only decides
      // whether the cached-file check above runs.
      intent.putExtra("com.mivorio.dev540217.app691273.extra.OVERWRITE", false);
      final ArrayList<String> unaccpetableMimeTypes = new ArrayList<>();
      unaccpetableMimeTypes.add("text/html");
      intent.putStringArrayListExtra("com.mivorio.dev540217.app691273.extra.UNACCEPTABLE_MIME_TYPES", unaccpetableMimeTypes);
      startService(intent);
      return true;
    }
    return false;
  }
  
  public final void cancelDownload(String fromUri) {
    if (cache == null || fromUri == null || fromUri.length() == 0) {
      return;
    }
    CacheItem.Status status = cache.getStatus(fromUri);
    // A CANCEL request is sent only when the item is DOWNLOADING; a QUEUED item or any other
    // status leaves this method without effect.
    if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
      Intent intent = new Intent("com.mivorio.dev540217.app691273.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
      startService(intent);
    }
  }
  
  // Returns false for bad input, unavailable storage or an item that is not cached. Otherwise it
  // returns true, even when the stored path is empty or the delete is still running, so true means
  // the request was accepted.
  public final boolean deleteItem(final String fromUri) {
    if (cache == null || fromUri == null || fromUri.length() == 0) {
      return false;
    }
    if (StorageUtils.isStorageAvailable() && cache.isCached(fromUri)) {
      final String filePath = cache.getFilePath(fromUri);
      if (filePath != null && filePath.length() > 0) {
        if (new File(filePath).exists()) {
          // Deletion runs in FileDeleteTask, and the callback re-checks cache because the service
          // may have been destroyed meanwhile. On success the item is marked not downloaded and
          // READY, and DELETED is broadcast; on failure a labeled error carrying the path is
          // broadcast.
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean succeeded) {
              if (cache == null) {
                return;
              }
              if (succeeded) {
                cache.setDownloaded(fromUri, false);
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastDeleted(fromUri, filePath);
              } else {
                broadcastLabeledError(fromUri, getString(R.string.unable_to_delete_file, filePath));
              }
            }
          }).execute(filePath);
        } else {
          // If the file is already gone, the entry is reset right away and no DELETED broadcast is
          // sent.
          cache.setDownloaded(fromUri, false);
          cache.setStatus(fromUri, CacheItem.Status.READY);
        }
      }
    } else {
      return false;
    }
    return true;
  }

  // Sends the whole map as a parcelable extra, so cache must be an AudioCacheMap here. A request
  // repeating the name of the outstanding save is dropped; for example, two calls with a.dat
  // before SAVED arrives start only one save.
  private void saveCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FILENAME", filename);
      saving = true;
      savingFileName = filename;
      startService(intent);
    }
  }

  // Uses the same duplicate guard through loadingFileName. The current cache keeps serving
  // requests until the LOADED broadcast replaces it.
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FILENAME", filename);
      loading = true;
      loadingFileName = filename;
      startService(intent);
      if (filename.equals(pendingLoadFileName)) {
        pendingLoadFileName = "";
      }
    }
  }
  
  public final void requestLoad(String filename) {
    // If nothing is loaded, load it.
    // Otherwise, if the request is for the already loaded cache, drop any pending load;
    // for a different file, save the current data and queue the load until the save finishes.
    if (filename.length() > 0) {
      if (loadedFileName == null || loadedFileName.length() == 0) {
        loadCache(filename);
      } else {
        if (!filename.equals(loadedFileName)) {
          // Example: with a.dat loaded, requesting b.dat sets pending to b.dat and saves a.dat.
          // The saver receiver then starts loading b.dat when the a.dat save reports saved,
          // cancelled or error. filename must not be null, since length() is called on it first.
          pendingLoadFileName = filename;
          saveCache(loadedFileName);
        } else {
          pendingLoadFileName = "";
        }
      }
    }
  }

  // Downloader results for URIs with no cache entry are ignored. DOWNLOADING is tested in its own
  // if statement, apart from the else-if chain that handles the other three actions.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          final String filePath = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.TO_PATH");
          cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
          broadcastDownloading(fromUri, filePath);
        }
      }
      if ("com.mivorio.dev540217.app691273.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          final String filePath = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.TO_PATH");
          // The downloaded flag is set before the status change, so listeners told of DOWNLOADED
          // already see the item marked as downloaded. Autoplay is taken from the downloader's
          // broadcast.
          cache.setDownloaded(fromUri, true);
          cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", false);
          broadcastDownloaded(fromUri, filePath, autoplay);
        }
      } else if ("com.mivorio.dev540217.app691273.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
        }
      } else if ("com.mivorio.dev540217.app691273.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          cache.setStatus(fromUri, CacheItem.Status.ERROR);
          String error = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE");
          // With a message, the error broadcast names the URI; without one, a generic error with
          // an empty FILE extra is sent.
          if (error != null && error.length() > 0) {
            broadcastLabeledError(fromUri, error);
          } else {
            broadcastError();
          }
        }
      }
    }
  }
  
  // Shares the ERROR action with broadcastError, but adds ERROR_MESSAGE and puts the URI in FILE.
  void broadcastLabeledError(String fromUri, String errorMsg) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.ERROR_MESSAGE", errorMsg);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FILE", fromUri);
    sendBroadcast(intent);
  }
    
  void broadcastError() {
    broadcastError(null);
  }
  
  // A null file becomes an empty string, so the FILE extra is always present.
  void broadcastError(String file) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (file != null) {
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FILE", file);
    } else {
      intent.putExtra("com.mivorio.dev540217.app691273.extra.FILE", "");
    }
    sendBroadcast(intent);
  }
  
  void broadcastDownloading(String fromUri, String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.TO_PATH", filePath);
    sendBroadcast(intent);
  }
  
  void broadcastDownloaded(String fromUri, String filePath, boolean autoplay) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.TO_PATH", filePath);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }
  
  void broadcastDeleted(String fromUri, String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.TO_PATH", filePath);
    sendBroadcast(intent);
  }
  
  void broadcastCancelled(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FILENAME", filename);
    sendBroadcast(intent);
  }
  
  void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FILENAME", filename);
    sendBroadcast(intent);
  }
  
  void broadcastLoaded(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FILENAME", filename);
    sendBroadcast(intent);
  }
  
  // The status is sent as its enum name, so receivers can turn it back with Status.valueOf.
  void broadcastStatus(String fromUri, CacheItem.Status status) {
    final Intent intent = new Intent();
    intent.setAction("com.mivorio.dev540217.app691273.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app691273.extra.STATUS", status.name());
    intent.putExtra("com.mivorio.dev540217.app691273.extra.FILE", fromUri);
    sendBroadcast(intent);
  }
  
  // Only a result whose filename matches savingFileName is handled, so a result for any other name
  // is ignored. Each of the three outcomes clears the save state and then starts any pending load,
  // so a cancelled or failed save still lets a queued file switch go ahead.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(savingFileName)) {
            broadcastSaved(filename);
            saving = false;
            savingFileName = "";
            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              loadCache(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        }
      } else if ("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(savingFileName)) {
            broadcastCancelled(filename);
            saving = false;
            savingFileName = "";
            if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
              loadCache(pendingLoadFileName);
              pendingLoadFileName = "";
            }
          }
        }
      } else if ("com.mivorio.dev540217.app691273.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(savingFileName)) {
            broadcastError();
            saving = false;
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
  
  // Only a result matching loadingFileName is handled. loadedFileName and cache change only on
  // LOADED; a cancelled or failed load keeps the previous data and name.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          loadedFileName = filename;
          // The returned parcel replaces the whole map, and the new object has no listener until
          // the bridge below is attached.
          cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev540217.app691273.extra.AUDIO_CACHE");
          if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
          }
          cache.setListener(new PlaylistLoader.CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.Status status) {
              broadcastStatus(fromUri, status);
              if (listener != null) {
                listener.onStatusChanged(fromUri, status);
              }
            }
          });
          broadcastLoaded(filename);
          loading = false;
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loading = false;
          loadingFileName = "";
        }
      } else if ("com.mivorio.dev540217.app691273.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev540217.app691273.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loading = false;
          loadingFileName = "";
        }
      }
    }
  }
}
