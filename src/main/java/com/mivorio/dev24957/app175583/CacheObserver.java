package com.mivorio.dev24957.app175583;

/**
 * Watches the cache service on behalf of a screen while the service is connected.
 */
interface CacheObserver {
}
