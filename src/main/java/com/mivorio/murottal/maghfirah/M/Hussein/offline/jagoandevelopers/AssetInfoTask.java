/*
 * Checks that an asset track, opened by the screen as a descriptor, can be read. Gives
 * Failure.empty() when it can, null when it cannot; either way the dialog shows the title and
 * description only.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Failure doInBackground(AssetFileDescriptor... descriptors) {
        try (InputStream in = descriptors[0].createInputStream()) {
            in.read();
            return Failure.empty();
        } catch (IOException e) {
            return null;
        }
    }
}
