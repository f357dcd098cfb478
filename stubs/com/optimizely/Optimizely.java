/*
 * Stand-in for the Optimizely A/B-testing SDK (com.optimizely), which no registry serves.
 * The app only starts it; no experiment is run, so it remembers the project token it was given.
 */
package com.optimizely;

import android.app.Application;

public final class Optimizely {

    private static String token;

    private Optimizely() {
    }

    public static void startOptimizely(String projectToken, Application application) {
        token = projectToken;
    }

}
