package com.mivorio.dev24957.app175583;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether all of them were deleted.
 */
class FileDeleteTask extends AsyncTask<String,Void,Boolean> {
   interface DeleteCallback {
      void onDeleted(boolean success);
   }

   private final DeleteCallback callback;

   FileDeleteTask(DeleteCallback callback) {
      this.callback=callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean deleted=true;
      for(String path : paths)
         deleted&=new File(path).delete();
      return deleted;
   }

   @Override
   protected void onPostExecute(Boolean deleted) {
      callback.onDeleted(deleted);
   }
}
