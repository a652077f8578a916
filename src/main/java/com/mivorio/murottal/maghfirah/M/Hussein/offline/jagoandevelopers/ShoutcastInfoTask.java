/*
 * Reads the status of a live stream from its Shoutcast server's 7.html page, whose body is the
 * line "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * An unreachable server or a page not in that form gives Failure.empty().
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Failure doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server answers with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return Failure.empty();
            }
            Failure info = new Failure();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (IOException | RuntimeException e) {
            return Failure.empty();
        }
    }
}
