/*
 * Keeps a map of cached audio items for one named cache file, downloads missing items through a
 * separate downloader service, and saves and loads the map through saver and loader services.
 * Commands arrive through onStartCommand actions or through bound calls. Results come back as
 * local broadcasts, which four inner receivers turn into status updates, download-count changes
 * and broadcasts of their own for the app. The receivers and the public methods share
 * currentFilename, cacheMap, the static cacheMaps registry keyed by filename, downloadingUris and
 * activeDownloads. The service goes into the foreground when a download starts and leaves it when
 * the count of active downloads falls back to zero.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service. onBind hands out a LocalBinder so clients in the same process can
 * call the public methods directly, while other components drive it with intents and listen for
 * the BROADCAST_ACTION_* results.
 */
public class AudioCacheService
        extends Service implements AudioCacheListener
{

    public static final String ACTION_START = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.cynelor.laguelvisukaesihoffline.AudioCache.action.DELETE";

    /**
     * Every one of these is sent through the LocalBroadcastManager held in broadcaster, so only
     * receivers in this app's process see them.
     */
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_LOADED = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DELETED = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.cynelor.laguelvisukaesihoffline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * EXTRA_FROM_URI carries the remote URI, which is also the key of an item in cacheMap.
     * EXTRA_TO_PATH carries the local file path for that item.
     */
    public static final String EXTRA_FILENAME = "com.cynelor.laguelvisukaesihoffline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cynelor.laguelvisukaesihoffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE = "com.cynelor.laguelvisukaesihoffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.cynelor.laguelvisukaesihoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.cynelor.laguelvisukaesihoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.cynelor.laguelvisukaesihoffline.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.cynelor.laguelvisukaesihoffline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.cynelor.laguelvisukaesihoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.cynelor.laguelvisukaesihoffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS = "com.cynelor.laguelvisukaesihoffline.extra.STATUS";

    /**
     * Name of the cache file whose map is held in cacheMap. It is empty until setCurrentFile runs.
     * startDownload stamps each download with it, and the receivers use it to decide whether a
     * result belongs to this file.
     */
    String currentFilename = "";
    /**
     * The load now in flight. loadCache will not start a second load for the same name, and loader
     * results only count when their filename matches. onCreate sets it to "" and each loader
     * result clears it.
     */
    private String loadingFilename;
    /**
     * The save now in flight. startSaving skips a save for the same name, and saver results are
     * ignored unless their filename matches this one.
     */
    private String savingFilename;
    /**
     * A load that has to wait for the current save. When the save ends in any way, the saver
     * receiver starts this load and then clears the field.
     */
    private String pendingFilename = "";
    /**
     * Time of the latest status change, set by statusCallback and by successful loads.
     * hasChangedSinceSave compares it with lastSaveTime: with activity at 5000 ms and the last
     * save at 4000 ms, the map counts as changed.
     */
    private long lastActivityTime;
    /**
     * Set only when a save finishes with SAVED. A cancelled or failed save leaves it alone, so the
     * map still counts as changed afterwards.
     */
    private long lastSaveTime;
    /**
     * Number of downloads started by startDownload that have not yet ended. Each terminal
     * broadcast for a tracked URI lowers it by one. When it reaches zero or below it is reset to
     * 0, the map is saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs known to be downloading. The set is created on first use and set back to null each time
     * it empties, so every reader checks it for null first, as isDownloading does.
     */
    private Set<String> downloadingUris;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheListener.StatusListener statusListener;
    LocalBroadcastManager broadcaster;
    /**
     * Registry of maps keyed by cache filename, shared by every instance and reachable through
     * putCacheMap and getCacheMap. It is created on the first put. A ConcurrentHashMap lets other
     * components read it while this service writes it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns downloader broadcasts into cacheMap updates. A broadcast counts when it is tagged with
     * the current filename, or when cacheMap already holds its URI.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String filename;
            String action = intent.getAction();
            filename = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.AUDIO_CACHE_FILENAME");
            // Only true when the download was started while this same file was current. A download
            // tagged with another cache file is handled here only if its URI also exists in this
            // map.
            boolean isCurrent = filename != null && filename.equals(currentFilename);

            if ("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // An empty or missing URI is ignored. Adding to downloadingUris is harmless if
                // startDownload already added the URI, because a set keeps one copy.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    final String toPath;
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))
                    {
                        final String toPath;
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged as present before its status changes to DOWNLOADED.
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        // The PendingIntent from the original request travels back in this
                        // broadcast's extras. If it has been cancelled, the exception is swallowed
                        // so the bookkeeping below still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            final PendingIntent autoplayIntent;
                            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Computed before the URI is removed from downloadingUris, because after
                        // removal isDownloading would always return false and the counter would
                        // never go down.
                        boolean wasDownloading = isCurrent || isDownloading(fromUri);
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are subtracted. A result for an
                        // untracked URI, for example one started before the service was recreated,
                        // leaves activeDownloads alone.
                        if (wasDownloading)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent)
                    {
                        // This block runs whenever the download was tagged with another cache
                        // file, even if the block above also updated the current map. The handoff
                        // happens only when the filename, URI and path are all non-empty.
                        String toPath;
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheUpdater.class
                            );
                            if (intent != null)
                            {
                                // All original extras are copied, including the autoplay flag and
                                // PendingIntent. The filename, KEY and PATH are then written on
                                // top so they take precedence.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PATH", toPath);
                            // startForegroundService is used because the updater is started while
                            // the app may be in the background. Its outcome comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress updates only change the notification. The item status and the counters stay
            // as they are.
            if ("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    final long progressBytes, totalBytes;
                    progressBytes = intent.getLongExtra("com.cynelor.laguelvisukaesihoffline.extra.PROGRESS_BYTES", 0L);
                    totalBytes = intent.getLongExtra("com.cynelor.laguelvisukaesihoffline.extra.TOTAL_BYTES", 0L);
                    final String toPath;
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String shortFilename;
                    // The short name is the part after the last slash, with a backslash tried only
                    // when there is no forward slash. "/x/y/song.mp3" gives "song.mp3", "a\\b.mp3"
                    // gives "b.mp3", and "song.mp3" stays the same.
                    if (toPath != null)
                    {
                        int lastSlash;
                        lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0)
                        {
                            lastSlash = toPath.lastIndexOf('\\');
                        }

                        if (lastSlash >= 0)
                        {
                            shortFilename = toPath.substring(lastSlash + 1);
                        }
                        else
                        {
                            shortFilename = toPath;
                        }
                    }
                    else
                    {
                        shortFilename = "";
                    }

                    Notification notification;
                    // The builder is shared, so this content text and progress also stay in place
                    // for later notifications until they are overwritten.
                    notification = getNotificationBuilder()
                            .setContentText(shortFilename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // The same id as startForeground in startDownload, so this replaces the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    // The status is set for any matching URI, but the counter only changes when
                    // the download was current or tracked, as in the DOWNLOADED branch.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrent || isDownloading(fromUri))
                    {
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

            if ("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri;
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)))
                {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                    final String errorMessage;
                    errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A missing or empty message becomes an error broadcast with no message extra
                    // and an empty EXTRA_FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastError(errorMessage);
                    }
                    else
                    {
                        broadcastEmptyError();
                    }

                    if (isCurrent || isDownloading(fromUri))
                    {
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Ends the save recorded in savingFilename. All three outcomes clear savingFilename and then
     * start any pending load, so a load queued behind a save runs whether or not the save worked.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;
            action = intent.getAction();

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    // The time is taken when the save completes, not when it starts. Any status
                    // change while the save was running therefore still counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // loadCache already clears pendingFilename when the names match. Clearing
                        // it again afterwards also covers the case where loadCache skipped because
                        // that file was already loading.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. MERGE_AND_DELETE folds another cache file into the
     * current map and removes that file. A plain load makes the loaded map current if its name is
     * still current.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action, filename;
            action = intent.getAction();
            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.cynelor.laguelvisukaesihoffline.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean deleted = false;
                        // Merging a file into itself is skipped, and in that case no LOADED
                        // broadcast is sent.
                        if (!filename.equals(currentFilename))
                        {
                            AudioCacheMap cache;
                            // The map for the loaded file is looked up in the static registry. If
                            // none is registered there, nothing is merged or deleted and no
                            // broadcast follows.
                            cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null)
                            {
                                if (cache != null)
                                {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusCallback;
                                    if (cache != cacheMap && cacheMap != null)
                                    {
                                        // The current map's entries are merged into the loaded
                                        // map, which then replaces the current map under
                                        // currentFilename. The old file's name stops pointing at
                                        // it further down.
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    putCacheMap(currentFilename, cacheMap);
                                }

                                File cacheFile;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are kept.
                                cacheFile = getFileStreamPath(filename);
                                final String oldCachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                @Override
                                                public void onResult(boolean success)
                                                {
                                                }
                                            }
                                    );
                                    // The deletion runs as a task whose callback ignores the
                                    // result. The steps below carry on without waiting for the
                                    // file to be removed.
                                    task.execute(oldCachePath);
                                }
                                // Records the file as gone so that isNotFound reports true for it
                                // later, and drops its registry entry.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }

                        if (deleted)
                        {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load whose file is not current only stays registered for a
                        // later setCurrentFile.
                        if (filename.equals(currentFilename))
                        {
                            // At this point loadingFilename still holds this name, because it is
                            // cleared below. If setCurrentFile finds no registered map, it creates
                            // an empty one, and the loadCache it calls skips when this same load
                            // is the one in flight, so no second load starts.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if (filename.equals(loadingFilename))
                        {
                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is recorded through markNotFound, which ignores a null
            // or empty name. Otherwise a generic error is broadcast, but only when the name
            // matches the load in flight.
            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.cynelor.laguelvisukaesihoffline.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            }

            // Loader errors in merge mode are dropped without any broadcast.
            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.cynelor.laguelvisukaesihoffline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename))
                {
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives the results of the SET_DOWNLOADED handoff made by FileDownloaderReceiver. The item
     * URI arrives under the KEY extra and the path under PATH.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action, fromUri, toPath;
            PendingIntent autoplayIntent;
            boolean autoplay;

            action = intent.getAction();

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                fromUri = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    toPath = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.PATH");
                    autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // A DOWNLOADED broadcast goes out in both branches. Only a tracked URI also
                    // lowers activeDownloads, and possibly saves and leaves the foreground.
                    boolean wasDownloading = isDownloading(fromUri);
                    if (wasDownloading)
                    {
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                fromUri = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Cancelled and failed updates send no broadcast of their own. They only
                    // release the download slot when this service was tracking the URI.
                    if (isDownloading(fromUri))
                    {
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isDownloading(fromUri))
                    {
                        if (downloadingUris != null)
                        {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                            {
                                downloadingUris = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Each status change stamps lastActivityTime, which makes hasChangedSinceSave true until the
     * next successful save. It then sends BROADCAST_ACTION_STATUS_CHANGE and passes the change on
     * to statusListener when one is set.
     */
    private AudioCacheListener.StatusListener statusCallback = new AudioCacheListener.StatusListener()
        {
            @Override
            public void onStatusChanged(String uri, CacheItem.State status)
            {
                lastActivityTime = System.currentTimeMillis();
                broadcastStatusChange(uri, status);
                if (AudioCacheService.this.statusListener != null)
                {
                    AudioCacheService.this.statusListener.onStatusChanged(uri, status);
                }
            }
        };

    /**
     * Turns a map-driven delete result into either a DELETED broadcast or an ERROR broadcast whose
     * message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
        {
            @Override
            public void onDeleteResult(String uri, String path, boolean result)
            {
                if (result)
                {
                    broadcastDeleted(uri, path);
                }
                else
                {
                    broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Java runs field initializers in the order they are written, so deleteListener above is
     * already assigned when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * A new binder is returned on every bind. It holds this service, so bound clients reach the
     * same cacheMap and counters.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later need a channel before the download notification can be shown. It
        // is low importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service holds a real map and not the shared EMPTY one before the status
        // listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only if it is not already set. onDestroy unregisters each
        // one and sets it back to null, so they are registered once per lifetime.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter holds every one of the intent's
            // categories. Adding DEFAULT lets broadcasts that carry CATEGORY_DEFAULT match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts without a save in flight, so the first startSaving is not skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts without a load in flight, so the first loadCache for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregistering first stops late broadcasts from reaching a dying service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run before cacheMap is set to null, because saveIfChanged passes cacheMap
        // to startSaving.
        saveIfChanged();
        if (cacheMap != null)
        {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each action is tested on its own, and one intent carries one action. START_NOT_STICKY means
     * the system does not recreate the service after killing it unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action;
        action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // no-op
        }

        if (action.equals(ACTION_SAVE_CACHE))
        {
            String filename;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            boolean onlyIfChanged;
            onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save only happens when a status change has come
            // after the last successful save.
            if (!onlyIfChanged || hasChangedSinceSave())
            {
                save(filename);
            }
        }

        if (action.equals(ACTION_LOAD_CACHE))
        {
            String filename;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // loadCache ignores an empty name and any name that is already loading.
            loadCache(filename);
        }

        if (action.equals(ACTION_SET_ITEM))
        {
            // no-op
        }

        if (action.equals(ACTION_DOWNLOAD))
        {
            final String fromUri;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite;
            overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay;
            autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent;
            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of startDownload is not used here, so an offline request just
            // changes nothing.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        }

        if (action.equals(ACTION_DELETE))
        {
            final String fromUri;
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Whether the deletion happened is reported through the DELETED or ERROR broadcasts,
            // not through this call.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Reports whether markNotFound has recorded this file as missing, using the private
     * preferences named "AudioCacheService". An empty name gives false. The name must not be null,
     * because its length is read directly.
     */
    static boolean isNotFound(Context context, String filename)
    {
        boolean notFound;
        notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Stores a flag per file under "notfound_" plus the filename. apply() writes to disk
     * asynchronously, so the call returns before the write is durable.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs;
            prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor;
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The comparison is strict: equal times, for example both at 0 before any activity, count as
     * unchanged.
     */
    private boolean hasChangedSinceSave()
    {
        return (lastActivityTime > lastSaveTime);
    }

    private void saveIfChanged()
    {
        if (hasChangedSinceSave())
        {
            // Always saves under currentFilename. startSaving does nothing when that name is empty
            // or a save for it is already in flight.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The intent carries only the filename. The map itself is placed in the static registry under
     * that name first, so it can be found there through getCacheMap. savingFilename is set before
     * the start call so a second request for the same name is skipped.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (map != null && !filename.equals(savingFilename))
            {
                Intent intent;
                intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Passing a null map removes the entry, and an empty or null filename is ignored. The registry
     * is created on the first call.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Built once and reused, with the "audio_cache" channel created in onCreate. It is ongoing and
     * alerts only once, so later progress updates replace the notification quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * False for a null URI and whenever the set is null, which is its empty state.
     */
    final boolean isDownloading(String uri)
    {
        return (downloadingUris != null
                && uri != null
                && downloadingUris.contains(uri));
    }

    private void addDownloading(String uri)
    {
        if (downloadingUris == null)
        {
            downloadingUris = new ArraySet<>();
        }

        downloadingUris.add(uri);
    }

    /**
     * When the name has no registered map, a fresh one is registered and a load is started for it.
     * When it has one, that map takes over the listeners and, if merge is true, first absorbs the
     * entries of the map being replaced. Either way the name becomes current.
     */
    final void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap cache;
        cache = AudioCacheService.getCacheMap(filename);
        if (cache == null)
        {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            if (merge && cacheMap != null && cache != cacheMap)
            {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * The three item setters do nothing when no map is held, as after onDestroy.
     */
    public final void setItemFlag(String uri, boolean flag)
    {
        if (cacheMap != null)
        {
            cacheMap.setFlag(uri, flag);
        }
    }

    public final void setItemStatus(String uri, CacheItem.State status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int percentage)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(uri, percentage);
        }
    }

    /**
     * A plain download: existing cached files are kept, and there is no autoplay.
     */
    public final boolean download(String uri)
    {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, when a cached file for it still exists, or
     * when a new download starts. It returns false for an empty URI, a missing map, or no network.
     * With overwrite set, the cached-file check is skipped and a new download starts.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean downloading;
        downloading = isDownloading(uri);
        if (downloading)
        {
            return true;
        }
        Notification notification;
        notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(uri))
            {
                String path;
                path = cacheMap.getPath(uri);
                // An item marked as cached whose file is gone falls through and is downloaded
                // again.
                if (new File(path).exists())
                {
                    cacheMap.setStatus(uri, CacheItem.State.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            // When offline, nothing is queued and false is returned.
            if (NetworkUtils.isOnline())
            {
                // The status changes to QUEUED, which goes through statusCallback. The cache
                // directory is created, and the item's path is set to a temp path before the
                // downloader gets EXTRA_TO_PATH from the map.
                cacheMap.setStatus(uri, CacheItem.State.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();

                String tempPath;
                tempPath = cacheMap.getTempPath(uri);
                cacheMap.setPath(uri, tempPath);

                Intent intent;
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // This tag is what FileDownloaderReceiver compares with currentFilename when the
                // results come back.
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The overwrite argument only controls whether the cached-file check above is
                // skipped. The downloader always receives false.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes;
                unacceptableMimeTypes = new ArrayList<String>();
                // Responses typed text/html are listed for the downloader as not acceptable audio.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cynelor.laguelvisukaesihoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The counter is raised and the service enters the foreground only for a download
                // that starts. Only a terminal downloader or updater broadcast that brings
                // activeDownloads back to zero calls stopForeground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Tracked right away, so that a second request before the DOWNLOADING broadcast
                // returns early at the top of this method.
                addDownloading(uri);
                return true;
            }
        }

        return false;
    }

    void broadcastStatusChange(String uri, CacheItem.State status)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so receivers must use
        // CacheItem.State.valueOf to read it.
        intent.putExtra(EXTRA_STATUS, status.name());
        // EXTRA_FILE holds the item URI here, not a cache filename.
        intent.putExtra(EXTRA_FILE, uri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An error without a file. broadcastErrorFor adds the item URI in EXTRA_FILE, and
     * broadcastEmptyError sends no message at all.
     */
    void broadcastError(String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastErrorFor(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE, so receivers have to handle a null
     * message.
     */
    void broadcastEmptyError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves. EXTRA_FILENAME names the cache file, not
     * an item.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver reports SAVED for the name in savingFilename.
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The URI and path describe an item whose local file has been removed.
     */
    void broadcastDeleted(String uri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Re-sends the downloader's DOWNLOADING event for items this service cares about.
     */
    void broadcastDownloading(String uri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent both for direct downloader results and for results that come back through the updater.
     */
    void broadcastDownloaded(String uri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for a plain load of the current file and after a successful merge-and-delete.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name that is not already loading. loadingFilename is
     * set before the start, so a repeat call made before the result arrives is skipped. A matching
     * pending load is cleared because this call fulfils it.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFilename))
            {
                Intent intent;
                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename))
                {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void save(String filename)
    {
        startSaving(filename, cacheMap);
    }

    /**
     * Returns true only when a map is held, the URI is non-empty, the device is online and the
     * item is cached. The file is deleted in the background, so true means the deletion was
     * started or the item was reset, not that it succeeded. When the file is already gone, the
     * item is reset right away and no DELETED broadcast is sent.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        final boolean result;
        result = (cacheMap != null
                && uri != null && uri.length() > 0
                && NetworkUtils.isOnline()
                && cacheMap.isCached(uri));
        if (result)
        {
            final String path;
            path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0)
            {
                File cacheFile;
                cacheFile = new File(path);
                if (cacheFile.exists())
                {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success)
                                {
                                    // On success the item is unflagged and set back to READY, the
                                    // same state a missing file gets in the else branch below.
                                    if (success)
                                    {
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.State.READY);
                                        broadcastDeleted(uri, path);
                                    }
                                    else
                                    {
                                        broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }
                    );
                    task.execute(path);
                }
                else
                {
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.State.READY);
                }
            }
        }
        return result;
    }

    public final CacheItem getItem(String uri)
    {
        CacheItem item;
        // With no map held, an empty CacheItem is returned instead of null, so callers need no
        // null check.
        if (cacheMap != null)
        {
            item = cacheMap.getItem(uri);
        }
        else
        {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * True when the map has any entry for the URI, whatever its state. isAvailable below needs the
     * item to be cached as well.
     */
    public final boolean hasItem(String uri)
    {
        boolean result;
        result = (cacheMap != null
                && cacheMap.contains(uri));
        return result;
    }

    public final boolean isAvailable(String uri)
    {
        boolean result;
        result = (cacheMap != null
                && cacheMap.isCached(uri));
        return result;
    }

    /**
     * Where a cached file of this name lives: in the cache folder.
     */
    public final String getFilePath(String filename)
    {
        // Uses the EMPTY map's directory when no map is held. With a directory "/d" and filename
        // "a.mp3", the result is "/d/a.mp3".
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), filename).getPath();
    }

    /**
     * Returns an empty string instead of null when no map is held.
     */
    public final String getItemPath(String uri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(uri);
        }
        return "";
    }
}
