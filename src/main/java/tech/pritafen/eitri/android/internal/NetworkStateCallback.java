/*
 * Mirrors network events into NetworkMonitor.isNetworkAvailable and logs each change under the
 * Eitri.NetHelper tag.
 */
package tech.pritafen.eitri.android.internal;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
   @Override
   public final void onAvailable(Network network) {
      super.onAvailable(network);
      Log.d("Eitri.NetHelper", "Network up");
      // Each event overwrites the shared flag, so the latest availability or loss event decides
      // its value.
      NetworkMonitor.isNetworkAvailable = true;
   }

   @Override
   public final void onLost(Network network) {
      super.onLost(network);
      Log.d("Eitri.NetHelper", "Network down");
      NetworkMonitor.isNetworkAvailable = false;
   }
}
