/*
 * Checks the track info dialog for bundled tracks and for a stream whose server status page comes
 * from a local HTTP server. start runs the server on a free port, opens the screen and appends a
 * STREAM item as row 3 after the three bundled tracks; stop shuts the server down. askTrackInfo
 * picks "Track info" from a row's context menu. shown reads a dialog field, or null when that
 * field is hidden. requests counts status page fetches, so caching can be checked.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio548325> controller;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while a test may replace it. The stream test's
     * expected text maps the fields: 12 listeners, 30 peak, 100 max, 9 unique, 128 kbps, and
     * current song "Live Song".
     */
    private volatile String statusPage = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
    /**
     * Atomic because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet the stream URI's path is /stream. The request count shows
        // that the screen fetches this page from the same host and port.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = statusPage.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new Host();
        controller = Robolectric.buildActivity(Audio548325.class).setup();
        host.settle();
        AudioItem radio = new AudioItem();
        radio.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        radio.title = "Radio";
        radio.description = "Talk and songs";
        radio.type = AudioItem.Type.STREAM;
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        ((AudioListAdapter) recycler.getAdapter()).playlist.items.add(radio);
        recycler.getAdapter().notifyDataSetChanged();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void askTrackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        Host.row(controller.get(), row).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Track info".contentEquals(menu.getItem(i).getTitle())) {
                info = menu.getItem(i);
            }
        }
        controller.get().onContextItemSelected(info);
        host.settle();
    }

    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden fields read as null, so a null assertion means the dialog hid that field.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void aBundledTrackShowsItsTags() throws Exception {
        // Tags registered for the asset's data source are what the dialog shows. A bundled track
        // gets no stream status text, and that heading is GONE.
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio548325/morning_bell.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Bell");
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio548325/morning_bell.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio548325/morning_bell.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        askTrackInfo(0);
        assertEquals("Morning Bell", shown(R.id.title_text));
        assertEquals("Ann Bell", shown(R.id.artist_text));
        assertEquals("Mornings", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());

        // After recreate the dialog is shown again with the same artist, and the description is
        // shown as well.
        controller.recreate();
        host.settle();
        assertEquals("Ann Bell", shown(R.id.artist_text));
        assertEquals("A clear bell at daybreak.", shown(R.id.description_text));
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndDescription() {
        askTrackInfo(1);
        assertEquals("River Song", shown(R.id.title_text));
        assertEquals("A slow tune by the water.", shown(R.id.description_text));
        assertEquals(null, shown(R.id.artist_text));
        assertEquals(null, shown(R.id.year_text));
    }

    @Test
    public void aStreamShowsItsServerStatus() {
        askTrackInfo(3);
        String separator = System.getProperty("line.separator");
        // The title joins the stream name, a blank line and the current song. The status lines use
        // the platform line separator.
        assertEquals("Radio" + separator + separator + "Live Song", shown(R.id.title_text));
        assertEquals("Server: online" + separator + "Listeners: 12 (9 unique)" + separator + "Peak listeners: 30"
                + separator + "Max listeners: 100" + separator + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Talk and songs", shown(R.id.description_text));
    }

    @Test
    public void aBadStatusPageIsNotAskedForTwice() {
        // An unparseable page gives a toast and no dialog with id 3. The second ask makes no new
        // request and shows the dialog with only the title and description, so the failed lookup
        // is remembered.
        statusPage = "<html><body>not a stream server</body></html>";
        askTrackInfo(3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(controller.get()).getDialogById(3));
        assertEquals(1, requests.get());

        askTrackInfo(3);
        assertEquals(1, requests.get());
        assertEquals("Radio", shown(R.id.title_text));
        assertFalse(shown(R.id.description_text) == null);
    }
}
