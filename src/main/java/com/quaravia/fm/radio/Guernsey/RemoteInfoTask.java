/*
 * Fetches the Shoutcast status page of a stream off the main thread and turns it into a
 * ShoutcastInfo for the InfoTask callback. doInBackground builds the page address from the
 * stream's scheme and host, reads the body, strips HTML tags and hands the text to parse. Any
 * network, uri or number failure gives ShoutcastInfo.empty() and never an exception.
 */
package com.quaravia.fm.radio.Guernsey;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the Shoutcast server of a stream for its /7.html figures:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,title.
 */
public class RemoteInfoTask extends InfoTask<String> {
    RemoteInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            Uri stream = Uri.parse(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            // The lines are joined with no separator, so a page split over lines still gives one
            // comma list.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
            // Tags are removed before parsing. For example,
            // <html><body>12,1,40,100,30,128,Song</body></html> becomes 12,1,40,100,30,128,Song.
            return parse(page.toString().replaceAll("<[^>]*>", "").trim());
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    /**
     * The title is the last field and may hold commas itself.
     */
    static ShoutcastInfo parse(String figures) {
        // A limit of 7 leaves later commas in the title. For example, 3,1,9,100,5,128,A, B gives
        // the title A, B, while a text with fewer than six commas gives empty().
        String[] fields = figures.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
