/*
 * Asks the ConnectivityManager of the stored context for its active network; with none, both
 * checks are false, and isOnline also counts a network that is still connecting.
 */
package com.torlelor.cymbalsounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the device. */
public final class NetworkUtils {
    /** The application context; AudioCacheService sets it in onCreate. */
    static Context context;

    private NetworkUtils() {
    }

    /** True while a network is connected or connecting. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnectedOrConnecting();
    }

    /** True while a network is connected. */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        // context must be set before the first call, or this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
