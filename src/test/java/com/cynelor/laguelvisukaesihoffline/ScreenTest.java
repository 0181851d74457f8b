/*
 * Checks the main screen's first state, row selection and shuffle and repeat controls, and how
 * AspectRatioImageView measures itself. Screens are built through Robolectric's full lifecycle.
 * They are read back through their views, the adapter's playlist, the options menu and toasts. The
 * mode test destroys the screen and builds a new one to show that the chosen modes are restored.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static String text(Audio548325 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTitleTracksAndIdleControls() {
        Host host = new Host();
        Audio548325 activity = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
        assertEquals("Offline Songs", activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The bundled list has three tracks. Before any tap, the title and both times show
        // placeholders.
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("River Song", ((TextView) Host.row(activity, 1).findViewById(android.R.id.text1)).getText());
        assertEquals("No track selected", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
    }

    @Test
    public void aTapMakesTheRowTheCurrentTrack() {
        Host host = new Host();
        Audio548325 activity = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
        // Clicking row 2 makes it the playlist's current index and marks that row activated.
        Host.row(activity, 2).performClick();
        host.settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(2, ((AudioListAdapter) recycler.getAdapter()).playlist.getCurrentIndex());
        assertTrue(Host.row(activity, 2).isActivated());
    }

    @Test
    public void modesChangeWithToastsAndSurviveARestart() {
        Host host = new Host();
        ActivityController<Audio548325> controller = Robolectric.buildActivity(Audio548325.class).setup();
        Audio548325 activity = controller.get();
        host.settle();
        // One shuffle click turns shuffle on. Repeat clicks cycle from the current song to all
        // songs, each step with its own toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // The new screen's playlist comes back with SHUFFLE and ALL_TRACKS. onPrepareOptionsMenu
        // must check the matching menu items.
        Audio548325 restarted = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
        Playlist playlist = ((AudioListAdapter) ((RecyclerView) restarted.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        Menu menu = shadowOf(restarted).getOptionsMenu();
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // The menu items change the modes directly on the same playlist object read above.
        restarted.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        restarted.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void aspectRatioImageViewTakesItsDrawablesShape() {
        // With adjust "3", a 200×100 drawable and an AT_MOST 300×300 spec, the width is 300 and
        // the height is 300×100/200 = 150, which keeps the drawable's 2:1 shape.
        AspectRatioImageView view = new AspectRatioImageView(new Host().app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // This view also names the recycler as targetView with widthRatio 0.5. It is the only
        // content of a plain activity, and its measured width still comes out at 300.
        AspectRatioImageView capped = new AspectRatioImageView(view.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.targetView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(drawable);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, capped.getMeasuredWidth());
    }
}
