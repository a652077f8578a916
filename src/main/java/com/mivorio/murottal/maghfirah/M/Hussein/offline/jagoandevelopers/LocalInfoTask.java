/*
 * Checks that a local track file can be read. Gives Failure.empty() when it can, null when it
 * cannot; either way the dialog shows the title and description only.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalInfoTask extends TrackInfoTask<String> {
    public LocalInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Failure doInBackground(String... paths) {
        try (InputStream in = new FileInputStream(paths[0])) {
            in.read();
            return Failure.empty();
        } catch (IOException e) {
            return null;
        }
    }
}
