/*
 * Plays the three bundled tracks through the screen and AudioService under Robolectric, each track
 * decodable at 2000 ms. It checks the title, times, buttons and modes the screen shows. Clicks,
 * row taps and waits always end in host.settle(), so every assertion sees the app with no queued
 * work. wait() also moves the main looper's clock forward, so timed updates and track ends take
 * place.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio548325 activity;
    private Playlist playlist;

    @Before
    public void start() throws IOException {
        host = new Host();
        // Each track lasts 2000 ms, so waiting 2100 ms is enough to reach its end.
        for (String track : new String[]{"morning_bell", "river_song", "night_train"}) {
            host.playable("Audio548325/" + track + ".wav", 2000);
        }
        activity = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
        // The playlist is read from the list's adapter, so tests can inspect shuffleOrder and add
        // items.
        playlist = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void play(int row) {
        Host.row(activity, row).performClick();
        host.settle();
    }

    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void aTappedRowPlaysAndPauses() {
        play(1);
        assertEquals("River Song", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // 2000 ms shows as "0:02". 1100 ms later the position floors to one second, "0:01".
        assertEquals("0:02", text(R.id.time_total));
        wait(1100);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time flips between shown and hidden, so 500 ms later its
        // visibility must be the other one.
        int shown = time.getVisibility();
        wait(500);
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals("River Song", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        wait(500);
        // Paused time does not count: about 1600 ms in, it still reads "0:01".
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        play(2);
        assertEquals("Night Train", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aRequestedTrackPlaysOnceAndNotAgainAfterARotation() {
        ActivityController<Audio548325> controller = Robolectric.buildActivity(Audio548325.class,
                new Intent(host.app, Audio548325.class).putExtra("AutoPlayTrack", 2)).setup();
        host.settle();
        activity = controller.get();
        assertEquals("Night Train", text(R.id.track_title));
        wait(1100);
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        play(2);
        // Track 2 is the last one, so with repeat off, next stays on Night Train. Two repeat taps
        // reach the mode where next wraps to the first track and prev wraps back.
        click(R.id.next);
        assertEquals("Night Train", text(R.id.track_title));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.next);
        assertEquals("Morning Bell", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Night Train", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        // The expected track is the one after index 2 in shuffleOrder, wrapping past the end
        // through modulo 3.
        int expected = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(2) + 1) % 3);
        click(R.id.next);
        assertEquals(playlist.getItem(expected).title, text(R.id.track_title));
    }

    @Test
    public void aTracksEndPlaysTheNextOrStops() {
        play(1);
        // 2100 ms passes the 2000 ms end of River Song and moves to Night Train. The end of the
        // last track then stops playback and clears the title.
        wait(2100);
        assertEquals("Night Train", text(R.id.track_title));
        wait(2100);
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // One repeat tap repeats the current track, so Morning Bell starts again and the index
        // stays 0.
        click(R.id.indicator_repeat);
        play(0);
        wait(2100);
        assertEquals("Morning Bell", text(R.id.track_title));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void stopAndSeek() {
        play(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // With fromUser true this counts as a drag to 1500 ms. The time reads "0:01" and the
        // service's player moves there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals("0:01", text(R.id.time_current));
        assertEquals(1500, host.service(AudioService.class).getCurrentPosition());

        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
        host.settle();
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsWhy() {
        AudioItem broken = new AudioItem();
        broken.uri = "/sdcard/Music/broken.mp3";
        broken.title = "Broken";
        broken.type = AudioItem.Type.FILE;
        playlist.items.add(broken);
        // The shadow player throws this for the broken file's data source, so play(3), the
        // appended row, fails to start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.uri), new IOException("cannot decode"));
        play(3);
        assertEquals("Unable to play Broken", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        play(1);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to River Song", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayForAListTheServiceLacksLoadsItFirst() throws Exception {
        // A new Host clears the app's statics and services, so AudioService has no playlist. It
        // gets only the playlist id and a PendingIntent that loads the saved file.
        host = new Host();
        // Saved with no current track, so the index that plays comes from the intent alone.
        playlist.setCurrentIndex(-1);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(host.app.openFileOutput("Audio548325_playlist.json", 0))) {
            new Playlist.PlaylistStore(playlist).write(out);
        }
        Intent play = new Intent("com.cynelor.laguelvisukaesihoffline.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.cynelor.laguelvisukaesihoffline.extra.TRACK_INDEX", 2);
        play.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYLIST_ID", playlist.id);
        play.putExtra("com.cynelor.laguelvisukaesihoffline.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(host.app, 1,
                Audio548325_PlaylistManager.createLoadIntent(host.app, "Audio548325_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Night Train", service.getNowPlayingText());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
