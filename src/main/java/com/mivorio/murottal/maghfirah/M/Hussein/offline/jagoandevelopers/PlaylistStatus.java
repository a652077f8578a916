/*
 * Where a playlist manager's last load, expand or save request stands. The managers keep the name
 * in their preferences and send it as the STATUS extra of their broadcasts.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
