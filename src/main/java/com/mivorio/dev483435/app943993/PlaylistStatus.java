package com.mivorio.dev483435.app943993;

/**
 * What a playlist manager last did; stored by name in its preferences and sent as extra.STATUS.
 */
public enum PlaylistStatus
{
    /**
     * Names are stored, so renaming a constant makes valueOf fail on saved values.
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
