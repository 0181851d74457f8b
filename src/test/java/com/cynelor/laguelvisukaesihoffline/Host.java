/*
 * Runs Android's side for Robolectric tests. The constructor resets statics so each Host begins
 * like a new process, registers a media store and makes the app's two services bindable. settle()
 * then alternates between running the main looper and delivering started intents until neither has
 * work. Services live in one map with one instance per class, so a bind, a start and a test's
 * service() call all reach the same object.
 */
package com.cynelor.laguelvisukaesihoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: creates the services that the app binds
 * or starts, hands them their intents, and runs the main thread until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    final MediaStoreProvider media;
    /**
     * Goes up with each delivery across all services, so every onStartCommand gets a new id.
     */
    private int startId;

    Host() {
        // each test is a new process: nothing that a process keeps comes from an earlier test
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        // Static fields the app keeps across screens; clearing them drops the cache maps and the
        // loaded playlist.
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audio548325_PlaylistManager.class, "playlist");
        // tasks run at once on the thread that starts them, so each step ends settled
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a bundled track is read from the app's package at its own offset, which names it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registered under the media store's authority, so inserts through the app's content
        // resolver land in rows.
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Binding is set up at construction, so both services are created before any screen asks
        // for them.
        bindable("com.cynelor.laguelvisukaesihoffline.audio.action.START", AudioService.class);
        bindable(AudioCacheService.ACTION_START, AudioCacheService.class);
    }

    /**
     * The device's media store: keeps the rows put in it and tells each row's type.
     */
    static final class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids are 1-based row counts: the first insert returns uri/1, and getType reads row id
            // minus 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Setting null needs a static field. A missing field fails the test with an
            // AssertionError.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Built and created on first request; it is not started here.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Lets the app bind the service with intents of this action.
     */
    private void bindable(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        // Robolectric answers a bindService call whose intent equals this one with the service's
        // own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    /**
     * The media source of a bundled track, as the player and the tag reader see it.
     */
    DataSource asset(String name) throws IOException {
        // With the transform set in the constructor, this DataSource becomes "asset@" plus the
        // track's offset in the package.
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
        }
    }

    /**
     * Lets the player decode a bundled track of this length, as a device would.
     */
    void playable(String name, int millis) throws IOException {
        // MediaInfo takes the duration in milliseconds and a preparation delay, here 0.
        ShadowMediaPlayer.addMediaInfo(asset(name), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * The row of the list at position, laid out.
     */
    static View row(Audio548325 activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measured and laid out at 480 by 800 so that rows exist. A position outside that area
        // gives null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Delivers every started intent to its service and runs the main thread, until both are done.
     */
    void settle() {
        // Each round idles the main looper and then delivers one started intent. An empty queue
        // after idling means the app has settled. Reaching 1000 rounds means the app keeps
        // starting services.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own looper. The test reaches it
                    // through the private mServiceLooper field and idles it, so onHandleIntent has
                    // finished before the next round.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app never settles");
    }
}
