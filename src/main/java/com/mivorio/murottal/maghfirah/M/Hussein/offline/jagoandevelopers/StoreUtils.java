/*
 * Store routes for Market239283: the store is the one that installed this app (its installer
 * package name); openLink tries an app URI first and falls back on a web address.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class StoreUtils {
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    private static final String SAMSUNG_INSTALLER = "com.sec.android.app.samsungapps";
    private static final String DETAILS_PREFIX = "details?id=";

    public static boolean isAmazonStore() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    public static boolean isSamsungStore() {
        return SAMSUNG_INSTALLER.equals(getInstaller());
    }

    /**
     * The Amazon path for a details?id= link, or "" when the link names no app.
     */
    public static String getAmazonPath(String subLink) {
        return subLink.startsWith(DETAILS_PREFIX) ? "android?p=" + subLink.substring(DETAILS_PREFIX.length()) : "";
    }

    /**
     * The Samsung store link for a details?id= link, or null when the link names no app.
     */
    public static String getSamsungLink(Context context, String subLink) {
        return subLink.startsWith(DETAILS_PREFIX) ? "samsungapps://ProductDetail/" + subLink.substring(DETAILS_PREFIX.length()) : null;
    }

    public static void openLink(Context context, String appUri, String webUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static String getInstaller() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app.getPackageManager().getInstallerPackageName(app.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }
}
