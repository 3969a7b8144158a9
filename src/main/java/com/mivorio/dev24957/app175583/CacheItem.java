package com.mivorio.dev24957.app175583;

/**
 * One entry of the audio cache: the file a track is kept in, whether it is kept on disk, its state,
 * its download progress and the playback position stored for it.
 */
public class CacheItem {
   public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

   public final String uri;
   public String path="";
   /** True once the file has been downloaded, false again after it is deleted. */
   public boolean keepOnDisk;
   public CacheItemState state=CacheItemState.NONE;
   public int progress;
   public int playbackPosition;

   CacheItem(String uri) {
      this.uri=uri;
   }

   /** A fresh item for "not in the cache", so callers can read its fields without a null check. */
   public static CacheItem empty() {
      return new CacheItem("");
   }
}
