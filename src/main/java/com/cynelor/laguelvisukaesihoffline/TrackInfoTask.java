/*
 * A subclass's fetch runs on the AsyncTask background thread and fills tags and metadata, or sets
 * protocolError and throws. doInBackground turns that into true or false. onPostExecute then makes
 * the matching listener call on the main thread, reading the fields after AsyncTask hands over the
 * result.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what is known of a track off the main thread and tells the listener on the main
 * thread: the track's tags as an item (null when it has none) and a stream's server status.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Boolean> {

    public interface Listener {
        void onGettingTrackMetadata(AudioItem trackItem, StreamMetadata metadata);

        void onErrorGettingTrackMetadata(AudioItem trackItem, String message, boolean isProtocolError);
    }

    private final Listener listener;
    AudioItem tags;
    /**
     * Starts as the shared empty record, so a lookup that sets nothing still hands the listener a
     * record, not null.
     */
    StreamMetadata metadata = StreamMetadata.empty();
    /**
     * Set when the source answered, but not as it should.
     */
    boolean protocolError;
    private String errorMessage;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    abstract void fetch(Params source) throws IOException;

    /**
     * Keeps a local track's artist, album and year, when it has any of them.
     */
    void readTags(MediaMetadataRetriever retriever) {
        AudioItem item = new AudioItem();
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // With all three null, tags is left untouched.
        if (item.artist != null || item.album != null || item.year != null) {
            tags = item;
        }
    }

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(Params... sources) {
        try {
            // Only the first source is used. A call with none throws
            // ArrayIndexOutOfBoundsException, which is caught and reported like any other failure.
            fetch(sources[0]);
            return true;
        } catch (IOException | RuntimeException e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean found) {
        if (found) {
            listener.onGettingTrackMetadata(tags, metadata);
        } else {
            // tags goes along on failure too, so tags read before the failure still reach the
            // listener.
            listener.onErrorGettingTrackMetadata(tags, errorMessage, protocolError);
        }
    }
}
