/*
 * Single-constant playback mode enum; STREAM is its only value.
 */
package com.mivorio.dev28487.app267985;

/** Playback-mode preference of the station screens (see PodcastPreferences). */
public enum PlayerMode {
    STREAM
}
