/*
 * Tracks connectivity in a static flag. registerNetworkCallback installs a NetworkStateCallback,
 * and that callback sets isNetworkAvailable to true or false as networks appear and are lost.
 * Other code reads the flag directly.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public abstract class NetworkMonitor {
    /**
     * Starts as true, so the network counts as available until a loss is reported.
     */
    public static boolean isNetworkAvailable = true;
    public static boolean callbackRegistered;

    public static void registerNetworkCallback(final Context context) {
        // Calls after the first one return immediately without registering again.
        if (callbackRegistered) {
            return;
        }
        callbackRegistered = true;
        final NetworkStateCallback callback = new NetworkStateCallback();
        // The instanceof check turns a null or unexpected service object into the not-available
        // branch.
        final Object service = context.getSystemService("connectivity");
        final ConnectivityManager cm = service instanceof ConnectivityManager
                ? (ConnectivityManager) service
                : null;
        if (cm == null) {
            Log.d("Eitri.NetHelper", "ConnectivityManager not available");
            return;
        }
        // API 24 and newer track the default network. Older versions watch any network with the
        // internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(callback);
        } else {
            final NetworkRequest request = (new NetworkRequest.Builder())
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(request, callback);
        }
    }
}
