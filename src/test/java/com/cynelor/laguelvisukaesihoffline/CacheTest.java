/*
 * Checks AudioCacheService end to end under Robolectric against a local HTTP server. The server
 * sends a 40000-byte song for any path, an HTML page for paths ending in page.mp3, and a 404 for
 * paths ending in missing.mp3. Each test builds a Host, which resets the statics a process would
 * keep. It then drives the cache with started intents and reads the last part of each broadcast's
 * action from heard.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String CACHE = "com.cynelor.laguelvisukaesihoffline.AudioCache.";
    /**
     * start() fills it with i cast to byte, so the saved file can be compared byte for byte with
     * what was served.
     */
    private static final byte[] SONG = new byte[40000];

    private HttpServer server;
    private String base;
    private Host host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // page.mp3 answers 200 with an HTML body and type. missing.mp3 answers 404 yet still
            // sends the song bytes.
            byte[] body = path.endsWith("page.mp3") ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Opens the screen in a new process.
     */
    private void open() {
        host = new Host();
        // listen runs after new Host(), because Host discards the LocalBroadcastManager instance.
        // It runs before the screen is built, so broadcasts sent during setup are heard.
        listen();
        Robolectric.buildActivity(Audio548325.class).setup();
        host.settle();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "LOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addAction("com.cynelor.laguelvisukaesihoffline.FileDownloader.broadcast.PROGRESS");
        // Listed because an intent carrying a category matches only filters that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
                // stored as "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void send(String action, String uri) {
        // The explicit component sends the intent to AudioCacheService. settle then delivers it
        // and runs the work to completion.
        Intent intent = new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        host.app.startService(intent);
        host.settle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void theScreenBindsTheCacheAndADownloadIsCached() throws Exception {
        open();
        assertEquals("audio_cache.dat", cache().currentFilename);
        String uri = base + "song.mp3";
        heard.clear();
        send("DOWNLOAD", uri);
        assertTrue(heard.containsAll(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        // DOWNLOADED must be the last broadcast, after the DOWNLOADING and PROGRESS ones.
        assertEquals("DOWNLOADED", heard.get(heard.size() - 1));
        assertTrue(cache().isAvailable(uri));
        File file = new File(cache().getItemPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(cache().getFilePath(cache().getItem(uri).filename), file.getPath());

        // A second download of a cached uri answers ALREADY_IN_CACHE and leaves the service out of
        // the foreground.
        send("DOWNLOAD", uri);
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        send("DELETE", uri);
        assertEquals("DELETED", heard.get(heard.size() - 1));
        assertFalse(file.exists());
        assertFalse(cache().isAvailable(uri));
    }

    @Test
    public void aVanishedFileIsNoLongerCachedOnceAnExpandableListLoads() throws Exception {
        host = new Host();
        String uri = base + "song.mp3";
        // The list holds a bundled asset and the server's song. It is written to
        // Audio548325_playlist.json before the screen opens, so the screen loads it from that
        // file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio548325/playlist_990758_636870_548325", "");
        expander.addTracks(new String[]{"morning_bell.wav", uri}, new String[]{"Morning Bell", "Song"}, new String[]{"", ""}, new String[]{"asset", "url"});
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio548325_playlist.json", 0))) {
            new Playlist.PlaylistStore(expander.build()).write(out);
        }
        ActivityController<PlaylistTest.RemoteTracksScreen> screen = Robolectric.buildActivity(PlaylistTest.RemoteTracksScreen.class).setup();
        host.settle();
        send("DOWNLOAD", uri);
        assertTrue(cache().isAvailable(uri));
        // The screen is closed, and the cached file is then deleted behind the cache's back.
        // Loading the list in the next screen must notice the file is gone.
        screen.pause().stop().destroy();
        host.settle();

        assertTrue(new File(cache().getItemPath(uri)).delete());
        Robolectric.buildActivity(PlaylistTest.RemoteTracksScreen.class).setup();
        host.settle();
        assertFalse(cache().isAvailable(uri));
    }

    @Test
    public void aPageOrAMissingFileIsAnError() {
        open();
        for (String name : new String[]{"page.mp3", "missing.mp3"}) {
            heard.clear();
            String uri = base + name;
            send("DOWNLOAD", uri);
            assertEquals("ERROR", heard.get(heard.size() - 1));
            assertEquals(CacheItem.State.ERROR, cache().getItem(uri).state);
            assertFalse(cache().isAvailable(uri));
        }
        // getFilePath("") names the cache folder. It must stay empty, so failed downloads leave no
        // files behind.
        assertEquals(0, new File(cache().getFilePath("")).list().length);
    }

    @Test
    public void aSavedCacheComesBackInTheNextProcess() {
        open();
        String uri = base + "song.mp3";
        send("DOWNLOAD", uri);
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A second open() builds a new Host, which clears the static cache maps, so the item must
        // come back from audio_cache.dat.
        open();
        assertTrue(cache().isAvailable(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache().getItem(uri).state);
    }

    @Test
    public void theScreensOldCacheIsMergedAndDeleted() throws Exception {
        // A per-screen cache file holding one entry flagged true is written before the screen
        // opens. The screen must fold it into the shared cache and remove the file, and isNotFound
        // must then report it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(base + "old.mp3", "/sdcard/old.mp3");
        old.setFlag(base + "old.mp3", true);
        AudioCacheSaver.write(org.robolectric.RuntimeEnvironment.getApplication(), "Audio548325_cache.dat", old);
        open();
        assertTrue(cache().isAvailable(base + "old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio548325_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio548325_cache.dat"));
    }
}
