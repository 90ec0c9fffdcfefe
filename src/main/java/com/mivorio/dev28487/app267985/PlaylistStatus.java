/*
 * Lists the stages of loading, expanding and saving a station playlist, each with its finished,
 * error and cancelled outcomes.
 */
package com.mivorio.dev28487.app267985;

/**
 * State of a station's PlaylistManager, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
