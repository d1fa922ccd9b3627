/*
 * Plain constants with no fields or methods; UNKNOWN comes first, so its ordinal is 0.
 */
package com.velsaza.hussainalhassmi;

/**
 * The status a playlist manager keeps for its last LOAD, EXPAND or SAVE.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
