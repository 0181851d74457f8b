/*
 * Reads a bundled track's tags. A MediaMetadataRetriever is pointed at the asset's file
 * descriptor, start offset and length, and is then handed to readTags from TrackInfoTask.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void fetch(AssetFileDescriptor descriptor) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            readTags(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
