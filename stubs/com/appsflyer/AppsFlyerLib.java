/*
 * Stand-in for the old static AppsFlyer install-tracking API (com.appsflyer.AppsFlyerLib); the
 * served AppsFlyer versions lack these static calls. Nothing is sent: it counts the launches it
 * was told of, for the key it was given.
 */
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {

    private static String devKey;
    private static boolean httpFallback;
    private static int launches;

    private AppsFlyerLib() {
    }

    public static synchronized void setAppsFlyerKey(String key) {
        devKey = key;
    }

    public static synchronized void setUseHTTPFalback(boolean useHttp) {
        httpFallback = useHttp;
    }

    public static synchronized void sendTracking(Context context) {
        if (devKey != null)
            launches++;
    }
}
