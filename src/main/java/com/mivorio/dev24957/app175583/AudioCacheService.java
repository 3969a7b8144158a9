/*
 * Keeps a cache of audio items keyed by URI and exposes it through the CacheStore methods, each of
 * which delegates to the current map in store. Work is handed to three other services started by
 * intent: FileDownloader fetches files, AudioCacheSaver writes the map out and AudioCacheLoader
 * reads one back. Their results return as broadcasts, which three inner receivers turn into store
 * updates and AudioCache.broadcast.* intents for clients. The fields saving/savingFile,
 * loading/loadingFile, loadedFile and pendingFile are shared between the request methods and the
 * receivers. switchCache uses them to order a save of the current map before the load of another.
 */
package com.mivorio.dev24957.app175583;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev24957.app175583.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Works as a started service driven by onStartCommand actions and as a bound service through
 * LocalBinder. Clients can also call its CacheStore methods directly.
 */
public class AudioCacheService extends Service implements CacheStore{
   /**
    * Holds the live map. It is replaced wholesale when a load completes and set to null in
    * onDestroy, which is why every delegate checks it for null.
    */
   CacheStore store;
   /**
    * loadedFile names the file the current map was loaded from, and saveCache writes back to it on
    * switch and destroy. pendingFile is the file to load once a running save ends. Both start
    * empty, and empty means none.
    */
   String loadedFile="", pendingFile="";
   /**
    * A map exists from construction, so the delegates work even before onCreate. onCreate keeps
    * this instance unless it is null or the EMPTY_CACHE sentinel.
    */
   public AudioCacheService() {
      store=new AudioCacheMap();
   }

   /**
    * The name of the save in flight. A SAVED, CANCELLED or ERROR reply is acted on only if its
    * FILENAME equals this, and it is reset to empty when the save ends.
    */
   private String savingFile;
   /**
    * Read by switchCache to decide whether the load must wait for a save to finish.
    */
   private boolean saving;
   private AudioCacheSaverReceiver saverReceiver;
   /**
    * The load counterpart of savingFile. Replies from the loader are matched against it, and it is
    * cleared when the load ends.
    */
   private String loadingFile;
   private boolean loading;
   private AudioCacheLoaderReceiver loaderReceiver;
   private FileDownloaderReceiver downloaderReceiver;
   
   /**
    * The single client listener. The store never receives it directly: the store's own listener
    * broadcasts STATUS_CHANGE first and then forwards the change here.
    */
   private CacheListener listener;
   private final Handler handler = new Handler();
   
   // CacheStore, delegated to the store
   @Override
   public final CacheItem getItem(String file) { return store!=null ? store.getItem(file) : CacheItem.empty(); }
   @Override
   public final String getCacheFolder() { return store!=null ? store.getCacheFolder() : ""; }
   @Override
   public final void setListener(CacheListener listener) { this.listener=listener; }
   
   @Override
   public final void setProgress(String file,int progress) { if(store!=null) store.setProgress(file,progress); }
   @Override
   public final void setProgress(String file,int progress,CacheItemState state) { if(store!=null) store.setProgress(file,progress,state); }
   @Override
   public final void setState(String file,CacheItemState state) { if(store!=null) store.setState(file,state); }

   @Override
   public final void setPath(String uri,String path) { if(store!=null) store.setPath(uri,path); }
   @Override
   public final void setDownloaded(String uri,boolean downloaded) { if(store!=null) store.setDownloaded(uri,downloaded); }
   @Override
   public final void setPlaybackPosition(String uri,int position) { if(store!=null) store.setPlaybackPosition(uri,position); }
   @Override
   public final void evict(String uri,boolean deleteFile) { if(store!=null) store.evict(uri,deleteFile); }
      
