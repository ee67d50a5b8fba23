/*
 * Helpers that turn an app link into each store's identifier or URI, and that launch a link with a
 * VIEW intent, falling back to a web URL and then to a toast when nothing handles it.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app store of the device. Amazon and Samsung devices are told apart by their maker; an
 * app link is a Google Play link of the form "details?id=PACKAGE".
 */
final class StoreLauncher {
    private StoreLauncher() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package of an app link, or null for any other link. */
    private static String getPackage(String link) {
        return link.startsWith("details?") ? Uri.parse("market://" + link).getQueryParameter("id") : null;
    }

    /** "android?p=PACKAGE" for an app link, which follows amzn://apps/ or the Amazon web store; "" for any other. */
    static String getAmazonAppId(String link) {
        String appPackage = getPackage(link);
        return (appPackage != null) ? "android?p=" + appPackage : "";
    }

    /** The Samsung Galaxy Store link of an app link, or null for any other. */
    static String getSamsungAppId(Context context, String link) {
        String appPackage = getPackage(link);
        return (appPackage != null) ? "samsungapps://ProductDetail/" + appPackage : null;
    }

    /**
     * Views the market link, or the web link when nothing handles the market link.
     */
    static void openStoreLink(Context context, String marketUri, String webUrl) {
        try {
            // Each startActivity throws ActivityNotFoundException when no app handles the URI,
            // which moves on to the next fallback.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
