package com.velsaza.hussainalhassmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL is
 * handled on the main thread in onStartCommand, so the fields both threads touch are volatile.
 */
public class Audioplayer_1598886469_694749d9d5_PlaylistManager extends IntentService
{
  private volatile PlaylistStatus status;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives each service instance. It is set only after a successful load or
   * expansion, and SAVE always writes this playlist.
   */
  private static Playlist loadedPlaylist;

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    // A max age of 0 turns the staleness check off. When the extra is absent, onHandleIntent
    // instead defaults to one day.
    Intent localIntent = new Intent("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1598886469_694749d9d5_PlaylistManager.class);
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, or when the loader is cancelled
   * or failed after load. In that last case the status is left at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    Context localContext = this;
    if (this.loader != null) {
      PlaylistStatus localPlaylistStatus;
      try {
        // The clock is read before load, so time spent opening does not count toward the
        // playlist's age.
        long l1 = System.currentTimeMillis();
        this.loader.load(localContext, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: now 1,000,000 and timestamp 400,000 give an age of 600,000 ms, which passes a
          // one-day limit of 86,400,000.
          long l2 = l1 - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.toPlaylist(localContext);
          setStatus(PlaylistStatus.FRESH);
          // Called on the worker thread, before onHandleIntent looks at any cancel flag.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must stay above IOException: FileNotFoundException is its subclass, and Java
        // rejects a subclass catch after its superclass.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  public static String getPrefsName() {
    return "com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.";
  }
  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager", 0);
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
    return;
  }

  /**
   * Gives UNKNOWN when no STATUS key exists. Stored values only come from name() in putStatus, so
   * valueOf gets a valid constant.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist paramPlaylist) {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * Reads the status from preferences, so callers can check it without the service instance. It
   * reflects only the last status written.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return localPlaylistStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sends the current status field, so setStatus must run first. The filename and playlist id
   * extras are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast. An
   * IOException from save falls through to the same result.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        Context localContext = this;
        this.loader.save(localContext, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException) {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Keeps the field, which the broadcasts read, and the shared preferences, which readStatus
   * reads, in step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }

  public Audioplayer_1598886469_694749d9d5_PlaylistManager() {
    super("Audioplayer_1598886469_694749d9d5_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While SAVING the loader is left alone, so a write in progress is not cut off by
    // cancellation.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && (
      (this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }

    if ((this.expander != null) && (
      (this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here, on arrival, instead of waiting in the queue behind the running
    // intent. The work in progress sees the flag and the cancelled loader or expander.
    if ((paramIntent != null) && 
      ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent != null) {
      String str1 = paramIntent.getAction();
      if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.LOAD".equals(str1)) {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // 86,400,000 ms is 24 hours.
        long l = paramIntent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // These three checks come before the success broadcast, so a cancelled load never replaces
        // loadedPlaylist.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if ((this.loader != null) && (this.loader.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null);
          return;
        }
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str2, null); return;
        }

        if (localPlaylist != null) {
          if (localPlaylist != null) {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = localPlaylist; localIntent1.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", str2);
            localIntent1.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent1);
          }
        }
        else {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // The status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader was
          // cancelled or failed.
          localIntent2.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", str2);
          this.broadcastManager.sendBroadcast(localIntent2);
        }
      }
      else if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.EXPAND".equals(str1)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist already loaded.
        Playlist localPlaylist1 = getLoadedPlaylist();
        if (localPlaylist1 == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str2 = localPlaylist1.id;
        // All four resource ids must be supplied. 0 is never a valid resource id, and
        // getStringArray throws Resources.NotFoundException for it.
        int j = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int n = paramIntent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str3 = paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
        // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
        boolean bool = (!"".equals(str3)) && (paramIntent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist localPlaylist2 = null;

        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          return;
        }
        else if (localPlaylist1 != null) {
          Resources localResources = getResources();
          if (localResources != null) {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.expander != null) {
              String[] arrayOfString1 = localResources.getStringArray(j);
              String[] arrayOfString2 = localResources.getStringArray(k);
              String[] arrayOfString3 = localResources.getStringArray(m);
              String[] arrayOfString4 = localResources.getStringArray(n);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.description = localPlaylist1.description;
              localPlaylistExpander.author = localPlaylist1.author;
              localPlaylistExpander.category = localPlaylist1.category;
              localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
              localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }

        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str2);
          return;
        }

        if (localPlaylist2 != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Runs before loadedPlaylist is replaced by the expanded playlist.
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist2 != null) {
            Intent localIntent3 = new Intent();
            localIntent3.setAction("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent3.addCategory("android.intent.category.DEFAULT");
            loadedPlaylist = localPlaylist2; localIntent3.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent3);
          }
          // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then
          // SAVED or ERROR_SAVING.
          if (bool)
            savePlaylist(localPlaylist2, str3);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
        }
      } else if ("com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.SAVE".equals(str1)) {
        // If no playlist is loaded, savePlaylist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
      } else {
        "com.example.audioplayer.Audioplayer_1598886469_694749d9d5.PlaylistManager.action.CANCEL".equals(str1);
      }
    }
  }
}
