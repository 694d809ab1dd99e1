package com.zentelix.developer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection, as the connectivity service reports it.
 */
public final class NetworkState {
    private NetworkState() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = connectivity();
        // No service or no active network both count as not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The process's connectivity service; these checks are static and have no context of their
     * own, so the application's is taken.
     */
    static ConnectivityManager connectivity() {
        try {
            // Hidden platform method, reached by reflection; any failure gives null, and
            // isConnected then gives false.
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
