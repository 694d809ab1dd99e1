package com.zentelix.developer;

/**
 * Where a playlist manager's last load, expand or save request stands.
 */
public enum PlaylistStatus {
    /**
     * The values fall in groups by request: loading, expanding, saving.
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
    /**
     * Saving has no cancelled state, unlike loading and expanding.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
