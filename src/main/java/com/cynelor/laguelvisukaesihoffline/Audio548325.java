/*
 * Shows one audio playlist in a RecyclerView with a control bar, and plays it through AudioService
 * while AudioCacheService keeps track of downloaded copies. The playlist is either built at once
 * from four string arrays in onCreate or loaded and expanded by Audio548325_PlaylistManager, whose
 * broadcasts swap in the new list, pass it to the service through applyPlaylist and redraw the
 * views. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves an expandable playlist and undoes each binding and registration, so a change to one method
 * must be mirrored in the other. Shuffle and repeat modes live in a named preferences file and are
 * pushed to both the screen's and the service's playlist. Context menu actions cover sound
 * settings through SetRingtoneService after write-settings and storage permissions, sharing, cache
 * downloads and deletes, playback commands and a track info dialog filled by background lookup
 * tasks.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio548325 extends AndromoActivity implements View.OnClickListener,
                                                                   AudioListAdapter.OnTrackClickListener,
                                                                   AudioListAdapter.OnTrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when the class is not listed, and it is passed to ActivityTitles.get for the fallback
     * share text.
     */
    private         int                 activityIndex               = -1;
    protected       RecyclerView        recycler;
    protected       LinearLayoutManager layoutManager;
    /**
     * Set only while onCreateOptionsMenu keeps the refresh action; startRefreshSpin treats null as
     * a menu not yet built and defers the spinner through refreshPending.
     */
    private         MenuItem            refreshItem;
    /**
     * The list this screen shows and plays from; onServiceConnected replaces it with the playlist
     * the service returns when the two match by isSameAs, so the rows then read the service's own
     * object.
     */
    private         Playlist            playlist;
    /**
     * Taken from the binder's reference on connection; null before the first connection and after
     * onDestroy, so each use checks it.
     */
    private         AudioService        audioService;
    private         SeekBar             seekBar;
    private         TextView            currentTimeView;
    private         TextView            totalTimeView;
    private         TextView            titleView;
    private         ImageButton         playButton;
    private         ImageButton         pauseButton;
    /**
     * Sound type waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm, matching the
     * context menu groups and the permission request codes; -1 means nothing is pending. Every
     * outcome of a dialog or permission result clears it.
     */
    private         int                 pendingRequestCode      = -1;
    /**
     * Playlist position the pending sound type applies to, kept so onRequestPermissionsResult and
     * onActivityResult can finish the action; -1 when nothing is pending.
     */
    private         int                 pendingTrackIndex       = -1;
    private         StreamType          streamType              = StreamType.STREAM;
    private         Toast               toast                   = null;
    /**
     * Tint for the active controls; applyToolbarColor recomputes it from the swatch or the toolbar
     * theme, and the starting value stays only when neither supplies a color.
     */
    private         int                 accentColor             = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when off; applyToolbarColor derives it from
     * accentColor.
     */
    private         int                 inactiveColor           = -536870913;
    private         int                 toolbarColor;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private         boolean             serviceBound            = false;
    /**
     * Set when a bind is requested; onStart binds only when this and serviceBound are both false,
     * and onStop unbinds when either is set and clears both.
     */
    private         boolean             serviceStartRequested   = false;
    /**
     * These four flags gate the context menu entries and the matching cases in
     * onContextItemSelected; nothing in this class changes them.
     */
    private         boolean             ringtoneEnabled         = true;
    private         boolean             notificationEnabled     = true;
    private         boolean             alarmEnabled            = true;
    private         boolean             shareEnabled            = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is forced onto the toolbar or
     * removed from the menu.
     */
    private         boolean             shareInMenu             = true;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between hidden and
     * shown.
     */
    private         boolean             blinkVisible            = false;
    /**
     * Created with the activity object, so runnables posted to it run on the main thread's looper;
     * the track info steps change dialogs through it.
     */
    private final   Handler             handler                 = new Handler();
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; it is saved
     * across recreation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private         String              statusText;
    private         int                 rotation                = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; whichever of onServiceConnected
     * or refreshList first has both a playlist and the service consumes it and resets it to -1.
     */
    private         int                 autoPlayTrack           = -1;
    /**
     * True when the playlist goes through Audio548325_PlaylistManager for loading, expanding and
     * saving instead of being built from the string arrays; saved across recreation.
     */
    private         boolean             playlistExpandable;
    private         boolean             autoPlayFirst;
    private         boolean             retainingInstance;
    /**
     * Whether the options menu keeps its refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private         boolean             needRefresh;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it sees this, and it survives recreation through the saved state.
     */
    private         boolean             refreshPending;
    private         LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters them and sets them back to null, so each registration is paired with one
     * removal.
     */
    private         AudioServiceReceiver audioReceiver;
    private         SetRingtoneReceiver ringtoneReceiver;
    private         PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest cache sync; onStop cancels it, and a new one replaces it each time the cache service
     * connects or refreshList runs with the cache bound.
     */
    private         Audio548325.CacheSyncTask cacheTask;
    /**
     * True between the cache connection's onServiceConnected and onStop or a disconnect;
     * refreshList starts a sync only while it is set.
     */
    private         boolean             cacheBound;
    private         AudioCacheService    audioCacheService;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binding callbacks for AudioService; the connection is bound in onStart and playTrack and
     * unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object; get() can give null, which each
            // later use in this callback allows for.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist comparison below, so the controls first show the state the
            // service already has.
            updateControls();
            // A service paused on this screen's list brings back the blinking time that onStop had
            // stopped.
            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // check if the audio service has a playlist, and if it's a different playlist than
            // the one we have
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service without tracks takes our list outright, with its error count and
                // auto-resume reset.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);

                    // set the new playlist on our list adapter
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    // The adapter must follow the switch, or the rows would still read the old
                    // object's current index.
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Autoplay waits until the playlist comparison is done, so the index applies to
                // the list the service will play; the request is consumed here and refreshList
                // will not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redraws shuffle and repeat from the stored modes now that the service is known.
            refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            // Points the cache service at the shared file audio_cache.dat. If it holds a map for a
            // different named file, that map is stored and saved under the old name before
            // switching; with a map but no file name, or with no map, it switches directly,
            // passing true only in the first of those two cases.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename != null && cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.setCurrentFile(cacheFilename, true);
                        } else {
                            AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.setCurrentFile(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // merge the activity's own cache file into the shared one
            cacheService = audioCacheService;
            // Skipped when isNotFound reports the per-screen file absent or when it is already the
            // current file; AudioCacheLoader receives the name and the MERGE_AND_DELETE flag.
            String oldCacheFilename = "Audio548325_cache.dat";
            if (oldCacheFilename != null && oldCacheFilename.length() > 0) {
                if (!AudioCacheService.isNotFound(cacheService, oldCacheFilename)) {
                    if (!oldCacheFilename.equals(cacheService.currentFilename)) {
                        Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                        loadIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.FILENAME", oldCacheFilename);
                        loadIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(loadIntent);
                    }
                }
            }
            // The sync reads audioCacheService, so it starts here once the service is known and
            // not only from refreshList.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548325.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Lets refreshList skip syncing while the cache service is gone.
            cacheBound = false;
            cacheListener = null;
        }
    };


    private AudioCacheListener cacheListener;

    // blinks the current time while playback is paused
    private RepeatingTimer blinker = new RepeatingTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // The label is looked up lazily by setCurrentTime, so a tick before that does
                    // nothing.
                    if (currentTimeView == null) {
                        return;
                    }
                    currentTimeView.setVisibility((blinkVisible) ? TextView.VISIBLE : TextView.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            });

    /**
     * Keeps the seek bar and time label in step during playback, rescheduling itself once a
     * second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is nulled in onStop, which ends the loop once the activity stops.
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // -1 means the service has no position, which is shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeUtils.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            // Reposts only while playing; updateControls starts the loop again when playback
            // resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareInMenu forces the share action onto the toolbar with its icon; otherwise the action
        // is removed from the inflated menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is kept so startRefreshSpin can attach the spinner later; a
        // spin requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked shuffle and repeat entries follow the
     * stored modes even after changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItemId = R.id.shuffle_mode_off;
                } else {
                    subMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    // OFF and any other value check the repeat-off entry.
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Answers with the no_current_track message in every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then forces a fresh expansion, which also starts the
                // spinner.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle cases leave handled false, so after the mode changes the item still
            // reaches the superclass handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item is passed on to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";
                // Prefers the service's now-playing text while a track is prepared, ignoring the
                // no_track placeholder; for example title Song A with a shareable uri gives the
                // listening_to text for Song A followed by a space and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    // append the item's uri where it should be shared as well
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem track = playlist.getCurrentItem();
                            message = describeTrack(track);
                        }
                    }
                }
                // An empty message falls back to the activity title from ActivityTitles.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            // Stopping goes through an intent carrying the service's stop action rather than a
            // direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Handled items return true; anything else gets the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for one track: the title, then album, artist and year in parentheses
     * separated by commas with empty parts left out, then the uri when shouldShareUri allows it.
     * For example title Rain, no album, artist Ana and year 1999 give Rain (Ana, 1999). A track
     * without a title is described by its uri alone, a null track leaves the description empty,
     * and the result always goes through the listening_to format.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (track.shouldShareUri()) {
                    // The space is added only when text precedes the uri.
                    description += ((description.length() > 0) ? " " : "") + track.uri;
                }
            } else {
                String source = track.uri;
                if (source != null && source.length() > 0) {
                    description = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Starts setting a track as a sound. Type and index are stored first because permission
     * dialogs and callbacks finish the work later; with storage permission already granted it
     * dispatches at once and clears them.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, a confirm dialog asks first and only its positive
            // button requests the permission; the negative button, any other button and cancel
            // drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                android.content.DialogInterface.OnClickListener clickListener =
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548325.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                showConfirmDialog(message, clickListener,
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The sound type doubles as the request code, so onRequestPermissionsResult can
                // tell which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
            return;
        }
        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing.
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Finishes a pending sound setting once the storage permission is answered. The request code
     * is the sound type; a denied or empty result does nothing, unknown codes go to the
     * superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted - perform the action
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission granted - perform the action
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - perform the action
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
     * live stream, and for ringtones a phone; the first failure shows a toast and stops. Only then
     * does SetRingtoneService receive the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem trackItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            trackItem = playlist.getItem(trackIndex);
        }

        if (trackItem == null) {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
        ringtoneIntent.putExtra("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null
                || telManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Display name for a RingtoneManager type, used in toasts; only ringtone, notification and
     * alarm are accepted, and anything else throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Sets up in order the broadcast manager that onStart needs, the music controls, the list,
     * this class's index, saved state, the autoplay request and then the playlist, which is either
     * built here or left to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548325_activity_title);

        // The music controls are inflated into the stub; a null result hides the stub.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            if (stubView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons may already be cached, so they are looked up only when null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by full name: an entry Audio548325 matches
        // getPackageName() plus a dot plus Audio548325. If the loop runs off the end, index equals
        // the array length and becomes -1.
        if (activityIndex == -1) {
            String[] activityClasses
                    = getResources().getStringArray(
                    R.array.activity_000_classes);
            String className = getClass().getName();
            int index;
            for (index = 0; index < activityClasses.length; ++index) {
                if (className.equals(getPackageName() + "." +
                        activityClasses[index])) {
                    break;
                }
            }
            if (index == activityClasses.length) {
                index = -1;
            }
            activityIndex = index;
        }

        boolean isShowing = false;
        // A non-null trackInfoItem means a track info lookup was under way when the state was
        // saved.
        if (savedInstanceState != null) {
            // restore any instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                isShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen through setTrackTitle, so statusText and the
            // view agree.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen does not play the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so nothing is requested again here.
        if (!Audio548325_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists are loaded from Audio548325_playlist.json through the manager; the
            // maximum age is 0 when the track info dialog was showing or being fetched, and
            // DateUtils.DAY_IN_MILLIS otherwise.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || isShowing ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built right away from the four track string arrays with
                // the stored shuffle and repeat modes, and shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.snapshotId = "Audio548325/playlist_990758_636870_548325";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;
                Resources res = getResources();
                String[] trackFiles = res.getStringArray(
                        R.array.Audio548325_track_files);
                String[] trackTitles = res.getStringArray(
                        R.array.Audio548325_track_titles);
                String[] trackDescriptions = res.getStringArray(
                        R.array.Audio548325_track_descriptions);
                String[] trackTypes = res.getStringArray(
                        R.array.Audio548325_track_types);
                expander.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated screen keeps the restored
            // needRefresh and playlistExpandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            // The menu is not built yet, so this spinner request is normally deferred through
            // refreshPending.
            if (Audio548325_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Fills accentColor and inactiveColor from the toolbar theme before any indicator is
        // tinted; onToolbarSwatchReady can replace them later.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Shows the current playlist and restarts follow-up work: the adapter gets the list, the list
     * scrolls to the position savePosition stored, a cache sync starts when the cache service is
     * bound, and a pending autoplay runs.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPrefs, which holds the
        // modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && cacheBound) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

        // Autoplay needs both the list and the bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track starts only when the service is stopped, or paused on a different
        // playlist, so playback of this same list is not interrupted; the request is dropped
        // either way.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayFirst) {
                return;
            }

            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    /**
     * Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys written by
     * setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cynelor.laguelvisukaesihoffline.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode. Because the default given to getString is OFF, the fallbacks
     * to the playlist, then the service, then OFF are reached only when no preferences object
     * comes back; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode repeat = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(name);
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same scheme as getRepeatMode for shuffle, with SEQUENTIAL as the default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is saved here so refreshList can scroll back when the screen returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes the first completely visible row, plus the playlist's player state and current index,
     * to this activity's preferences.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 comes back when no row is completely visible, for example with an empty list, and is
        // stored as 0.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", index);
                if (playlist != null) {
                    edit.putString("playerState",
                            playlist.playerState.name());
                    edit.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * Back from being stopped, an expandable playlist is refreshed: an EXPANDED status triggers a
     * new expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetTimer();
            LoadStatus status = Audio548325_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate restores. The info dialog's scroll offset is saved only while
     * the dialog shows and its view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save any instance state
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers, all undone by onStop. updateControls runs
     * at the end, so until the player connects the controls show no track.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // The player bind carries the START action and player type 0; the flag is set before the
        // call so onStop unbinds even if the connection has not arrived yet.
        if (!serviceBound && !serviceStartRequested) {
            // Start up the music service
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.cynelor.laguelvisukaesihoffline.audio.action.START",
                                                      null, this, AudioService.class);
            serviceIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection then switches
        // cache files and starts a sync.
        if (!cacheBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All five player broadcasts go to AudioServiceReceiver, which ignores them unless this
        // screen's list is the one playing.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cynelor.laguelvisukaesihoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.cynelor.laguelvisukaesihoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager results for loading, expanding, saving and errors reach PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Asks the manager to load Audio548325_playlist.json, passing the maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.LOAD",
                null, this, Audio548325_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME",
                        "Audio548325_playlist.json");
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Requests a full expansion. A playlist with the snapshot id and current modes but no tracks
     * is handed to the manager as its current playlist, the four track arrays go by resource id,
     * the manager is told to save after expanding, and the spinner starts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548325_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.snapshotId = "Audio548325/playlist_990758_636870_548325";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // This local list shadows the field; the screen's playlist changes only when
        // PLAYLIST_EXPANDED arrives.
        Playlist playlist = expander.build();
        Audio548325_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio548325_track_files);
        expandIntent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio548325_track_titles);
        expandIntent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio548325_track_descriptions);
        expandIntent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio548325_track_types);

        expandIntent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME",
                              "Audio548325_playlist.json");
        expandIntent.putExtra(
                "com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpin();
    }

    /**
     * Hands the screen's playlist to the manager as its current one and asks it to write
     * Audio548325_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.action.SAVE",
                null, this, Audio548325_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.FILENAME",
                "Audio548325_playlist.json");
        Audio548325_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Undoes everything onStart set up, saving an expandable playlist first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is queued while the manager is saving, or while it is expanding, since
        // expandPlaylist asks for a save after expanding.
        if (playlistExpandable &&
            !Audio548325_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync stop at its next isCancelled check and keeps its result from
        // reaching the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Only unbinds, even a bind still pending; playback continues in the service. Both flags
        // are reset so onStart binds again.
        if (serviceBound || serviceStartRequested) {
            // Do *not* stop the audio service when quitting, but unbind from it
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes updateControls and setTrackTitle look them up again; a
        // null seekBar also ends progressUpdater.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
        // The blink starts again when onStart's bind connects to a paused service.
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track info lookup and drops the service reference before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that brings the cache service's records in line with the files on storage
     * and with what the player is doing. It returns true when any record changed, and only then
     * does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads it without a check.
         */
        Audio548325 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean updatePlaylistView = false;
            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, because the pass only checks that cached files
                // exist.
                boolean hasExternalStorage =
                        Environment.MEDIA_MOUNTED.equals(state)
                                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean useWifiOnly = Toolkit.useDownloadWifiOnly();
                // With the player bound, playback state is reconciled as well; otherwise only the
                // file checks in the second loop run.
                if (activity.audioService != null) {
                    boolean isSamePlaylist
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = null;
                    // For a different playlist AudioItem.empty() is used; isPlaying only affects
                    // records when isSamePlaylist is also true.
                    if (isSamePlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Checked per track, so a cancel from onStop ends the loop between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        boolean isPlaying = false;
                        if (playingItem != null && item.uri != null) {
                            if (playingItem.uri != null) {
                                // Both uris are normalized and compared ignoring case to find the
                                // playing track.
                                String playingUrl = AudioItem.normalizeUri(item.uri);
                                isPlaying = playingUrl.equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }
                        }

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem downloadItem = activity.audioCacheService.getItem(url);
                            // A cached flag whose file is gone, or whose storage is unavailable,
                            // is cleared.
                            if (downloadItem.cached) {
                                if (!hasExternalStorage
                                        || !activity.hasCachedFile(downloadItem.filename)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    updatePlaylistView = true;
                                }
                            } else if (downloadItem.state == CacheItem.State.DOWNLOADED) {
                                // A finished download gets its cached flag when its file exists
                                // and falls back to NONE when it does not.
                                if (!hasExternalStorage
                                        || !activity.hasCachedFile(downloadItem.filename)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                updatePlaylistView = true;
                            }

                            CacheItem.State itemState = downloadItem.state;
                            // With the wifi-only setting on, queued items that are downloadable
                            // and not live streams are passed to download.
                            if (useWifiOnly && itemState == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (itemState == CacheItem.State.PLAYING ||
                                       itemState == CacheItem.State.STREAMING) {
                                // A PLAYING or STREAMING record for any track other than the one
                                // playing from this list is reset to STOPPED.
                                if (!isSamePlaylist || !isPlaying) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.STOPPED);
                                    updatePlaylistView = true;
                                }
                            }
                        }

                        // The playing track's record then follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isSamePlaylist && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.PLAYING);
                                }
                                updatePlaylistView = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.PAUSED);
                                    updatePlaylistView = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; continue skips tracks whose
                    // record needs no change, so updatePlaylistView reports real changes only.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService
                                .hasItem(url)) {
                            CacheItem downloadItem
                                    = activity.audioCacheService.getItem(url);

                            if (downloadItem.cached) {
                                if (!hasExternalStorage
                                        || !activity.hasCachedFile(downloadItem.filename)) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (downloadItem.state == CacheItem.State.DOWNLOADED) {
                                if (!hasExternalStorage
                                        || !activity.hasCachedFile(downloadItem.filename)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
                                } else {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                            } else {
                                continue;
                            }
                            updatePlaylistView = true;
                        }
                    }
                }
            }
            return updatePlaylistView;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, a pass with no changes or a missing list leaves the rows as they
            // are.
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean hasCachedFile(String filename) {
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String path = audioCacheService.getFilePath(filename);
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies player broadcasts to the controls; each broadcast is ignored unless the service
     * plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.cynelor.laguelvisukaesihoffline.broadcast.STATE_CHANGED".equals(action)) {
                String type = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.STATE");
                intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(type);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking
                    // and blanks any real title; the placeholder title is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes all controls, which also restarts progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    // Preparing already shows the pause button and takes the new now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Each state change redraws the rows, which show per-track state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelor.laguelvisukaesihoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updateControls looks it up again, and
                // positions received meanwhile are dropped.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.cynelor.laguelvisukaesihoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeUtils.formatTime(progress));
                }
            } else if ("com.cynelor.laguelvisukaesihoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped and a
                // real title is shown, new text blanks the title instead of replacing it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.cynelor.laguelvisukaesihoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED needs no work here; an ERROR broadcast shows its message in the
                // title line.
                if ("com.cynelor.laguelvisukaesihoffline.broadcast.ERROR".equals(action)) {
                    String message = intent.
                            getStringExtra("com.cynelor.laguelvisukaesihoffline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.cynelor.laguelvisukaesihoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the field is replaced: true when the service has no list or has the
                // one about to be replaced, and only ever with a non-null audioService.
                boolean isSamePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = true;
                }
                // The stored modes override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist moves the service to the new list where it fits, then the
                    // rows, indicators and file are refreshed; the save writes the list with the
                    // stored modes.
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    savePlaylist();

                    // isSamePlaylist was only set with a non-null audioService.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion.
                expandPlaylist();
            } else if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load without the save, since expandPlaylist asked the manager to
                // save after expanding; the spinner stops even when no list arrived.
                boolean isSamePlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548325_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModes();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshSpin();
            } else {
                if (!"com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // STATUS names a LoadStatus; only ERROR_EXPANDING stops the spinner, which
                        // runs during expansions.
                        String status = intent.getStringExtra("com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            LoadStatus loadStatus = LoadStatus.valueOf(status);
                            switch (loadStatus) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:

                                    break;

                                case ERROR_EXPANDING:
                                    stopRefreshSpin();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The time labels and title view are looked up on first use and cached; a missing view makes
     * these calls show nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even without a view, so the text survives into saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Plays one position: the index is stored on the screen's list, the item is looked up through
     * the adapter's list, and without an item nothing more happens. The service then gets this
     * list and a play intent with TRACK_INDEX.
     */
    private void playTrack(int index) {
        if(playlist != null){
            playlist.setCurrentIndex(index);
        }

        AudioItem indexAudioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            indexAudioItem = adapter.playlist.getItem(index);
        }
        if (indexAudioItem == null) {
            return;
        }

        // Nothing is sent when the service was never connected.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again on the next title change.
            titleView = null;
            // audioService can outlive the binding after onServiceDisconnected; the play intent
            // then also serves to bind again.
            if (!serviceBound) {
                // Start up the music service
                serviceStartRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this list, and otherwise move this list's own
     * position.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the list's current index, or 0 without a list.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                // Moving the local position only redraws the rows; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles and confirms with a toast; the repeat button cycles OFF,
            // ONE_TRACK, ALL_TRACKS and back to OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else {
            if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lower-cases the fixed type, giving audio_event.
     */
    private static String getEventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; others are played through playTrack.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that isPhone counts as phones.
        if (ringtoneEnabled && isPhone()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Fields shown by the track info dialog; setTrackInfo or the lookup callbacks fill them,
     * onPrepareDialog(2) displays them, and they are kept across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is pending, which
     * onPrepareDialog(3) and onCreate check.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Live stream uri whose status page failed with a protocol error; isNewUrl compares against it
     * so that stream is not asked again. It is volatile and is written by the stream lookup's
     * error callback.
     */
    volatile String lastUrl;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and
     * onPrepareDialog(2) fills the views only when it is set.
     */
    boolean showingTrackInfo;
    String errorMessage;
    String infoPath;
    boolean infoReady;

    /**
     * The steps that the lookup's callbacks (Audio548325_StreamInfoCallback,
     * Audio548325_LocalTagsCallback and Audio548325_ShowUntaggedInfo) take on this screen.
     */
    static void showFetchedTrackInfo(Audio548325 activity, AudioItem item, TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo.metadata);
    }

    /**
     * Called when a lookup ends, so a finished task is not cancelled later.
     */
    static void clearInfoTask(Audio548325 activity) {
        activity.infoTask = null;
    }

    /**
     * Takes the description of the pending item, empty when there is none, and clears
     * trackInfoItem so the lookup no longer counts as pending.
     */
    static void takeTrackDescription(Audio548325 activity) {
        AudioItem item = activity.trackInfoItem;
        activity.trackDescription = item != null ? item.description : "";
        activity.trackInfoItem = null;
    }

    /**
     * The dialog opens scrolled to the top.
     */
    static void markTrackInfoShowing(Audio548325 activity) {
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
    }

    /**
     * True for a non-null uri that differs from lastUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastUrl);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
     * fills the fields and opens the info dialog scrolled to the top; setTrackInfo must run before
     * showDialog(2) because onPrepareDialog reads the fields.
     */
    private void showTrackInfo(
            final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Info dialog body, inflated once in onCreateDialog(2); onSaveInstanceState reads its scroll
     * view.
     */
    View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog, saved and restored and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Fills the dialog fields for a track. Without metadata only the item's title and description
     * are used. With metadata the stream title follows the item title after two line separators,
     * so Radio One with Live Set gives Radio One, a blank line, then Live Set; album, artist and
     * year are cleared.
     */
    private void setTrackInfo(
            final AudioItem item, final StreamMetadata metadata) {

        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackTitle = item.title;
            trackAlbum = "";
            trackArtist = "";
            trackShoutcast = "";
            trackYear = "";
            trackDescription = item.description;
            return;
        }

        String separator = System.getProperty("line.separator");
        String shoutcast;

        // append the stream title to the track title
        String metadataTitle = metadata.getTitle();
        if (metadataTitle.length() > 0) {
            trackTitle = item.title + separator + separator + metadataTitle;
        } else {
            trackTitle = item.title;
        }

        // parse the shoutcast values
        int id = metadata.serverStatus != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
        // The status block lists online or offline, current and unique listeners, peak listeners,
        // maximum listeners and bitrate, one per line; any non-zero serverStatus counts as online.
        shoutcast = getString(id) + separator;
        shoutcast += getString(R.string.metadata_current_listeners,
                metadata.currentListeners,
                metadata.uniqueListeners) + separator;
        shoutcast += getString(R.string.metadata_peak_listeners,
                metadata.peakListeners) + separator;
        shoutcast += getString(R.string.metadata_max_listeners,
                metadata.maxListeners) + separator;
        shoutcast += getString(R.string.metadata_bitrate,
                metadata.bitrate);
        trackAlbum = "";
        trackArtist = "";
        trackShoutcast = shoutcast;
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The running flag keeps repeated calls from posting the tick twice.
     */
    private void startBlink() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the time label has been looked up; otherwise it removes the pending tick
     * and shows the label again, since a stop can fall on a hidden phase.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.handler.removeCallbacks(blinker.task);
                blinker.running = false;
                currentTimeView.setVisibility(TextView.VISIBLE);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548325_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Before the refresh item exists only refreshPending is set, and onCreateOptionsMenu starts
     * the spinner later; otherwise a small progress bar replaces the item's view.
     */
    private void startRefreshSpin() {
        if (refreshItem == null) {
            refreshPending = true;
        } else {
            MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
            refreshPending = false;
        }
    }

    /**
     * refreshPending is cleared even without an item, so a later menu build does not start a stale
     * spinner.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * True when the service is known and plays a list that isSameAs this screen's; most control
     * actions and broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows one of play and pause; pause shows only when playing and this screen's list is active.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the control bar in line with the service. The seek bar is looked up on every call
     * because onStop drops it, and without it nothing changes; an inactive list resets everything
     * to the no-track state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // With a prepared track the bar's maximum is the duration, the title comes from the
        // service only when none or the placeholder is shown, both times are set with -1 shown as
        // 0:00, and progressUpdater starts while playing.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String timeString;
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = TimeUtils.formatTime(position);
            } else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTime(timeString);
            int duration = audioService.getDuration();
            timeString = (duration != -1) ? TimeUtils.formatTime(duration) : "0:00";
            setTotalTime(timeString);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // User drags seek the player only when this list is active, but the time label follows the
        // drag either way; programmatic progress changes are ignored.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromTouch) {
                        if (!fromTouch || audioService == null) {
                            return;
                        }

                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeUtils.formatTime(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Applies a shuffle mode to both the screen's list and the service's list, stores it under
     * PLAYLIST_MODE and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // For shuffle, the service list copies our order when it has no items or when our order
        // has one entry per service item, so both play the same order; for example 12 items and a
        // 12-entry order are copied, while a 10-entry order makes the service shuffle on its own.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null) {
                    // reuse our shuffle order when it fits the service's playlist
                    if (serviceList.items == null ||
                            serviceList.items.size() == 0 ||
                            playlist.shuffleOrder != null &&
                                    playlist.shuffleOrder.size() == serviceList.items.size()) {
                        if (playlist != null && playlist.shuffleOrder != null) {
                            serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            shuffled = true;
                        }
                    }
                }
                if (!shuffled) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE keeps the
     * current icon and uses the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies a repeat mode to the service and the screen's list, redraws the indicator, stores it
     * under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and unknown modes use the inactive tint, the other two the
     * accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView button = findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * One Toast object is reused, with its text updated for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share the listener, which tells them apart by the which argument; dismissing
     * with back calls the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        // negative button: android's "Cancel" text with the same listener
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks to open the system write-settings screen for this package; the positive button opens it
     * with request code 50 and onActivityResult finishes the pending action, while the negative
     * button, any other button and cancel drop it.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        android.content.DialogInterface.OnClickListener clickListener =
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.cynelor.laguelvisukaesihoffline"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        showConfirmDialog(message, clickListener,
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android M there is no write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission retries the pending action
     * through setSoundWithPermission, which still checks the storage permission; a refusal drops
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runs a track's context action: the item id is the track position and the group id the
     * action. Each handled group returns true even when its feature is off or nothing could be
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int actionId = item.getItemId();
        if (actionId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 need the write-settings permission first and the storage permission
            // next.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, actionId);
                    } else {
                        requestWriteSettings(1, actionId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, actionId);
                    } else {
                        requestWriteSettings(2, actionId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, actionId);
                    } else {
                        requestWriteSettings(3, actionId);
                    }
                }
                return true;
            // Share builds the text with describeTrack and falls back to the activity title.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(actionId);
                        if (shareItem != null) {
                            String message = describeTrack(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(intent);
                        } else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Info stores the track as pending and opens the progress dialog; onPrepareDialog(3)
            // then starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a track and plays it afterwards. The play intent names the track, this
            // list's id, the manager's action prefix and the title, and carries a second
            // PendingIntent that reloads Audio548325_playlist.json.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, because
                            // PendingIntents whose intents differ only in extras and share a
                            // request code are treated as one.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            // plays the track once the download has finished
                            Intent playIntent = new Intent(
                                    "com.cynelor.laguelvisukaesihoffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.cynelor.laguelvisukaesihoffline.extra.TRACK_INDEX", actionId);
                            playIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.cynelor.laguelvisukaesihoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio548325_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio548325_PlaylistManager.createLoadIntent(
                                    this, "Audio548325_playlist.json");
                            playIntent.putExtra(
                                    "com.cynelor.laguelvisukaesihoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, playIntent,
                                    0);
                            // Without a PendingIntent the download is not started and an error
                            // toast is shown.
                            if (pendingIntent == null) {
                                String errorMessage
                                        = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                return true;
            // Downloads without playing, the same way and with the same limits on downloadable and
            // live items.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionId);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                return true;
            // Cancels a download only while its record is QUEUED or DOWNLOADING, by a CANCEL
            // intent to FileDownloader with the uri, the current time and the cache file name.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(actionId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String url = audioItem.uri;
                        if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.State state = cacheService.cacheMap.getState(url);
                            if (state == CacheItem.State.QUEUED ||
                                    state == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.cynelor.laguelvisukaesihoffline.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both groups play the track through playTrack.
            case 14:
            case 15:
                playTrack(actionId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Sends the pause action, but only for the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(actionId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent resumeIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(resumeIntent);
                    }
                }
                return true;
            // Stops the service under the same condition as group 16.
            case 17:
                if (audioService != null &&
                        playlist != null) {
                    boolean isSameList =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(actionId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // Restarts a track: the playing current track is sought to 0 and its stored progress
            // reset; any other track only has its stored progress reset, which needs the cache
            // service. isSameList is reused to mean the rows need a redraw.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSameList =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isSameList && playlist.isCurrentIndex(actionId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String itemUrl = playlist.getUri(actionId);
                            audioCacheService
                                    .setItemProgress(itemUrl, 0);

                        }
                        isSameList = true;
                    } else if (audioCacheService != null) {
                        String itemUrl = playlist.getUri(actionId);
                        audioCacheService
                                .setItemProgress(itemUrl, 0);
                        isSameList = true;
                    } else {
                        isSameList = false;
                    }
                    if (isSameList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the track's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(actionId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.cynelor.laguelvisukaesihoffline.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the managed dialogs once: 2 is the info dialog, 3 the progress dialog shown during a
     * lookup. onPrepareDialog fills them each time they show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.
                        inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the info dialog before each showing, or starts the lookup when the progress dialog
     * shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView
                        = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View headingView
                        = trackInfoView.findViewById(R.id.artist_heading);
                View lineView
                        = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView
                        = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, status, description) shows its heading, line
                // and text only when its field is non-empty and is hidden otherwise.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                headingView
                        = trackInfoView.findViewById(R.id.album_heading);
                lineView
                        = trackInfoView.findViewById(R.id.album_line);
                TextView albumView
                        = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                headingView
                        = trackInfoView.findViewById(R.id.year_heading);
                lineView
                        = trackInfoView.findViewById(R.id.year_line);
                TextView yearView
                        = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                headingView
                        = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView
                        = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView
                        = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                headingView
                        = trackInfoView.findViewById(R.id.description_heading);
                lineView
                        = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView
                        = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out.
                        final ScrollView scrollView = trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // With no pending track the progress dialog has nothing to wait for; it is removed
                // in a posted runnable rather than during its own preparation.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                final AudioItem item = trackInfoItem;
                // A live stream whose uri equals lastUrl is not asked again and shows empty
                // metadata at once; other live streams are looked up with StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }
                    trackInfoItem = item;
                    final Audio548325_StreamInfoCallback fetchCallback = new Audio548325_StreamInfoCallback(this, item);

                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public final void onGettingTrackMetadata(
                                        final AudioItem trackItem,
                                        final StreamMetadata metadata) {
                                    fetchCallback.onTrackInfo(new TrackInfo(metadata));
                                }

                                @Override
                                public final void onErrorGettingTrackMetadata(
                                        final AudioItem trackItem,
                                        final String message,
                                        boolean isProtocolError) {
                                    infoTask = null;
                                    trackInfoItem = null;
                                    // A protocol error is reported as -3 and any other error as
                                    // -1.
                                    fetchCallback.onError(message, isProtocolError ? -3 : -1);
                                    // a bad status page is not asked for again
                                    if (isProtocolError) {
                                        lastUrl = item.uri;
                                    }
                                    if (handler != null) {
                                        handler.post(new Audio548325_ShowInfoError(Audio548325.this));
                                    }
                                }
                            };
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }

                // Local tracks are read with AssetInfoTask for assets and FileInfoTask otherwise;
                // found tags go to Audio548325_LocalTagsCallback, no tags to
                // Audio548325_ShowUntaggedInfo, and errors post Audio548325_ShowInfoError.
                trackInfoItem = item;
                TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener() {
                            @Override
                            public final void onGettingTrackMetadata(
                                    final AudioItem trackItem,
                                    final StreamMetadata metadata) {
                                // trackItem holds the local track's tags, null without any
                                if (trackItem != null) {
                                    new Audio548325_LocalTagsCallback(Audio548325.this, item).onMetadata(new TrackMetadata(trackItem));
                                } else {
                                    new Audio548325_ShowUntaggedInfo(Audio548325.this, item).run();
                                }
                            }

                            @Override
                            public final void onErrorGettingTrackMetadata(
                                    final AudioItem trackItem,
                                    final String message,
                                    boolean isProtocolError) {
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio548325_ShowInfoError(Audio548325.this));
                                }
                            }
                        };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String source = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined with the uri, so folder
                        // music and uri a.mp3 open music/a.mp3; an empty folder leaves the uri as
                        // it is.
                        if (folder != null && !"".equals(folder)) {
                            source = folder + "/" + source;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(source);
                        assetTask.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio548325_ShowInfoError(Audio548325.this));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                }
                break;

            default:
                break;

        }
    }

    /**
     * -1 means no swatch color: the music controls keep their background, and
     * applyToolbarColor(-1) takes the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls
                    = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);

    }

    /**
     * Sets accentColor from the swatch text color or the toolbar theme, derives inactiveColor from
     * it, and tints the control bar: accent for playback controls and texts, inactive for shuffle
     * and repeat.
     */
    private void applyToolbarColor(int textBackgroundColor) {
        // -1 means: take the colors from the toolbar theme
        if (textBackgroundColor == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = textBackgroundColor;
        }
        // Without a toolbar theme the inactive tint equals the accent.
        inactiveColor = accentColor;
        int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service when that does not take it off another
     * playlist. A service with no list, or with our old list, gets the new list as it is; a
     * service on a list that isSameAs the new one first has its current track located in the new
     * list; a service on an unrelated playlist is left untouched.
     */
    private void applyPlaylist(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            boolean serviceOnOldList = false;
            // serviceOnOldList is set when our old list is the service's own object, or equal to it
            // field by field. In that case the service is already on our list, so the new one
            // replaces it as it is.
            if (playlist != servicePlaylist) {
                // instanceof is false for a null field, so a missing old list never counts as the
                // service's.
                if (playlist instanceof Playlist) {
                    Playlist oldPlaylist = playlist;
                    if (ObjectUtils.equal(servicePlaylist.snapshotId, oldPlaylist.snapshotId) &&
                            ObjectUtils.equal(servicePlaylist.id, oldPlaylist.id) &&
                            ObjectUtils.equal(servicePlaylist.activityClassName, oldPlaylist.activityClassName) &&
                            ObjectUtils.equal(servicePlaylist.folder, oldPlaylist.folder) &&
                            ObjectUtils.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode) &&
                            ObjectUtils.equal(servicePlaylist.loadMode, oldPlaylist.loadMode) &&
                            ObjectUtils.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode) &&
                            ObjectUtils.equal(servicePlaylist.source, oldPlaylist.source) &&
                            ObjectUtils.equal(servicePlaylist.items, oldPlaylist.items) &&
                            ObjectUtils.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder)) {
                        serviceOnOldList = true;
                    }
                }
            } else {
                serviceOnOldList = true;
            }

            if (!serviceOnOldList) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // The service's index is trusted only when it points at the item the service
                // reports as current; otherwise the track is searched in the new list, first by
                // equals and then by uri ignoring case, so with no equal item a current uri b.mp3
                // is found at index 1 of a list a.mp3, B.MP3.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                        !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    // find the service's current track in the new playlist
                    AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (audioServiceCurrentItem != null) {
                        if (newPlaylist.items != null &&
                                audioServiceCurrentItem != null) {
                            int count = newPlaylist.items.size();
                            for (int i = 0; i < count; i++) {
                                if (audioServiceCurrentItem.equals(
                                        newPlaylist.items.get(i))) {
                                    currentIndex = i;
                                    break;
                                }
                            }
                        }
                        if (currentIndex == -1) {
                            String serviceCurrentUrl = audioServiceCurrentItem.uri;
                            if (newPlaylist.items != null &&
                                    serviceCurrentUrl != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (serviceCurrentUrl.
                                            equalsIgnoreCase(
                                                    newPlaylist.items.get(i).uri)) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index that was not found leaves the new list's current index unset.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes the service's player state before it is handed over.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }
}
