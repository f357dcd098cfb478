/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics in this folder): it keeps its
 * tracking id and which automatic reports are on.
 */
package com.google.android.gms.analytics;

public class Tracker {

    private final String trackingId;
    private boolean autoActivityTracking;
    private boolean exceptionReporting;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }
}