   /**
    * Returns true in two cases: the file is already cached and present on disk, or a download was
    * started. It returns false when the store is null, the URI is null or empty, or
    * CacheSettings.canDownload() refuses. A cached entry whose file no longer exists falls through
    * and is downloaded again.
    */
   public final boolean startDownload(final String file,boolean overwrite,final boolean autoplay) {
      if(store!=null && file!=null && file.length()>0) {
         // already cached: report it instead of downloading again
         if(!overwrite && store.isCached(file)) {
            String filePath=store.getFilePath(file);
            if(new File(filePath).exists()) {
               // The item is marked READY and ALREADY_IN_CACHE carries the existing path, so a
               // client can play it at once when AUTOPLAY is set.
               store.setState(file,CacheItemState.READY);

               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.ALREADY_IN_CACHE");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",file);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",filePath);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY",autoplay);
               sendBroadcast(broadcastIntent);
               return true;
            }
         }

         if(CacheSettings.canDownload()) {
            // QUEUED is the first state of a download. FileDownloaderReceiver later moves the item
            // to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
            store.setState(file,CacheItemState.QUEUED);
            // create dest folder
            new File(store.getCacheFolder()).mkdirs();
            // The path is recorded before the intent is built, so the TO_PATH extra read just
            // below is the newly created path.
            store.setPath(file,store.createPath(file));
            
            // start download service
            Intent downloaderIntent=new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",file);
            downloaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",store.getFilePath(file));
            downloaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.ACCEPT_HEADER","audio/*");
            downloaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY",autoplay);
            // The overwrite argument only governs the cache check above. The downloader is always
            // sent false.
            downloaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.OVERWRITE",false);
            
            ArrayList<String> unacceptableMimeTypes=new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.mivorio.dev24957.app175583.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            
            startService(downloaderIntent);
            return true;
         }
      }
      return false;
   }
   /**
    * A generic error with an empty FILE and no ERROR_MESSAGE. It is used when the failing service
    * supplied no message.
    */
   void broadcastError() {
      Intent broadcastIntent=new Intent();
      broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILE","");
      sendBroadcast(broadcastIntent);
   }
   /**
    * The state travels as its enum name, so receivers can rebuild it with CacheItemState.valueOf.
    */
   void broadcastStatus(final String file,CacheItemState state) {
      Intent broadcastIntent=new Intent();
      broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.STATUS_CHANGE");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.STATUS",state.name());
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILE",file);
      sendBroadcast(broadcastIntent);
   }
   @Override
   public final boolean hasItem(String file) { return store!=null && store.hasItem(file); }
   @Override
   public final boolean isCached(String uri) { return store!=null && store.isCached(uri); }
   @Override
   public final CacheItemState getState(String file) { return store!=null ? store.getState(file) : CacheItemState.NONE; }
   @Override
   public final String getFilePath(String uri) { return store!=null ? store.getFilePath(uri) : ""; }
   @Override
   public final String getFileName(String uri) { return store!=null ? store.getFileName(uri) : ""; }
   @Override
   public final String createPath(String uri) { return store!=null ? store.createPath(uri) : ""; }
   
   
   /**
    * A repeated request for the file already being saved is ignored. A different name starts a
    * second save and overwrites savingFile, after which replies for the earlier save no longer
    * match. The map is passed as a parcelable extra, so store must be an AudioCacheMap here.
    */
   void saveCache(String fileName) {
      // save the cache map to a file
      if(fileName!=null && fileName.length()>0) {
         if(store!=null) {
            if(!fileName.equals(savingFile)) {
               Intent saverIntent=new Intent(this, AudioCacheSaver.class);
               saverIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUDIO_CACHE",(AudioCacheMap)store);
               saverIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",fileName);
               saving=true;
               savingFile=fileName;
               startService(saverIntent);
            }
         }
      }
   }

   /**
    * Starts at most one load per file name, in the same way as saveCache. If the name matches
    * pendingFile, pendingFile is cleared so the saver receiver will not start this load a second
    * time.
    */
   void loadCache(String fileName) {
      if(fileName!=null && fileName.length()>0) {
         if(store!=null) {
            // load the cache map from a file
            if(!fileName.equals(loadingFile)) {
               Intent loaderIntent=new Intent(this, AudioCacheLoader.class);
               loaderIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME", fileName);
               loading=true;
               loadingFile=fileName;
               startService(loaderIntent);
               // clear pending file
               if(fileName.equals(pendingFile))
                  pendingFile="";
            }
         }
      }
   }

