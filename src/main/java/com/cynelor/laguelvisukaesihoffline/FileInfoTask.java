/*
 * Opens the uri with a MediaMetadataRetriever and hands the retriever to the inherited readTags.
 * The finally block releases the retriever even when setDataSource or readTags throws.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in a file or at a URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    public FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void fetch(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
