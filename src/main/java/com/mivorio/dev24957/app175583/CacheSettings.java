package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's preferences; a value not set there comes from the
 * resources.
 */
public final class CacheSettings {
   private CacheSettings() {
   }

   private static boolean read(int keyId,int defaultId) {
      Context context=MivorioApplication.getAppContext();
      return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(keyId),context.getResources().getBoolean(defaultId));
   }

   /** Whether tracks may be downloaded into the cache (and cached files deleted). */
   public static boolean canDownload() {
      return read(R.string.cache_downloads_allowed_key,R.bool.cache_downloads_allowed_default);
   }

   /** Whether queued tracks are downloaded automatically. */
   public static boolean isEnabled() {
      return read(R.string.cache_auto_download_key,R.bool.cache_auto_download_default);
   }
}
