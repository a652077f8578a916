/*
 * Where the audio cache lives and how it behaves. AudioCacheService sets the app's cache folder
 * when it is created.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import java.io.File;

public final class CacheSettings {
    static File cacheDir;

    /**
     * @return true when the app's cache folder is known and can be written to
     */
    public static boolean isStorageAvailable() {
        return cacheDir != null && cacheDir.canWrite();
    }

    /**
     * @return true: downloads still queued are resumed
     */
    public static boolean isAutoCacheEnabled() {
        return true;
    }
}
