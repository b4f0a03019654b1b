package com.valterio.laguhits2019.offline;

// Status a PlaylistManager persists for its playlist; only name() and valueOf() are used.
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
