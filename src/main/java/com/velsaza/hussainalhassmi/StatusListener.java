/*
 * Has a single method, so a lambda can implement it.
 */
package com.velsaza.hussainalhassmi;

/**
 * Told when the state of a URL's entry in an AudioCacheMap changes.
 */
public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.CacheState status);
}
