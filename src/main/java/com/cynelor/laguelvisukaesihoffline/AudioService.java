/*
 * Started and bound service that owns one MediaPlayer and the playlist being played.
 * onStartCommand turns the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions into play, resume, pause
 * or stop. play builds a fresh player for each track and prepares it asynchronously; onPrepared
 * starts it, and onCompletion asks the playlist for the next track. Every state change is mirrored
 * into the playlist's playerState and sent as a local broadcast, as are track, text, position and
 * error events. A static instance lets loading code hand in a new copy of the list, which is
 * applied on the main thread.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer. Clients bind to it and send it the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions; it tells them what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped until play is called; Preparing between prepareAsync and onPrepared; Playing or
     * Paused only while a prepared player exists.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.cynelor.laguelvisukaesihoffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Counts every call to fail; nothing in this class resets it.
     */
    public int errorCount;
    private boolean autoResume;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * A PLAY for a list this service does not hold waits here until that list is loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 means "play the current track" once the list arrives, because play treats any negative
     * index that way.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivered null intent matches no branch and simply returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Playback is deferred only when the request names a list, carries a way to load it,
            // and that list is not the one held now. takePlaylist later plays pendingTrackIndex.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                if (title != null) {
                    // The title is shown at once, before the list has loaded.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later load of that list will
                    // not start playback.
                    pendingPlaylistId = null;
                }
            } else if (state != State.Paused || index >= 0 && !currentItem.equals(playlist.getItem(index))) {
                play(index);
            } else {
                resume();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next move the playlist's current index. When they return -1, playback
            // is left as it is.
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks a user skip, as opposed to the AUTOMATIC advance at a track's end.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the system does not recreate the service just to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    /**
     * A loaded or expanded copy of a list replaces the list being played, keeping its current
     * track; a list that a PLAY waits for is played.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // The change is posted to the main looper, so it is applied on the main thread
            // whatever thread calls this.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {
        // A list that a PLAY is waiting for takes priority over the same-list check, and starts
        // playback at the saved index.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        } else if (loaded.isSameAs(playlist)) {
            int index = loaded.items.indexOf(currentItem);
            loaded.setCurrentIndex(index != -1 ? index : playlist.getCurrentIndex());
            loaded.repeatMode = playlist.repeatMode;
            loaded.shuffleMode = playlist.shuffleMode;
            setPlaylist(loaded);
        }
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The list is told the current state right away, because setState only updates the list
        // held at the moment it runs.
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isPrepared() {
        // Preparing does not count as prepared, so position, duration and seek wait for
        // onPrepared. For example, getDuration returns -1 until then.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // URL and live-stream tracks count as streaming; asset and file tracks do not.
        return currentItem != null && (currentItem.type == AudioItem.Type.URL || currentItem.type.isLiveStream());
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position and goes out as soon as seekTo is
            // called, not when the seek finishes.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or the current track (the first when there is none) for -1.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (index < 0) {
            // A negative index means the current index, or 0 when that is negative too; for
            // example, a current index of -1 gives 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // A null current item returns before releasePlayer, leaving any old player untouched.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so at most one exists at a time.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED goes out before preparation starts, so clients learn of the new track even
        // if it then fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder inside the assets. For example,
                // folder music and uri a.mp3 open music/a.mp3; without a folder the uri is used as
                // is.
                String source = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // When setDataSource throws, this line is skipped and the catch goes straight to fail,
            // so the state moves to Stopped without passing through Preparing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void resume() {
        // Only a paused player resumes; in any other state this does nothing.
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Stopping also clears the now-playing text that clients show.
        setNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops on a track that can't be played and tells the clients why.
     */
    private void fail(AudioItem item) {
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        Intent intent = broadcast("ERROR");
        // The message names the track's title, or its uri when the title is null.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to play " + (item.title != null ? item.title : item.uri));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player starts as soon as preparation ends; there is no "prepared but waiting" state.
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes pick the next track; with none,
     * playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the AUTOMATIC advance returns -1, there is no next track, so playback stops and the
        // text is cleared.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // The broadcast is sent even when the state is unchanged; for example, stop after stop
        // sends Stopped twice.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // The default category is added so that receivers whose filters list it still match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
