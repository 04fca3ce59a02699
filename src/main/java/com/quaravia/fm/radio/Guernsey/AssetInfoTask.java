/*
 * Runs on InfoTask's background side: it opens the first asset descriptor with
 * MediaMetadataRetriever and passes the retriever to StreamInfoTask.readTags. Any failure gives
 * null.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // try-with-resources closes the descriptor once the tags are read or reading fails.
        try (AssetFileDescriptor afd = descriptors[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return StreamInfoTask.readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // The release sits in finally, so it runs on success and on failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
