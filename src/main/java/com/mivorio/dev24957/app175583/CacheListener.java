/*
 * Callback that a CacheStore calls with a track's URI and its new state when that state changes or
 * the entry is removed.
 */
package com.mivorio.dev24957.app175583;

import com.mivorio.dev24957.app175583.CacheItem.CacheItemState;

public interface CacheListener {
   void onStateChanged(String uri,CacheItemState state);
}
