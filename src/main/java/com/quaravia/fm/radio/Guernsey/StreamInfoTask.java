/*
 * Reads a media file's title and bitrate tags on a background thread through
 * MediaMetadataRetriever and returns them as a ShoutcastInfo. doInBackground opens the first URI,
 * passes the retriever to readTags and always releases it afterwards. A failure yields null. A
 * file without a title yields the shared empty instance.
 */
package com.quaravia.fm.radio.Guernsey;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, local or at an address.
 */
public class StreamInfoTask extends InfoTask<String> {
    StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https addresses use the overload that takes a header map; anything
            // else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure gives null rather than the empty instance, including a
            // non-numeric bitrate tag that Integer.parseInt rejects. This keeps a failure distinct
            // from a file with no title.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A file's title tag and bitrate; a file without a title tag gives no figures.
     */
    static ShoutcastInfo readTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null || title.isEmpty()) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.status = 1;
        info.streamTitle = title;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            // The tag is in bits per second, so 128000 gives 128; integer division drops any
            // remainder.
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
