/*
 * The app's theme and the name the app goes by under it, which the screens put in their share text
 * when a track gives none.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;

public class ThemeResolver {
    public static int getDefaultThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's label. This app has the one name under every theme, whichever themeId is given.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
