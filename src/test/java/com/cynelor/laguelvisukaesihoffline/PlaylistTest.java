/*
 * Exercises Playlist navigation and the playlist manager service under Robolectric. The first
 * three tests build an in-memory list with tracks and check what next and previous return for each
 * repeat and shuffle mode. The manager tests send LOAD and EXPAND intents built by request. They
 * collect every reply broadcast through answers and read the newest reply with last, so each
 * step's outcome is checked in order. The final test runs the same load, expand and save path
 * through a screen subclass whose track types include a remote entry.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The manager's action and broadcast names are this prefix plus "action." or "broadcast." and
     * a short name. Both request and answers build names from it, so it must match the service's
     * names exactly.
     */
    private static final String MANAGER = "com.cynelor.laguelvisukaesihoffline.Audio548325.PlaylistManager.";
    /**
     * Prefix for every extra the manager reads or sends, such as FILENAME, STATUS, the resource-id
     * extras and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.cynelor.laguelvisukaesihoffline.PlaylistManager.extra.";

    /**
     * Builds a list of count asset tracks with files t0.wav, t1.wav and so on, and titles T0, T1
     * and so on. The first test shows that a stored path comes out under the "Audio548325" folder,
     * for example "Audio548325/t2.wav".
     */
    private static Playlist tracks(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio548325/test", "test");
        for (int i = 0; i < count; i++) {
            expander.addTracks(new String[]{"t" + i + ".wav"}, new String[]{"T" + i}, new String[]{""}, new String[]{"asset"});
        }
        return expander.build();
    }

    @Test
    public void sequentialListStopsAtItsEndsWithRepeatOff() {
        Playlist playlist = tracks(3);
        // On a fresh three-track list a manual next lands on 0. Previous at the first track stays
        // at 0 instead of wrapping, because repeat is off.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last track with repeat off, both MANUAL and AUTOMATIC next return -1. The current
        // index stays at 2 and is not reset.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Audio548325/t2.wav", playlist.getCurrentItem().path);
    }

    @Test
    public void repeatModesDecideWhatFollows() {
        Playlist playlist = tracks(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from index 2 of 3, automatic next goes to 0, and previous
        // from 0 goes back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK only holds automatic advance: AUTOMATIC next stays on 2, while a MANUAL next
        // still moves on and wraps to 0.
        assertEquals(2, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void shuffleWalksItsOwnOrderFromTheCurrentTrack() {
        Playlist playlist = tracks(5);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle is called after the current index and mode are set, and the order it builds must
        // begin with the current track 3.
        playlist.shuffle();
        assertEquals(3, (int) playlist.shuffleOrder.get(0));
        List<Integer> walked = new ArrayList<>();
        walked.add(3);
        // Four manual steps visit the rest of shuffleOrder in sequence, so the walk must equal
        // that order. Previous from the last entry then returns the fourth entry, walked.get(3).
        for (int i = 1; i < 5; i++) {
            walked.add(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        assertEquals(playlist.shuffleOrder, walked);
        assertEquals(walked.get(3).intValue(), playlist.previous());
    }

    /**
     * Returns a live list that fills as manager broadcasts arrive, so tests can index replies by
     * their order of arrival.
     */
    private static List<Intent> answers(Context context) {
        final List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        return answers;
    }

    private static Intent request(Context context, String action, String filename) {
        // An explicit intent aimed at the manager service that carries only FILENAME. Callers add
        // any other extras.
        Intent intent = new Intent(MANAGER + "action." + action, null, context, Audio548325_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static String last(List<Intent> answers) {
        // Strips the broadcast prefix so assertions compare short names such as "PLAYLIST_SAVED".
        return answers.get(answers.size() - 1).getAction().replace(MANAGER + "broadcast.", "");
    }

    @Test
    public void managerLoadsExpandsAndSaves() {
        Host host = new Host();
        List<Intent> answers = answers(host.app);

        // No saved file exists yet, so the first LOAD answers PLAYLIST_NOT_LOADED with STATUS
        // NOT_FOUND. That reply is the first broadcast, hence index 0.
        host.app.startService(request(host.app, "LOAD", "Audio548325_playlist.json"));
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED", last(answers));
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra(EXTRA + "STATUS"));

        // An empty list that carries only a snapshot id is installed both as the manager's current
        // playlist and in AudioService. This lets the test see the expansion's result through the
        // service.
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(host.app);
        shell.snapshotId = "Audio548325/playlist_990758_636870_548325";
        Audio548325_PlaylistManager.setCurrentPlaylist(shell.build());
        host.service(AudioService.class).setPlaylist(Audio548325_PlaylistManager.getCurrentPlaylist());
        Intent expand = request(host.app, "EXPAND", "Audio548325_playlist.json");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548325_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548325_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548325_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548325_track_types);
        // With this flag the manager sends PLAYLIST_EXPANDED as the second broadcast, then
        // PLAYLIST_SAVED, and writes the file. The expanded list holds the 3 tracks from the
        // resource arrays.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(expand);
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", answers.get(1).getAction().replace(MANAGER + "broadcast.", ""));
        assertEquals("PLAYLIST_SAVED", last(answers));
        assertTrue(host.app.getFileStreamPath("Audio548325_playlist.json").exists());
        Playlist expanded = Audio548325_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());

        // Clearing the current playlist makes the next LOAD read the saved file. Its items must
        // equal the expanded ones, and the status must read FRESH.
        Audio548325_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(request(host.app, "LOAD", "Audio548325_playlist.json"));
        host.settle();
        assertEquals("PLAYLIST_LOADED", last(answers));
        assertEquals(expanded.items, Audio548325_PlaylistManager.getCurrentPlaylist().items);
        assertEquals(LoadStatus.FRESH, Audio548325_PlaylistManager.getStatus(host.app));

        // An empty file name yields an ERROR broadcast with STATUS ERROR_LOADING rather than
        // PLAYLIST_NOT_LOADED.
        host.app.startService(request(host.app, "LOAD", ""));
        host.settle();
        assertEquals("ERROR", last(answers));
        assertEquals("ERROR_LOADING", answers.get(answers.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anOldSavedCopyIsStale() throws Exception {
        Host host = new Host();
        List<Intent> answers = answers(host.app);
        // Writes a one-track store straight to a private file, without going through the manager.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(tracks(1));
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(host.app.openFileOutput("old.json", 0))) {
            store.write(out);
        }
        Intent load = request(host.app, "LOAD", "old.json");
        // A maximum age of 1 ms plus a 5 ms sleep makes the file older than allowed. LOAD then
        // answers PLAYLIST_NOT_LOADED with STATUS STALE.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Thread.sleep(5);
        host.app.startService(load);
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED", last(answers));
        assertEquals("STALE", answers.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * The screen with a remote track among its own, which makes its list expandable.
     */
    public static class RemoteTracksScreen extends Audio548325 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once, on first use. Only the track types array is replaced, giving asset,
            // asset, url. Every other array id falls through to the real lookup.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(getClassLoader()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.Audio548325_track_types
                                ? new String[]{"asset", "asset", "url"} : super.getStringArray(id);
                    }
                };
                // Shares the base resources' implementation so that every other lookup resolves as
                // before.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    @Test
    public void anExpandableListIsExpandedSavedAndLoadedAgain() {
        Host host = new Host();
        ActivityController<RemoteTracksScreen> controller = Robolectric.buildActivity(RemoteTracksScreen.class).setup();
        host.settle();
        RemoteTracksScreen activity = controller.get();
        // Setup alone expands and saves the list, because of the remote track: the refresh item
        // exists, three rows show, the file is written and the status is SAVED.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.app.getFileStreamPath("Audio548325_playlist.json").exists());
        assertEquals(LoadStatus.SAVED, Audio548325_PlaylistManager.getStatus(host.app));

        // Refresh runs expansion again, and the status stays SAVED.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        host.settle();
        assertEquals(LoadStatus.SAVED, Audio548325_PlaylistManager.getStatus(host.app));
        controller.pause().stop().destroy();
        host.settle();

        // After the current playlist is cleared, a new screen shows the 3 tracks again. The test
        // also expects no service start to be left pending.
        Audio548325_PlaylistManager.setCurrentPlaylist(null);
        RemoteTracksScreen again = Robolectric.buildActivity(RemoteTracksScreen.class).setup().get();
        host.settle();
        assertEquals(3, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
