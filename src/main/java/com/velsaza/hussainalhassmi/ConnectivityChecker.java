/*
 * Reads the active network from ConnectivityManager; with no active network the answer is false.
 * The static context must be set before the first call, because isConnected uses it directly.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. AudioCacheService hands it the application
 * context when it is created.
 */
public class ConnectivityChecker
{
    static Context context;

    public static boolean isConnected()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
