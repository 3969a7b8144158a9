package com.mivorio.dev24957.app175583;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map saved in the app file FILENAME and broadcasts it as LOADED; a file not written yet
 * loads as an empty map. ERROR when no name is given or the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
      Intent broadcastIntent=new Intent("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",fileName);
      if(fileName!=null && fileName.length()>0) {
         File file=getFileStreamPath(fileName);
         try {
            AudioCacheMap map=new AudioCacheMap();
            if(file.exists()) {
               try(DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                  map=AudioCacheMap.read(in);
               }
            }
            broadcastIntent.setAction("com.mivorio.dev24957.app175583.AudioCacheLoader.broadcast.LOADED");
            broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.AUDIO_CACHE",map);
         } catch(IOException|IllegalArgumentException e) {
            e.printStackTrace();
         }
      }
      sendBroadcast(broadcastIntent);
   }
}
