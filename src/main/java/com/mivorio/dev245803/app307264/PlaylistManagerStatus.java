/*
 * Lists the states a playlist manager job reports: loading, then expanding, then saving, each with
 * its own result, error and cancelled outcomes.
 */
package com.mivorio.dev245803.app307264;

/**
 * Status of a playlist manager job. The names are stored in prefs and in the STATUS extra and read
 * back with valueOf, so they must never be renamed.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
