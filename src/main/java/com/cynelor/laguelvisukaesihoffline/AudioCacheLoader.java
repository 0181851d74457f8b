/*
 * IntentService that loads one saved cache file on its worker thread. read pulls the whole file
 * into memory and parses it into an AudioCacheMap; onHandleIntent then registers that map with
 * AudioCacheService under the file name. The outcome goes out as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast echoes the file name and the merge flag
 * back to the receiver.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file from the app's files into the cache service's registry, and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the file name and the merge flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * This flag is copied from the request to the reply unchanged, defaulting to false; this
     * service does not act on it.
     */
    private static final String MERGE_AND_DELETE = "com.cynelor.laguelvisukaesihoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in filename; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when reading fails. A missing file makes
        // openFileInput throw FileNotFoundException, which passes straight up to the caller.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            return AudioCacheMap.fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown state name in the JSON. Both parse
            // failures become IOException, so a corrupt file is reported as ERROR, not as
            // FILE_NOT_FOUND.
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cynelor.laguelvisukaesihoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
