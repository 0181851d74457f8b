/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a stored
 * playlist from a private file, EXPAND builds a larger playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a private file. The resulting
 * playlist lives in a static field that other code reads and replaces through getCurrentPlaylist
 * and setCurrentPlaylist. Each step records a LoadStatus both in a field and in SharedPreferences,
 * so the static status queries work from any context. Results go out as local broadcasts, and
 * CANCEL is caught early in onStartCommand.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548325_PlaylistManager extends IntentService
{
    /**
     * Only ever set to true, by a CANCEL intent on the main thread, and read on the worker thread;
     * volatile makes that write visible there. Once it is set, later LOAD and EXPAND intents
     * handled by this instance report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Store for the current load or save. Each call replaces it, and onStartCommand and onDestroy
     * may mark it CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Expander from the latest EXPAND. It stays in place afterwards, so a later LOAD still checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus on this instance. sendErrorBroadcast and the
     * PLAYLIST_NOT_LOADED broadcast copy its name, so the status must be set before broadcasting.
     */
    private volatile LoadStatus status;
    /**
     * Static, so the playlist outlives each service instance within the process. It is written by
     * LOAD and EXPAND on the worker thread and by setCurrentPlaylist from callers.
     */
    private static Playlist playlist;
    
    /**
     * The name labels the worker thread. The status begins as UNKNOWN until the first intent sets
     * it.
     */
    public Audio548325_PlaylistManager() {
        super("Audio548325_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }
    
    /**
     * Action and broadcast names use the prefix from getActionPrefix. Extra keys use a different
     * prefix.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.LOAD", null, context, Audio548325_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra gets one day.
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or stale, or when
     * the store ends cancelled or FAILED. In those last two cases no status is set here, so it
     * stays at the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.store != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                final long currentTimeMillis = System.currentTimeMillis();
                // FileNotFoundException extends IOException, so its catch must come first for a
                // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                this.store.load(this, filename);
                if (!this.store.isCancelled() && this.store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    final long age = currentTimeMillis - this.store.timestamp;
                    if (maxAgeMillis > 0L) {
                        // Example: with maxAgeMillis of one day (86,400,000 ms), a stored
                        // timestamp 90,000,000 ms old is over the limit, so the status is STALE
                        // and the result is null. A timestamp later than now gives a negative age
                        // and is also STALE.
                        if (age < 0L || age > maxAgeMillis) {
                            setStatus(LoadStatus.STALE);
                            return null;
                        }
                    }
                    playlist = new Playlist(this.store, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService hears of the new playlist before onHandleIntent stores it in
                    // the static field and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the status last written by setStatus into the shared preferences file. It therefore
     * reflects recorded state rather than work in progress, and gives UNKNOWN when nothing has
     * been written yet.
     */
    static LoadStatus getStatus(final ContextWrapper contextWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                loadStatus = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return loadStatus;
    }
    
    public static String getActionPrefix() {
        return "com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.";
    }
    
    /**
     * Replaces the static playlist directly, with no status change or broadcast. A later SAVE or
     * EXPAND works on whatever was set here.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio548325_PlaylistManager.playlist = playlist;
    }
    
    /**
     * Saves only when the playlist is non-null and the filename is non-empty. Otherwise, and on
     * any IOException, it ends at ERROR_SAVING with an error broadcast. On success it returns
     * early with SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The store is kept in the field so that onStartCommand can mark it cancelled while
            // the write is running. Its state moves to SAVING and then COMPLETE, or to FAILED on a
            // write error.
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                final Playlist.PlaylistStore store = this.store;
                store.state = Playlist.PlaylistStore.StoreState.SAVING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE replaces any existing file with this name.
                    stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    store.write(stream);
                    store.state = Playlist.PlaylistStore.StoreState.COMPLETE;
                }
                catch (IOException ex) {
                    store.state = Playlist.PlaylistStore.StoreState.FAILED;
                    // Rethrown so the outer catch logs it and the code falls through to
                    // ERROR_SAVING instead of reporting SAVED.
                    throw ex;
                }
                finally {
                    // Flush runs before close, and the inner finally still closes the stream if
                    // flush throws. An exception from either one also lands in the outer catch.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                setStatus(LoadStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    /**
     * The field is updated first, then the name is written with commit. commit writes
     * synchronously on this worker thread, so a getStatus call made right after sees the new
     * value.
     */
    private void setStatus(final LoadStatus loadStatus) {
        this.status = loadStatus;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", loadStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Carries the current status name, so callers set the status first. A null filename or
     * playlistId leaves that extra out instead of adding a null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio548325_PlaylistManager.playlist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper).equals(LoadStatus.EXPANDING);
    }
    
    /**
     * Like the other helpers, this compares the persisted status. A status left at LOADING, SAVING
     * or EXPANDING keeps these helpers true until another status is written.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus.equals(LoadStatus.LOADING) || loadStatus.equals(LoadStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final LoadStatus loadStatus = getStatus(contextWrapper);
        return loadStatus.equals(LoadStatus.SAVING) || loadStatus.equals(LoadStatus.EXPANDING);
    }
    
    /**
     * The broadcast manager is created here, before any intent reaches onHandleIntent, because
     * every result path sends through it.
     */
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While the last status is SAVING, the store is left alone; otherwise a store still LOADING or
     * SAVING is marked CANCELLED. An expander that is PENDING or RUNNING is cancelled in every
     * case.
     */
    public void onDestroy() {
        if (this.status != LoadStatus.SAVING && this.store != null && (this.store.state == Playlist.PlaylistStore.StoreState.LOADING || this.store.state == Playlist.PlaylistStore.StoreState.SAVING)) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * LOAD broadcasts PLAYLIST_LOADED with the filename and playlist id, or PLAYLIST_NOT_LOADED
     * with the status. It sends an error broadcast instead when the filename is empty or when the
     * flag, store or expander shows a cancel. EXPAND needs a current playlist, reports
     * PLAYLIST_EXPANDED and then saves if asked. SAVE hands the current playlist to savePlaylist.
     * The CANCEL branch here is empty because onStartCommand already acted on it.
     */
    protected void onHandleIntent(Intent intent) {
        // 如果 intent 為空，直接結束該方法
        if (intent == null) {
            return;
        }
        // 獲得它的 action
        final String action = intent.getAction();
        // 對 intent 進行分類處理
        // 處理加載的 Intent
        if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.LOAD".equals(action)) {
            // 設置播放器服務的狀態為 LOADING
            this.setStatus(LoadStatus.LOADING);
            // 從 Intent 中解析出需要加載的播放列表文件名
            final String filename = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME");
            // 從 Intent 中解析出最大年齡的毫秒數
            final long maxAgeMillis = intent.getLongExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // 如果需要加載的文件名為空
            if (filename == null || "".equals(filename)) {
                // 設置播放器的狀態為：錯誤加載
                this.setStatus(LoadStatus.ERROR_LOADING);
                // 發送錯誤廣播
                this.sendErrorBroadcast(filename, null);
                // 直接結束該方法
                return;
            }
            // 加載播放列表
            final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
            // 如果加載過程被取消
            if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                // 設置播放器的狀態為：取消加載
                this.setStatus(LoadStatus.CANCELLED_LOADING);
                // 發送錯誤廣播
                this.sendErrorBroadcast(filename, null);
            }
            // 如果加載播放列表失敗
            else if (loaded == null) {
                // 創建一個 Intent，用於發送廣播
                final Intent broadcast = new Intent();
                // 設置 Action 為：PLAYLIST_NOT_LOADED
                broadcast.setAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                // 為 Intent 設置默認的 category
                broadcast.addCategory("android.intent.category.DEFAULT");
                // 設置該廣播攜帶的額外數據
                // -->播放器服務的狀態
                broadcast.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.STATUS", this.status.name());
                // -->需要加載的播放列表文件名
                broadcast.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME", filename);
                // 發送廣播
                this.broadcastManager.sendBroadcast(broadcast);
            }
            // 除此之外，表明加載播放列表成功
            else {
                // 如果播放列表不為空
                if (loaded != null) {
                    // 創建一個 Intent，用於發送廣播
                    final Intent broadcast = new Intent();
                    // 設置 Action 為：PLAYLIST_LOADED
                    broadcast.setAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    // 為 Intent 設置默認的 category
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // 將加載的播放列表保存到全局變量中
                    Audio548325_PlaylistManager.playlist = loaded;
                    // 設置該廣播攜帶的額外數據
                    // -->需要加載的播放列表文件名
                    broadcast.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME", filename);
                    // -->播放列表對象的 id
                    broadcast.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    // 發送廣播
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                // 結束這個方法
                return;
            }
        }
        // 處理擴展播放列表的 Intent
        else if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.EXPAND".equals(action)) {
            // 設置播放器服務的狀態為：EXPANDING
            this.setStatus(LoadStatus.EXPANDING);
            // 獲取當前的播放列表對象
            final Playlist current = Audio548325_PlaylistManager.playlist;
            // 如果當前的播放列表對象不為空
            if (current != null) {
                // 獲取播放列表對象的 id
                final String playlistId = current.id;
                // -->須添加到播放列表中的音頻數據文件路徑的資源 id
                final int filesResId = intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                // -->須添加到播放列表中的標題的資源 id
                final int titlesResId = intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                // -->須添加到播放列表中的描述的資源 id
                final int descriptionsResId = intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                // -->須添加到播放列表中的音頻文件類型的資源 id
                final int typesResId = intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // -->須將擴展後的播放列表保存到文件的文件名
                final String filename = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME");               
                // An empty filename turns saving off, but a missing one does not, since
                // "".equals(null) is false. With the flag set, savePlaylist then rejects the null
                // name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // 擴展播放列表
                Playlist expanded = null;
                // 如果已經被取消
                if (this.cancelled) {
                    // 設置播放器服務的狀態為：取消擴展
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // 發送錯誤廣播
                    this.sendErrorBroadcast(null, current.id);
                    // Returns before any expander is made, so the cancelled status set just above
                    // is final for this intent.
                    return;
                }
                // 如果傳入的播放列表對象不為空
                else if (current != null) {
                    // 從上下文中，獲得對應的 Resouces 實例對象
                    final Resources resources = this.getResources();
                    // 如果這個 Resources 實例對象不為空
                    if (resources != null) {
                        // 創建一個新的 PlaylistExpander 實例對象
                        this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                        // 如果這個實例對象不為空
                        if (this.expander != null) {
                            // 從資源中獲得須添加到播放列表中的每首音頻數據的文件路徑
                            final String[] files = resources.getStringArray(filesResId);
                            // 從資源中獲得須添加到播放列表中的每首音頻數據的標題
                            final String[] titles = resources.getStringArray(titlesResId);
                            // 從資源中獲得須添加到播放列表中的每首音頻數據的描述
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            // 從資源中獲得須添加到播放列表中的每首音頻數據的類型
                            final String[] types = resources.getStringArray(typesResId);
                            // 將須擴展的播放列表的部分屬性配置到該實例對象中
                            final Playlist.PlaylistExpander expander = this.expander;
                            // Id and name go in through the constructor. Title, author,
                            // description and image URL are copied here from the current playlist
                            // before the tracks from the four resource arrays are added.
                            expander.title = current.title;
                            expander.author = current.author;
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            // 擴展播放列表
                            expanded = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // 如果擴展已經被取消
                if (this.expander != null && this.expander.isCancelled()) {
                    // 設置播放器服務的狀態為：取消擴展
                    this.setStatus(LoadStatus.CANCELLED_EXPANDING);
                    // 發送錯誤廣播
                    this.sendErrorBroadcast(null, playlistId);
                }
                // 除此之外
                else {
                    // 如果擴展成功
                    if (expanded != null) {
                        // 設置播放器的狀態為：已擴展
                        this.setStatus(LoadStatus.EXPANDED);
                        // 通知音頻服務
                        AudioService.onPlaylistExpanded(expanded);
                        // 如果擴展後有播放列表生成
                        if (expanded != null) {
                            // 創建一個 Intent
                            final Intent broadcast = new Intent();
                            // 設置其 Action 為：PLAYLIST_EXPANDED
                            broadcast.setAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            // 為 Intent 設置默認的 category
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // 將生成的播放列表保存到全局變量中
                            Audio548325_PlaylistManager.playlist = expanded;
                            // 設置該廣播攜帶的額外數據
                            // -->播放列表對象的 id
                            broadcast.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            // 發送廣播
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // 如果須將擴展後的播放列表保存到文件
                        if (saveAfterExpanding) {
                            // 保存播放列表
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    // 除此之外
                    else {
                        // 設置播放器的狀態為：擴展錯誤
                        this.setStatus(LoadStatus.ERROR_EXPANDING);
                        // 發送錯誤廣播
                        this.sendErrorBroadcast(null, playlistId);
                    }
                }
            }
            // 除此之外
            else {
                // 設置播放器的狀態為：擴展錯誤
                this.setStatus(LoadStatus.ERROR_EXPANDING);
                // 發送錯誤廣播
                this.sendErrorBroadcast(null, null);
            }
        }
        // 處理保存的 Intent
        else if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.SAVE".equals(action)) {
            // 設置播放器服務的狀態為 SAVING
            this.setStatus(LoadStatus.SAVING);
            // 從 Intent 中解析出需要保存播放列表的文件名
            final String filename = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME");
            // 獲取當前的播放列表
            final Playlist current = Audio548325_PlaylistManager.playlist;
            // 保存播放列表
            this.savePlaylist(current, filename);
        }
        // 處理取消的 Intent
        else if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.CANCEL".equals(action)) {
            
        }
    }
    
    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only see it after the
     * running intent finishes. It sets the flag, marks the store CANCELLED, cancels the expander
     * and asks the service to stop. The worker notices these changes wherever it next checks them.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to IntentService, which queues it for
        // onHandleIntent and returns its default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
