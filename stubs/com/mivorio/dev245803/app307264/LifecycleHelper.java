// Stand-in: these are the hooks of an outside analytics/start-up service that cannot be had, so
// every method here does nothing (and never throws).
package com.mivorio.dev245803.app307264;

import android.app.Activity;

/**
 * Activity lifecycle hooks of the analytics service (stand-in, empty bodies).
 */
public final class LifecycleHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onPause() {
    }

    public static void stopTracking() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }
}
