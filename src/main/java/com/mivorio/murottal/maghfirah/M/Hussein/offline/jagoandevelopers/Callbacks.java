/*
 * Callbacks of a track-info request: onError hands back the page that could not be used with its
 * error code, onFailure the stream status that was read.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public interface Callbacks {
    interface Listener {
        void onError(String html, int error);

        void onFailure(Failure cause);
    }
}
