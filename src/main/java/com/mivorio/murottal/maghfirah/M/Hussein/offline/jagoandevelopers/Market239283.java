/*
 * Opens a store page for the link path in the string resource Market239283_sublink, choosing the
 * Amazon, Samsung or Google Play route from StoreUtils checks. Each route hands
 * StoreUtils.openLink an app URI to try first and a web address to fall back on if that fails.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens market, store and play links.
 */
public class Market239283 {

    public void runIntent(Context contextToUse) {

        String subLink = contextToUse.getApplicationContext().getResources().getString(R.string.Market239283_sublink);

        // Run market:// URI or browser depending on store.
        if (StoreUtils.isAmazonStore()) {
            String amazonPath = StoreUtils.getAmazonPath(subLink);
            // An empty path means the path could not be mapped, so the user gets a toast instead
            // of a link.
            if (amazonPath.length() > 0) {
                StoreUtils.openLink(contextToUse, "amzn://apps/" + amazonPath,
                        "http://www.amazon.com/gp/mas/dl/" + amazonPath);
            } else {
                Toast.makeText(contextToUse, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }

        } else if (StoreUtils.isSamsungStore()) {
            String samsungLink = StoreUtils.getSamsungLink(contextToUse, subLink);
            // A null or empty Samsung link opens nothing and shows no message.
            if (samsungLink != null && !samsungLink.equals("")) {
                StoreUtils.openLink(contextToUse, samsungLink, samsungLink);
            }
        } else {
            // First try to view the link in the market app. If
            // that fails we'll open it in the browser.
            String marketLink = "market://" + subLink;
            String httpLink;
            // For example, details?id=x becomes a market URI plus the Play Store apps web path;
            // only dev? links get https, and unmatched prefixes are appended to the store root
            // instead of the apps path.
            if (subLink.startsWith("details?")) {
                httpLink = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("developer?")) {
                httpLink = "http://play.google.com/store/apps/" + subLink;
            } else if (subLink.startsWith("dev?")) {
                httpLink = "https://play.google.com/store/apps/" + subLink;
            } else {
                httpLink = "http://play.google.com/store/" + subLink;
            }

            // Here's where we actually attempt the link-opening described above.
            StoreUtils.openLink(contextToUse, marketLink, httpLink);
        }
    }
}
