package com.garvalix.mp3.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * What the active network allows. It reads the ConnectivityManager of the context AudioCacheService
 * hands over when it is created; before that, there is no network.
 */
public final class NetworkStatus {

    private static Context context;

    private NetworkStatus() {
    }

    static void setContext(Context context) {
        NetworkStatus.context = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivity = connectivity();
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiEnabled() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean canStream() {
        return isNetworkAvailable();
    }

    public static boolean canDownload() {
        return isNetworkAvailable();
    }

    /** True when the active network sends every request to a sign-in page (a captive portal). */
    public static boolean isPaywalled() {
        ConnectivityManager connectivity = connectivity();
        if (connectivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }
}
