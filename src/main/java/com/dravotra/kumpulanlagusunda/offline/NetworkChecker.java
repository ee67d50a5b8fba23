/*
 * Answers connectivity questions from a statically held application context.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context when
 * it is created.
 */
public final class NetworkChecker {
    private static Context context;

    static void setContext(Context context) {
        // Stores the application context, not the one passed in.
        NetworkChecker.context = context.getApplicationContext();
    }

    /**
     * setContext must have run first, as context is null until then; no active network gives
     * false.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
