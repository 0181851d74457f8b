/*
 * IntentService that handles only the SET_DOWNLOADED action. It marks one key as a finished
 * download at the given path in the named cache map, then saves that map to its file. The map
 * comes from AudioCacheService when it is registered there, otherwise from the file, otherwise a
 * new empty map. The SAVED or ERROR broadcast carries back all of the request's extras.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the cache service's current one, and
 * answers SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.cynelor.laguelvisukaesihoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored and no broadcast is sent.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map. A corrupt file instead reaches the outer
                    // catch and gives ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs first, so a different complete file already on record is deleted before
            // the entry is flagged cached and DOWNLOADED.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
