package com.zentelix.developer;

import android.net.ConnectivityManager;

/**
 * Audio files are downloaded only over a connection that is not metered, such as Wi-Fi.
 */
public final class WifiChecker {
    private WifiChecker() {
    }

    public static boolean canDownload() {
        ConnectivityManager manager = NetworkState.connectivity();
        // False with no connection or no connectivity service, as well as on a metered network.
        return NetworkState.isConnected() && manager != null && !manager.isActiveNetworkMetered();
    }
}
