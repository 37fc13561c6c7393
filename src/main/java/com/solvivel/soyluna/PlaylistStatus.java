package com.solvivel.soyluna;

/**
 * Status of a playlist manager, persisted and broadcast by name().
 */
public enum PlaylistStatus
{
    /**
     * Stored and broadcast by name(), so renaming a constant breaks saved and received statuses.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
