/*
 * An IntentService that handles queued download intents one by one on its single worker thread,
 * while cancel intents are read early in onStartCommand on the main thread. A cancel records a
 * time per uri in a shared static map, and the running download checks that map before every
 * write. Bytes go to a ".part" file that is renamed onto the target only after a full, uncancelled
 * read. All results go out as local broadcasts built by answer, which copies every extra of the
 * request, so receivers can match an answer to its request.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and answers DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every answer carries the uri, the path and the
 * download's AUDIO_CACHE_FILENAME tag and autoplay extras. A partial file is never kept.
 */
public class FileDownloader extends IntentService {
    /**
     * Shared start of the cancel action, every broadcast action name and every extra key read
     * here, such as PREFIX + "extra.TIMESTAMP".
     */
    private static final String PREFIX = "com.cynelor.laguelvisukaesihoffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * Cancel times by uri: a download of that uri started before then is cancelled.
     */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    /**
     * The name is given to IntentService for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must be recorded here, because a cancel intent put in the queue would only be
        // handled after the download it means to stop had already finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                // Without a TIMESTAMP extra the cancel time is now, so it stops every download of
                // that uri that was stamped up to this moment.
                cancelled.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelled.get(uri);
        // A download is cancelled only if it was stamped at or before the cancel. For example, a
        // download stamped 1000 and a cancel at 1500 give true, while a newer request stamped 2000
        // for the same uri still runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still pass through the queue after onStartCommand, but they have already
        // done their work there, so here they are ignored.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a TIMESTAMP takes its handling time, so cancels recorded earlier for
        // that uri do not apply to it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis());
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED with no network request unless
        // EXTRA_OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            send(intent, "DOWNLOADED", null);
            return;
        }
        send(intent, "DOWNLOADING", null);
        // Bytes are written only to this sibling file, so the target path never holds a partial
        // download.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success. Any other code, such as 206 or 404, is thrown as an
            // IOException and ends up as an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are dropped before comparing. For example, "audio/mpeg; charset=x"
                // becomes "audio/mpeg", which is then matched case-insensitively against each
                // listed type.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // getContentLength is -1 when the server gives no length, so TOTAL_BYTES can be -1
            // while PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            temp.getParentFile().mkdirs();
            // Try-with-resources closes both streams, including on a cancel break, before the temp
            // file is renamed or deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs before each write, so at most one more read follows a cancel,
                    // and that chunk is not written.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One PROGRESS broadcast goes out per read chunk of at most 16384 bytes,
                    // carrying the running and total byte counts.
                    Intent progress = answer(intent, "PROGRESS");
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The check is repeated because the loop also ends at end of stream. A cancel that
            // arrives after the last read still discards the finished file.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                send(intent, "CANCELLED", null);
            } else if (temp.renameTo(target)) {
                send(intent, "DOWNLOADED", null);
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // getMessage can be null, and then send adds no error extra.
            send(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds an action such as PREFIX + "FileDownloader.broadcast.DOWNLOADED". putExtras copies
     * every extra of the request, such as uri, path, timestamp and tags.
     */
    private Intent answer(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    /**
     * Every outcome except PROGRESS goes through here; the error message is attached only for a
     * non-null message.
     */
    private void send(Intent request, String name, String errorMessage) {
        Intent intent = answer(request, name);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
