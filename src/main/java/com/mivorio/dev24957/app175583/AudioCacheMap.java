/*
 * Keeps the audio cache in memory as a map from track URI to CacheItem, with one lock guarding
 * every read and write of entries. Setters create a missing entry through itemFor, and every real
 * change of state is passed to the listener. Items are copied out in the same field order both to
 * a DataOutputStream for the cache file and to a Parcel for intents. Neither copy carries the
 * listener, so a restored map reports nothing until setListener is called.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev24957.app175583.CacheItem.CacheItemState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The CacheStore kept in memory. It travels to AudioCacheSaver as a Parcelable and is written to
 * and read from the cache file as a stream of its items. Every change of an item's state is passed
 * to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
   /** Stands for "no map yet"; AudioCacheService replaces it with a new map in onCreate. */
   public static final AudioCacheMap EMPTY_CACHE=new AudioCacheMap();

   /**
    * Insertion order is kept, so write and writeToParcel emit items in the order they were first
    * added.
    */
   private final LinkedHashMap<String,CacheItem> items=new LinkedHashMap<>();
   private CacheListener listener;

   public AudioCacheMap() {
   }

   /**
    * Not synchronized itself: callers either hold the map's lock or work on a new map that no
    * other thread can see yet.
    */
   private CacheItem itemFor(String file) {
      CacheItem item=items.get(file);
      if(item==null) {
         item=new CacheItem(file);
         items.put(file,item);
      }
      return item;
   }

   @Override
   public synchronized CacheItem getItem(String file) {
      CacheItem item=items.get(file);
      // A missing URI yields a new, unstored item, so changing its fields does not change the map.
      return item!=null ? item : CacheItem.empty();
   }

   @Override
   public String getCacheFolder() {
      Context context=MivorioApplication.getAppContext();
      // getExternalFilesDir returns null when shared storage is unavailable; files then go under
      // the internal files directory.
      File folder=context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
      return new File(folder!=null ? folder : context.getFilesDir(),"audio_cache").getPath();
   }

   @Override
   public synchronized void setListener(CacheListener listener) { this.listener=listener; }

   /**
    * Only updates progress; no listener call is made, because only state changes are reported.
    */
   @Override
   public synchronized void setProgress(String file,int progress) { itemFor(file).progress=progress; }

   @Override
   public synchronized void setProgress(String file,int progress,CacheItemState state) {
      setProgress(file,progress);
      setState(file,state);
   }

   @Override
   public synchronized void setState(String file,CacheItemState state) {
      CacheItem item=itemFor(file);
      // The listener is called only when the state really changes; setting the same state twice
      // reports it once.
      if(item.state!=state) {
         item.state=state;
         if(listener!=null)
            listener.onStateChanged(file,state);
      }
   }

   @Override
   public synchronized void setPath(String uri,String path) { itemFor(uri).path=path; }

   @Override
   public synchronized void setDownloaded(String uri,boolean downloaded) { itemFor(uri).keepOnDisk=downloaded; }

   @Override
   public synchronized void setPlaybackPosition(String uri,int position) {
      // Unlike the other setters, this never creates an entry, so a position for an uncached URI
      // is dropped.
      CacheItem item=items.get(uri);
      if(item!=null)
         item.playbackPosition=position;
   }

   @Override
   public synchronized void evict(String uri,boolean deleteFile) {
      CacheItem item=items.remove(uri);
      if(item!=null) {
         // An empty path means no file was recorded, so there is nothing to delete.
         if(deleteFile && item.path.length()>0)
            new File(item.path).delete();
         // Removal is reported as a change to NONE, unless the entry was already NONE.
         if(item.state!=CacheItemState.NONE && listener!=null)
            listener.onStateChanged(uri,CacheItemState.NONE);
      }
   }

   @Override
   public synchronized boolean hasItem(String file) { return items.containsKey(file); }

   /**
    * Returns the same as hasItem: any entry counts, whatever its state.
    */
   @Override
   public synchronized boolean isCached(String uri) { return items.containsKey(uri); }

   @Override
   public synchronized CacheItemState getState(String file) {
      CacheItem item=items.get(file);
      return item!=null ? item.state : CacheItemState.NONE;
   }

   @Override
   public synchronized String getFilePath(String uri) {
      CacheItem item=items.get(uri);
      return item!=null ? item.path : "";
   }

   /** The name the file of a URI is cached under; the hash keeps equal names from different URLs apart. */
   @Override
   public String getFileName(String uri) {
      // For a URI ending in a.mp3, this gives the hex of the URI's hashCode, then an underscore,
      // then the guessed name, e.g. "<hex>_a.mp3".
      return Integer.toHexString(uri.hashCode())+"_"+URLUtil.guessFileName(uri,null,null);
   }

   @Override
   public String createPath(String uri) {
      return new File(getCacheFolder(),getFileName(uri)).getPath();
   }

   /** Writes the items to the cache file; read restores them. */
   synchronized void write(DataOutputStream out) throws IOException {
      // Format: item count, then per item uri, path, keepOnDisk, state name, progress and
      // playbackPosition. read must follow exactly this order. writeUTF throws an IOException for
      // a string above 65535 encoded bytes.
      out.writeInt(items.size());
      for(CacheItem item : items.values()) {
         out.writeUTF(item.uri);
         out.writeUTF(item.path);
         out.writeBoolean(item.keepOnDisk);
         out.writeUTF(item.state.name());
         out.writeInt(item.progress);
         out.writeInt(item.playbackPosition);
      }
   }

   /**
    * A count of zero or less gives an empty map. An unknown state name makes valueOf throw
    * IllegalArgumentException, which AudioCacheLoader catches. A repeated URI overwrites the
    * earlier entry.
    */
   static AudioCacheMap read(DataInputStream in) throws IOException {
      AudioCacheMap map=new AudioCacheMap();
      for(int count=in.readInt();count>0;count--) {
         CacheItem item=map.itemFor(in.readUTF());
         item.path=in.readUTF();
         item.keepOnDisk=in.readBoolean();
         item.state=CacheItemState.valueOf(in.readUTF());
         item.progress=in.readInt();
         item.playbackPosition=in.readInt();
      }
      return map;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public synchronized void writeToParcel(Parcel dest,int flags) {
      // Same field order as the file format; CREATOR reads it back in this order.
      dest.writeInt(items.size());
      for(CacheItem item : items.values()) {
         dest.writeString(item.uri);
         dest.writeString(item.path);
         // The boolean is written as an int, 1 or 0; CREATOR treats any non-zero value as true.
         dest.writeInt(item.keepOnDisk ? 1 : 0);
         dest.writeString(item.state.name());
         dest.writeInt(item.progress);
         dest.writeInt(item.playbackPosition);
      }
   }

   public static final Creator<AudioCacheMap> CREATOR=new Creator<AudioCacheMap>() {
      @Override
      public AudioCacheMap createFromParcel(Parcel source) {
         AudioCacheMap map=new AudioCacheMap();
         for(int count=source.readInt();count>0;count--) {
            CacheItem item=map.itemFor(source.readString());
            item.path=source.readString();
            item.keepOnDisk=source.readInt()!=0;
            item.state=CacheItemState.valueOf(source.readString());
            item.progress=source.readInt();
            item.playbackPosition=source.readInt();
         }
         return map;
      }

      @Override
      public AudioCacheMap[] newArray(int size) {
         return new AudioCacheMap[size];
      }
   };
}
