package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startsWithOneRowATrack() throws Exception {
        Host host = new Host();
        Audio548325 activity = Robolectric.buildActivity(Audio548325.class).setup().get();
        host.settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        android.content.res.AssetFileDescriptor fd = activity.getAssets().openFd("Audio548325/river_song.wav");
        System.out.println("FD " + fd + " " + fd.getStartOffset() + " " + fd.getLength() + " " + fd.getFileDescriptor());
    }
}
