/*
 * Stand-in for Localytics' session tracking (com.localytics.android), which no registry serves:
 * it counts the activities that are resumed, as the SDK opens and closes its sessions by them.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class LocalyticsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private int resumed;

    public LocalyticsActivityLifecycleCallbacks(Context context) {
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(Activity activity) { }
    @Override public void onActivityResumed(Activity activity) { resumed++; }
    @Override public void onActivityPaused(Activity activity) { resumed--; }
    @Override public void onActivityStopped(Activity activity) { }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override public void onActivityDestroyed(Activity activity) { }

}
