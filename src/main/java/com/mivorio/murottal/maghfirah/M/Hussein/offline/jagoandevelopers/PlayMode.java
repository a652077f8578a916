/*
 * How a track is played by default; stored by name under DEFAULT_PLAY_MODE in the preferences.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public enum PlayMode {
    STREAM
}
