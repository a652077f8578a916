/*
 * Base of the background tasks that look up a track's info for the track-info dialog. The result
 * goes to the listener on the main thread; a cancelled task (the dialog closed) delivers nothing.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.os.AsyncTask;

public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Failure> {
    public interface Listener {
        void onTrackInfo(Failure info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Failure info) {
        listener.onTrackInfo(info);
    }
}
