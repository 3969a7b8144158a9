/*
 * Loads, expands and saves a single shared playlist in the background. LOAD, EXPAND and SAVE
 * intents are handled one at a time on IntentService's worker thread, and each outcome is
 * announced with a broadcast. The current playlist is kept in a static field that other code reads
 * through getPlaylist. Progress is written both to a field and to private shared preferences, so
 * other components can query it through the static helpers. CANCEL is caught in onStartCommand on
 * the main thread, which flags the in-flight file or builder and stops the service; onDestroy
 * flags any read or build still running.
 */
package com.mivorio.dev24957.app175583;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio17313_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; it is replaced by a successful LOAD or EXPAND,
   * or by setPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistFile = null;
  private volatile Playlist.PlaylistBuilder playlistBuilder = null;
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio17313_PlaylistManager()
  {
    super("Audio17313_PlaylistManager");
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is missing, stale, cancelled, failed or unreadable. Status names
   * the reason, except on cancel, where it is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (null != this.playlistFile)
    {
      try
      {
        // The time is taken before reading, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (Playlist.PlaylistFile.State.FAILED != this.playlistFile.state))
        {
          long age = now - this.playlistFile.savedTimeMillis;
          // a non-positive maximum age means the saved playlist never goes stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = new Playlist(this.playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else
        {
          playlist = null;
          // a file that read but isn't a playlist
          if (!this.playlistFile.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager", Context.MODE_PRIVATE);
    if ((null != sharedPreferences) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips to the end and reports ERROR_SAVING with
    // an error broadcast.
    if ((null != playlist) && (null != filename) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      Playlist.PlaylistFile file = this.playlistFile;
      try
      {
        if (null != file)
        {
          file.state = Playlist.PlaylistFile.State.WRITING;
          DataOutputStream stream = null;
          try
          {
            // MODE_PRIVATE overwrites any existing file.
            stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            file.write(stream);
            file.state = Playlist.PlaylistFile.State.DONE;
          }
          catch (IOException ioException)
          {
            // The file is marked FAILED before the exception reaches the outer catch, which
            // reports ERROR_SAVING.
            file.state = Playlist.PlaylistFile.State.FAILED;
            throw ioException;
          }
          finally
          {
            if (stream != null)
            {
              try
              {
                // Flushing inside try/finally still closes the stream when the flush throws. An
                // exception from either one also lands in the outer catch.
                stream.flush();
              }
              finally
              {
                stream.close();
              }
            }
          }
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
        }
        // Returning here keeps a successful save from falling through to the error report below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager", Context.MODE_PRIVATE);
    if (null != sharedPreferences)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (null != editor)
      {
        editor.putString("STATUS", playlistStatus.name());
        // commit writes synchronously, so a status read right after a call sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is taken from the field, so each caller sets the status before calling this
    // method.
    intent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.STATUS", this.status.name());
    if (null != filename)
      intent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", filename);
    if (null != playlistId)
      intent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A file is flagged only while it is reading or writing and only when no save is under way, so
    // an in-progress save is not flagged.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
        && ((playlistFile.state == Playlist.PlaylistFile.State.READING) || (playlistFile.state == Playlist.PlaylistFile.State.WRITING)))
    {
      playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((playlistBuilder != null) && ((playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING) || (playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.BUILDING)))
      playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (null != intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME");
        // If no maximum age is given, the default is one day (24 * 60 * 60 * 1000 ms).
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((null != filename) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The fields persist for the service's lifetime, so a builder cancelled during an
          // earlier EXPAND also turns this load into CANCELLED_LOADING.
          if ((!this.cancelled) && ((null == this.playlistFile) || (!this.playlistFile.isCancelled())) && ((null == this.playlistBuilder) || (!this.playlistBuilder.isCancelled())))
          {
            if (null != playlist)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before the broadcast, so receivers can read it through
              // getPlaylist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(loadedIntent);
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (null != playlist)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // "".equals(null) is false, so a missing filename with the flag set still requests a
          // save. savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename))
              && intent.getBooleanExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            // reported once; nothing more to do
            return;
          }
          else
          {
            Resources resources = getResources();
            if (null != resources)
            {
              // The expanded playlist keeps the original's id, name and metadata, while its tracks
              // come from four parallel string-array resources.
              this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              if (null != this.playlistBuilder)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.playlistBuilder;
                builder.description = playlist.description;
                builder.author = playlist.author;
                builder.imageUrl = playlist.imageUrl;
                builder.link = playlist.link;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          // A cancel during the build takes priority, even if the build still returned a playlist.
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (null != expandedPlaylist)
          {
            setStatus(PlaylistStatus.EXPANDED);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one before its broadcast, and it is saved
            // only after the broadcast.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again when its arguments pass its check.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches the running
    // job at once instead of waiting behind it. The CANCEL intent is still queued through super,
    // and onHandleIntent ignores it.
    if ((null != intent) && ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flag is never reset, so it holds for the rest of this instance's life.
      this.cancelled = true;
      if (null != this.playlistFile)
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if (null != this.playlistBuilder)
        this.playlistBuilder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
