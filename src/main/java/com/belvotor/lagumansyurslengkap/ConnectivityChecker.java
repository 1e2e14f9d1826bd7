/*
 * Reports whether there is an active, connected network, using the application context that
 * AudioCacheService stores here.
 */
package com.belvotor.lagumansyurslengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
public final class ConnectivityChecker {
  private static Context context;

  private ConnectivityChecker() {
  }

  // AudioCacheService hands in the application context when it is created
  static void setContext(final Context applicationContext) {
    context = applicationContext;
  }

  public static boolean isOnline() {
    // Reads as offline until a context has been set.
    if (context == null) return false;
    final ConnectivityManager manager =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The service or its active network can be absent, for example in airplane mode; both count as
    // offline.
    final NetworkInfo network = (manager != null ? manager.getActiveNetworkInfo() : null);
    return (network != null && network.isConnected());
  }
}