   /**
    * Saves the current map under loadedFile, then loads fileName: at once when no save is running,
    * otherwise through pendingFile once the save ends.
    */
   void switchCache(String fileName) {
      // pendingFile must be set before saveCache, because the saver receiver reads it when the
      // save ends. Example: with nothing loaded yet, loadedFile is empty and saveCache does
      // nothing. If no other save is running, saving is false and the new file is loaded
      // immediately.
      pendingFile=fileName;
      saveCache(loadedFile);
      if(!saving)
         loadCache(pendingFile);
   }

   /**
    * Returns true for any cached URI, even if the path is empty or the deletion is still running.
    * The outcome of an actual deletion arrives later as a DELETED or ERROR broadcast. Non-cached
    * URIs, bad input, or a refusal from canDownload give false.
    */
   public final boolean deleteCachedFile(final String uri) {
      if(store!=null && uri!=null && uri.length()>0 && CacheSettings.canDownload()) {
         if(store.isCached(uri)) {
            final String filePath=store.getFilePath(uri);
            if(filePath!=null && filePath.length()>0) {
               if(new File(filePath).exists()) {
                  // FileDeleteTask receives the path and reports success or failure through
                  // onDeleted.
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                     @Override
                     public void onDeleted(boolean success) {
                        if(success) {
                           store.setDownloaded(uri,false);
                           // The entry stays in the map as READY with downloaded cleared. It is
                           // not evicted, so it can be downloaded again later.
                           store.setState(uri,CacheItemState.READY);

                           Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.DELETED");
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI", uri);
                           broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH", filePath);
                           sendBroadcast(broadcastIntent);
                        } else {
                           // broadcast error
                           String message=getString(R.string.unable_to_delete_file,filePath);
                           Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.ERROR");
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.ERROR_MESSAGE", message);
                           broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILE", uri);
                           sendBroadcast(broadcastIntent);
                        }
                     }
                  }).execute(filePath);
               } else {
                  // The file is already gone, so the item is reset straight away and no DELETED
                  // broadcast is sent.
                  store.setDownloaded(uri,false);
                  store.setState(uri,CacheItemState.READY);
               }
            }
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * From API 33, RECEIVER_NOT_EXPORTED limits these receivers to broadcasts sent by this app.
    * Older releases have no such flag, so the plain overload is used there.
    */
   private void registerAppReceiver(BroadcastReceiver receiver,IntentFilter filter) {
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
         registerReceiver(receiver,filter,Context.RECEIVER_NOT_EXPORTED);
      else
         registerReceiver(receiver,filter);
   }

   /**
    * Shared by the saver and loader receivers. Only the file name is sent, so clients cannot tell
    * a cancelled save from a cancelled load.
    */
   void broadcastCancelled(String filename) {
      Intent broadcastIntent=new Intent();
      broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.CANCELLED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",filename);
      sendBroadcast(broadcastIntent);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Binding hands out the service itself, wrapped in LocalBinder, so bound clients call its
      // methods in the same process.
      return new LocalBinder<>(this);
   }
	
   @Override
   public void onCreate() {
      // create store
      if(store==null || store==AudioCacheMap.EMPTY_CACHE)
         store=new AudioCacheMap();
      // Every state change in the store is broadcast as STATUS_CHANGE and then passed to the
      // client listener. The same listener is installed again on each map that a load brings in.
      store.setListener(new CacheListener() {
         @Override
         public void onStateChanged(final String uri,final CacheItemState state) {
            // broadcast
            broadcastStatus(uri,state);
            // notify listener
            if(listener!=null)
               listener.onStateChanged(uri,state);
         }
      });
      
      // create downloader receiver
      if(downloaderReceiver==null) {
         // Listens for all four FileDownloader outcomes. FileDownloaderReceiver tells them apart
         // by action.
         IntentFilter intentFilter=new IntentFilter("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADING");
         intentFilter.addAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         downloaderReceiver=new FileDownloaderReceiver();
         if(downloaderReceiver!=null)
            registerAppReceiver(downloaderReceiver,intentFilter);
      }

      if(saverReceiver==null) {
         // Registering the saver receiver also resets the save flags, so a fresh service never
         // waits on a save it did not start.
         IntentFilter intentFilter=new IntentFilter("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.SAVED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.CANCELLED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver=new AudioCacheSaverReceiver();
         if(saverReceiver!=null) {
            registerAppReceiver(saverReceiver,intentFilter);
            saving=false;
            savingFile="";
         }
      }
      
      if(loaderReceiver==null) {
         // The loader counterpart: registration also clears loading and loadingFile.
         IntentFilter intentFilter=new IntentFilter("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.LOADED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.CANCELLED");
         intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver=new AudioCacheLoaderReceiver();
         if(loaderReceiver!=null) {
            registerAppReceiver(loaderReceiver,intentFilter);
            loading=false;
            loadingFile="";
         }
      }
   }
	
   /**
    * Receivers are removed first, so the flags are cleared and the final save below is not tracked
    * by this service. saveCache needs the store, so the store is dropped only afterwards.
    */
   @Override
   public void onDestroy() {
      // unregister receivers
      if(downloaderReceiver!=null) {
          unregisterReceiver(downloaderReceiver);
          downloaderReceiver=null;
      }
      if(saverReceiver!=null) {
          unregisterReceiver(saverReceiver);
          saverReceiver=null;
          saving=false;
          savingFile="";
      }
      if(loaderReceiver!=null) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver=null;
         loading=false;
         loadingFile="";
      }
      // store file
      saveCache(loadedFile);
      // clear store
      if(store!=null)
          store.setListener(null);
      // From here on, the delegates return their neutral values.
      store=null;
   }
	
   @Override
   public int onStartCommand(Intent intent,int flags,int startId) {
      // Each request is dispatched by its action. START and SET_ITEM do nothing beyond starting
      // the service.
      final String action=intent.getAction();
      if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.START")) {
         // nothing to do
      }
      else if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.SAVE_CACHE")) {
         String name=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
         // A missing or empty FILENAME falls back to the default cache file name. The same rule
         // applies to LOAD_CACHE below.
         saveCache(name==null || name.length()==0 ? "com.mivorio.dev24957.app175583_cache.dat" : name);
      }
      else if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.LOAD_CACHE")) {
         String name=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
         loadCache(name==null || name.length()==0 ? "com.mivorio.dev24957.app175583_cache.dat" : name);
      }
      else if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.SET_ITEM")) {
         // nothing to do
      }
      else if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.DOWNLOAD")) {
         String uri=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
         boolean overwrite=intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.OVERWRITE",false);
         boolean autoplay=intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY",false);
         startDownload(uri,overwrite,autoplay);
      }
      else if(action.equals("com.mivorio.dev24957.app175583.AudioCache.action.DELETE")) {
         String uri=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
         deleteCachedFile(uri);
      }
   // START_NOT_STICKY means the system does not recreate the service after killing it unless start
   // requests are still pending.
   return START_NOT_STICKY;
   }
	
   /**
    * Returning true makes the system call onRebind when clients bind again after all have unbound.
    */
   @Override
   public boolean onUnbind(Intent intent){
      return true;
   }
	
	
   /**
    * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. Events for URIs
    * that are empty or not in the store are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context,Intent intent) {
         String action=intent.getAction();
         if("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String from=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
            // Moves the item to DOWNLOADING and forwards the destination path, as reported by the
            // downloader, to clients.
            if(from!=null && from.length()>0 && store.hasItem(from)) {
               String rawPath=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.TO_PATH");
               // mark item as downloading
               store.setState(from,CacheItemState.DOWNLOADING);
               // broadcast event
               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.DOWNLOADING");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",from);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",rawPath);
               sendBroadcast(broadcastIntent);
            }
         }
         if("com.mivorio.dev24957.app175583.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String from=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
            if(from!=null && from.length()>0 && store.hasItem(from)) {
               String rawPath=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.TO_PATH");
               // mark item as downloaded
               store.setDownloaded(from,true);
               store.setState(from,CacheItemState.DOWNLOADED);
               // broadcast event
               boolean autoplay=intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY", false);
               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.DOWNLOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI",from);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.TO_PATH",rawPath);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY",autoplay);
               sendBroadcast(broadcastIntent);
            }
         } else if("com.mivorio.dev24957.app175583.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String from=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
            if(from!=null && from.length()>0 && store.hasItem(from)) {
               // A cancellation only changes the state. Clients learn of it through the store's
               // STATUS_CHANGE broadcast.
               store.setState(from,CacheItemState.CANCELLED);
            }
         } else if("com.mivorio.dev24957.app175583.FileDownloader.broadcast.ERROR".equals(action)) {
            final String from=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
            if(from!=null && from.length()>0 && store.hasItem(from)) {
               store.setState(from,CacheItemState.ERROR);

               // The downloader's message is forwarded with the URI when present. Otherwise the
               // generic broadcastError is sent instead.
               String message=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.ERROR_MESSAGE");
               if(message!=null && message.length()>0) {
                  Intent broadcastIntent=new Intent();
                  broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.ERROR");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.ERROR_MESSAGE",message);
                  broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILE",from);
                  sendBroadcast(broadcastIntent);
               }
               else
                  broadcastError();
            }
         }
      }
   }
	
   /**
    * Handles replies only for the save named in savingFile. SAVED, CANCELLED and ERROR each end
    * the save and then start the pending load, so a switchCache proceeds whatever the save's
    * outcome.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context,Intent intent) {
         String action=intent.getAction();
         if("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            if(filename!=null && filename.equals(savingFile)) {
               // broadcast
               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.SAVED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",filename);
               sendBroadcast(broadcastIntent);
               // reset saving state, then load a pending file
               saving=false;
               savingFile="";
               // loadCache already clears pendingFile when the name matches. Clearing it again
               // here also covers the case where loadCache returns early.
               if(pendingFile!=null && pendingFile.length()>0) {
                  loadCache(pendingFile);
                  pendingFile="";
               }
            }
         } else if("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            if(filename!=null && filename.equals(savingFile)) {
               broadcastCancelled(filename);
               // reset saving state, then load a pending file
               saving=false;
               savingFile="";
               if(pendingFile!=null && pendingFile.length()>0) {
                  loadCache(pendingFile);
                  pendingFile="";
               }
            }
         } else if("com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            if(filename!=null && filename.equals(savingFile)) {
               broadcastError();
               // reset saving state, then load a pending file
               saving=false;
               savingFile="";
               if(pendingFile!=null && pendingFile.length()>0) {
                  loadCache(pendingFile);
                  pendingFile="";
               }
            }
         }
      }
   }

   /**
    * Handles replies only for the load named in loadingFile. Only LOADED changes the store.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver{
      @Override
      public void onReceive(Context context,Intent intent) {
         String action=intent.getAction();
         if("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            if(filename!=null && filename.equals(loadingFile)) {
               // save values
               loadedFile=filename;
               // The loaded map replaces the current one outright, and the old map is dropped
               // along with its listener.
               store=(AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev24957.app175583.extra.AUDIO_CACHE");
               if(filename.equals(pendingFile))
                  pendingFile="";
               // set listener
               store.setListener(new CacheListener() {
                  @Override
                  public void onStateChanged(final String uri,final CacheItemState state) {
                     // broadcast
                     broadcastStatus(uri,state);
                     // notify listener
                     if(listener!=null)
                        listener.onStateChanged(uri,state);
                  }
               });
               // broadcast
               Intent broadcastIntent=new Intent();
               broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",filename);
               sendBroadcast(broadcastIntent);
               // The flags are reset only after the LOADED broadcast, so a client reacting to it
               // sees the load as still in flight.
               loading=false;
               loadingFile="";
            }
         } else if("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            // A cancelled or failed load leaves the store and loadedFile unchanged, so the
            // previous map stays active.
            if(filename!=null && filename.equals(loadingFile)) {
               broadcastCancelled(filename);
               loading=false;
               loadingFile="";
            }
         } else if("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
            if(filename!=null && filename.equals(loadingFile)) {
               broadcastError();
               loading=false;
               loadingFile="";
            }
         }
      }
   }
}
