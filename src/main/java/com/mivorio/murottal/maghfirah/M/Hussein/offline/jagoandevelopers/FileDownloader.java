/*
 * Service that downloads a remote file over HTTP to a local path, each download on its own thread.
 * It broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR with the uri and path it was given; the
 * CANCEL action stops the download of a uri. The file is written beside its path and renamed once
 * complete, so the path only ever holds a whole file.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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

public class FileDownloader extends Service {
    private static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
    private static final String EXTRA_FROM_URI = PACKAGE + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PACKAGE + "extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = PACKAGE + "extra.AUTOPLAY";

    // Uri of each running download, mapped to true once it is cancelled.
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();
    /**
     * Holds the start id of the most recent start request, so that stopSelf(lastStartId) from a
     * download thread only stops the service when no newer request has arrived since, because
     * stopSelf with an older id is ignored.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        lastStartId = startId;
        // A cancel only flips the uri's flag to true; the running thread sees it at its next read
        // and cleans up itself.
        if ((PACKAGE + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (fromUri != null && downloads.containsKey(fromUri)) {
                downloads.put(fromUri, true);
            } else if (downloads.isEmpty()) {
                // Nothing is downloading, so a cancel that matches no download stops the service
                // instead of leaving it idle.
                stopSelf(startId);
            }
        } else if (fromUri != null && !downloads.containsKey(fromUri)) {
            // The entry goes in before the thread starts, so a request or cancel that arrives at
            // once already finds it.
            downloads.put(fromUri, false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                    // The entry is removed only after download returns on every path, so the
                    // emptiness check after it sees no finished download.
                    downloads.remove(fromUri);
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent intent, String fromUri) {
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        File part = new File(toPath + ".part");
        try {
            // An existing file is reported as DOWNLOADED without contacting the server, unless
            // OVERWRITE is set.
            if (file.exists() && !intent.getBooleanExtra(PACKAGE + "extra.OVERWRITE", false)) {
                broadcast("DOWNLOADED", intent, null);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PACKAGE + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the status class: 200 and 206 give 2 and pass, while 304
                // gives 3 and 404 gives 4 and both end in ERROR.
                if (code / 100 != 2) {
                    broadcast("ERROR", intent, "HTTP " + code + " " + fromUri);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(PACKAGE + "extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String mimeType : refused) {
                        // This is a prefix test on the lowercased type, so "text/html;
                        // charset=utf-8" matches a refused "text/html"; refused entries match only
                        // when written in lowercase.
                        if (type.toLowerCase().startsWith(mimeType)) {
                            broadcast("ERROR", intent, "Unacceptable content type " + type + ": " + fromUri);
                            return;
                        }
                    }
                }
                broadcast("DOWNLOADING", intent, null);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel flag is tested before each read, so a cancel takes effect within
                    // one 8192-byte buffer.
                    while (!downloads.get(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // The flag is read again after the streams close, so a cancel that lands after the
            // last read still deletes the part file.
            if (downloads.get(fromUri)) {
                part.delete();
                broadcast("CANCELLED", intent, null);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                broadcast("ERROR", intent, "Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Any I/O failure removes the partial .part file, and a complete file already at the
            // path is left as it was.
            part.delete();
            broadcast("ERROR", intent, e.toString());
        }
    }

    private void broadcast(String result, Intent request, String errorMessage) {
        // The action is the package prefix plus "FileDownloader.broadcast." plus the result, for
        // example "…FileDownloader.broadcast.ERROR".
        Intent intent = new Intent(PACKAGE + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // AUTOPLAY is passed back unchanged so that the receiver can decide whether to play the
        // file.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        if (errorMessage != null) {
            intent.putExtra(PACKAGE + "extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
