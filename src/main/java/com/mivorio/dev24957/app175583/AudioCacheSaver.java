/*
 * Runs on the IntentService worker thread and saves one AudioCacheMap per request. It uses
 * AudioCacheMap.write, the format that AudioCacheLoader reads back. One broadcast always follows,
 * SAVED on success and ERROR otherwise, and it carries the file name.
 */
package com.mivorio.dev24957.app175583;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED, or ERROR when there is
 * nothing to save or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String fileName=intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FILENAME");
      // Null when the intent has no AUDIO_CACHE extra; the save is then skipped and reported as
      // ERROR.
      AudioCacheMap map=intent.getParcelableExtra("com.mivorio.dev24957.app175583.extra.AUDIO_CACHE");
      // Stays ERROR unless the write below completes.
      String action="com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.ERROR";
      if(fileName!=null && fileName.length()>0 && map!=null) {
         // MODE_PRIVATE replaces any earlier file. try-with-resources closes the stream chain even
         // when write throws.
         try(DataOutputStream out=new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,MODE_PRIVATE)))) {
            map.write(out);
            action="com.mivorio.dev24957.app175583.AudioCacheSaver.broadcast.SAVED";
         } catch(IOException e) {
            e.printStackTrace();
         }
      }
      Intent broadcastIntent=new Intent(action);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The file name is sent back, even when it is null, so receivers can tell which save the
      // result belongs to.
      broadcastIntent.putExtra("com.mivorio.dev24957.app175583.extra.FILENAME",fileName);
      sendBroadcast(broadcastIntent);
   }
}
