/*
 * Declares the callback through which a cache key's new CacheItem.CacheState is passed to a
 * listener.
 */
package com.mivorio.dev28487.app267985;

/**
 * The audio cache session type: AudioCacheService implements it, and it holds the listener
 * that the cache map tells of every status change.
 */
public interface TrackInfoLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
