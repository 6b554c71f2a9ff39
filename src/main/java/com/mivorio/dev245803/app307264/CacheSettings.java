/*
 * Answers cache questions from static state only. Storage availability comes from the external
 * storage state, and progressive caching is always off.
 */
package com.mivorio.dev245803.app307264;

import android.os.Environment;

/**
 * Static cache settings, read without a Context.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * True when external storage is mounted, so cached files can be used.
     */
    public static boolean isStorageAvailable() {
        // Any state other than mounted, such as mounted read-only or removed, counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The app has no setting for progressive caching, so queued items are never downloaded
     * automatically; downloads happen only on request.
     */
    public static boolean isProgressiveEnabled() {
        return false;
    }
}
