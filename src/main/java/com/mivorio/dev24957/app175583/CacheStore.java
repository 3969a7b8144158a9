package com.mivorio.dev24957.app175583;

import com.mivorio.dev24957.app175583.CacheItem.CacheItemState;

/**
 * The cache map of tracks, keyed by their URI. Setters create the entry they write to, except
 * setPlaybackPosition, which only changes an existing one.
 */
public interface CacheStore {
   CacheItem getItem(String file);
   String getCacheFolder();
   void setListener(CacheListener listener);

   void setProgress(String file,int progress);
   void setProgress(String file,int progress,CacheItemState state);
   void setState(String file,CacheItemState state);

   void setPath(String uri,String path);
   void setDownloaded(String uri,boolean downloaded);
   void setPlaybackPosition(String uri,int position);
   /** Removes the entry, and its file when deleteFile is true. */
   void evict(String uri,boolean deleteFile);

   boolean hasItem(String file);
   boolean isCached(String uri);
   CacheItemState getState(String file);
   String getFilePath(String uri);
   String getFileName(String uri);
   String createPath(String uri);
}
