/*
 * Mutable per-uri cache record with public fields; a new instance starts uncached, with no file
 * name and state NONE, and empty() returns a fresh one on each call.
 */
package com.mivorio.dev28487.app267985;

/**
 * The audio cache's record for one uri: whether its file is cached, the file, and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached = false;
    public String fileName = null;
    public CacheState state = CacheState.NONE;

    /** A record for a uri the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
