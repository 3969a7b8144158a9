/*
 * Reports whether the device has a connected active network, answered from the ConnectivityManager
 * system service.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected. Needs ACCESS_NETWORK_STATE.
     */
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the service or an active network is missing, the result is false rather than an
        // exception.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
