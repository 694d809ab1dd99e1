package com.zentelix.developer;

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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a background thread. Use the {@link #createLoadIntent(Context, String)}
 * method to create the Intent for loading a playlist from a file.
 * <p>
 * The last Playlist loaded or expanded is kept in memory, so that it can be
 * expanded or saved by a later request. Results are sent as local broadcasts.
 * <p>
 * Status is also maintained in {@link SharedPreferences} in case the service is
 * killed off.
 */
public class Audio448836_PlaylistManager extends IntentService
   {
   /** Last Playlist loaded/expanded in memory. */
   private static Playlist lastPlaylist;
   /** Flag to indicate when request to cancel loading or expanding playlist thread. */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistStorage storage;
   private volatile Playlist.PlaylistExpander expander;
   private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster = null;

   /** Status of current playlist processing. Stored in shared preferences so it survives service being killed off. */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio448836_PlaylistManager()
      {
      // The name is used for the worker thread.
      super("Audio448836_PlaylistManager");
      }
   
   public static String getActionPrefix()
      {
      return "com.zentelix.developer.Audio448836.PlaylistManager.";
      }
   
   /**
    * Helper method to create an intent for loading a playlist from a file, with
    * no maximum age.
    * 
    * @param context Context for creating the intent.
    * @param playlistFile Name of playlist file.
    * @return Intent for loading a new playlist.
    */
   static Intent createLoadIntent(Context context, String playlistFile)
      {
      // The action and extra keys here must match the strings tested in onHandleIntent.
      Intent intent = new Intent("com.zentelix.developer.Audio448836.PlaylistManager.action.LOAD", null,
            context, Audio448836_PlaylistManager.class);
      intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", playlistFile);
      // 0 turns off the age check in loadPlaylist.
      intent.putExtra("com.zentelix.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
      }

   /**
    * Load a Playlist from a file.
    * 
    * @param filename Filename of Playlist.
    * @param maxAge Maximum age in milliseconds, or 0 for no limit.
    * @return Loaded Playlist, or null if it could not be loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
      {
      Playlist playlist = null;

      storage = new Playlist.PlaylistStorage();
      if (storage != null)
         {
         try
            {
            // The time is read before loading, so the time spent reading the file does not count
            // toward the age.
            long currentTime = System.currentTimeMillis();

            storage.load(this, filename);
            // A cancelled load leaves playlist null and does not change the status. The caller
            // sees the cancellation through storage.isCancelled().
            if (!storage.isCancelled())
               {
               if (storage.state != Playlist.PlaylistStorage.StorageState.FAILED)
                  {
                  long difference = currentTime - storage.timestamp;
                  // A timestamp later than the current time gives a negative difference. That
                  // counts as stale too, but only when a limit is set. For example, with maxAge
                  // 1000, difference 1500 or -5 gives STALE.
                  if ((maxAge > 0) && ((difference < 0) || (difference > maxAge)))
                     {
                     // Too old
                     setStatus(PlaylistStatus.STALE);
                     }
                  else
                     {
                     playlist = new Playlist(storage, this);

                     setStatus(PlaylistStatus.FRESH);
                     
                     // AudioService is told before the PLAYLIST_LOADED broadcast is sent in
                     // onHandleIntent.
                     AudioService.onPlaylistLoaded(playlist);
                     }
                  }
               }
            }
         catch (FileNotFoundException ex)
            {
            // Failed to load, not fatal
            setStatus(PlaylistStatus.NOT_FOUND);
            }
         catch (IOException ex)
            {
            // Failed to load
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
      return (playlist);
      }

   /**
    * Reads the persisted status so that callers outside the service can check progress. Returns
    * UNKNOWN if no status has ever been stored.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
      {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs;

      prefs = context.getSharedPreferences("com.zentelix.developer.Audio448836.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
         {
         if (prefs.contains("STATUS"))
            {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
         }
      return (status);
      }
   
   /**
    * Save the Playlist to a file.
    * 
    * @param playlist Playlist to output.
    * @param filename Filename to save to.
    */
   private void savePlaylist(Playlist playlist, String filename)
      {
      boolean error = false;
      
      // A null playlist, a null filename or an empty filename skips writing and is reported as
      // ERROR_SAVING.
      if ((playlist != null) && (filename != null) && (!"".equals(filename)))
         {
         setStatus(PlaylistStatus.SAVING);

         storage = new Playlist.PlaylistStorage(playlist);
         if (storage != null)
            {
            DataOutputStream dataOut = null;

            try
               {
               try
                  {
                  // RUNNING is set here so that onDestroy and CANCEL can see that a write is in
                  // progress.
                  storage.state = Playlist.PlaylistStorage.StorageState.RUNNING;
                  // MODE_PRIVATE replaces any existing file of that name in the app's private
                  // storage.
                  dataOut = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                  storage.write(dataOut);
                  storage.state = Playlist.PlaylistStorage.StorageState.COMPLETED;
                  }
               catch (IOException ex)
                  {
                  storage.state = Playlist.PlaylistStorage.StorageState.FAILED;
                  // The exception is rethrown after FAILED is recorded, so the outer catch reports
                  // ERROR_SAVING.
                  throw (ex); // re-throw
                  }
               finally
                  {
                  if (dataOut != null)
                     {
                     try
                        {
                        // The buffered data is only written out on flush. A failure here is also
                        // reported as a save error, and the file is closed all the same.
                        dataOut.flush();
                        }
                     catch (IOException ex)
                        {
                        throw (ex); // re-throw
                        }
                     finally
                        {
                        dataOut.close();
                        }
                     }
                  }
                     
               // Reached only when the write, flush and close all succeeded.
               setStatus(PlaylistStatus.SAVED);

               Intent intent = new Intent();
               intent.setAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", filename);
               broadcaster.sendBroadcast(intent);
               }
            catch (IOException ex)
               {
               // Failed to save
               ex.printStackTrace();
               error = true;
               }
            }
         }
      else
         {
         error = true;
         }
      
      if (error)
         {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         }
      }

   /**
    * Update {@link PlaylistStatus} in memory and {@link SharedPreferences} files. 
    * 
    * @param newStatus Status to set, must not be null value.
    */
   private void setStatus(PlaylistStatus newStatus)
      {
      SharedPreferences.Editor editor;
      SharedPreferences prefs = null;

      // The in-memory copy is what broadcastError and the not-loaded broadcast report. Set the
      // status before broadcasting.
      status = newStatus;
      prefs = getSharedPreferences("com.zentelix.developer.Audio448836.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
         {
         editor = prefs.edit();
         if (editor != null)
            {
            editor.putString("STATUS", newStatus.name());
            // commit() writes synchronously, so the status is stored before the next step. This
            // lets readStatus give the right answer even if the process is killed.
            editor.commit();
            }
         }
      }

   /**
    * Broadcast an error message with key extra values.
    * 
    * @param fileName Filename of playlist (optional).
    * @param playlistId Identifier of Playlist (optional).
    */
   private void broadcastError(String fileName, String playlistId)
      {
      Intent intent = new Intent();
      intent.setAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // status must not be null. It starts as UNKNOWN, and setStatus is always called before this
      // method.
      intent.putExtra("com.zentelix.developer.PlaylistManager.extra.STATUS", status.name());
      if (fileName != null)
         {
         intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", fileName);
         }
      if (playlistId != null)
         {
         intent.putExtra("com.zentelix.developer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
         }
      broadcaster.sendBroadcast(intent);
      }

   static void setLastPlaylist(Playlist lastPlaylist)
      {
      Audio448836_PlaylistManager.lastPlaylist = lastPlaylist;
      }
   
   static Playlist getLastPlaylist()
      {
      return (lastPlaylist);
      }
   
   /**
    * These checks rely only on the persisted status, so they still work after the service has been
    * destroyed.
    */
   static boolean isExpanding(ContextWrapper context)
      {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
      }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
      {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
      }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
      {
      PlaylistStatus status = readStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
      }

   @Override
   public void onCreate()
      {
      super.onCreate();

      // Get local broadcast manager instance for broadcasting responses
      broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
      }

   @Override
   public void onDestroy()
      {
      // A save in progress is left unmarked. Only a load (status other than SAVING) has its
      // storage flagged as cancelled.
      if ((status != PlaylistStatus.SAVING) && (storage != null) &&
            ((storage.state == Playlist.PlaylistStorage.StorageState.PENDING) ||
             (storage.state == Playlist.PlaylistStorage.StorageState.RUNNING)))
         {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
         }
      if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.State.PENDING) ||
            (expander.state == Playlist.PlaylistExpander.State.RUNNING)))
         {
         expander.cancel();
         }
      super.onDestroy();
      }
   
   /*
    * Handles load, expand and save requests. The status is stored before and
    * after each operation, and the result is sent as a local broadcast.
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent)
      {
      String action;
      Playlist loadedPlaylist = null;
      
      if (intent != null)
         {
         action = intent.getAction();
         if ("com.zentelix.developer.Audio448836.PlaylistManager.action.LOAD".equals(action))
            {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME");
            // With no extra the default age limit is 86400000 ms, which is 24 hours.
            // createLoadIntent passes 0 instead, which means no limit.
            long maxAge = intent.getLongExtra("com.zentelix.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
   
            if ((filename != null) && (!"".equals(filename)))
               {
               loadedPlaylist = loadPlaylist(filename, maxAge);
               
               // Operation takes time, ensure we haven't been cancelled or busy with saving / expanding
               if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()))
                  {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  }
               else
                  {
                  if (loadedPlaylist != null)
                     {
                     if (loadedPlaylist != null)
                        {
                        intent = new Intent();
                        intent.setAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is static, so it is shared by every instance of the service
                        // and stays after this instance is destroyed.
                        lastPlaylist = loadedPlaylist;
                        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", filename);
                        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(intent);
                        }
                     }
                  else
                     {
                     intent = new Intent();
                     intent.setAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING) or
                     // LOADING is sent, so receivers can tell why nothing was loaded.
                     intent.putExtra("com.zentelix.developer.PlaylistManager.extra.STATUS", status.name());
                     intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", filename);
                     broadcaster.sendBroadcast(intent);
                     }
                  }
               }
            else
               {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               }
            }
         else    if ("com.zentelix.developer.Audio448836.PlaylistManager.action.EXPAND".equals(action))
            {
            setStatus(PlaylistStatus.EXPANDING);
            
            // The playlist is copied into a local first, so a later change to lastPlaylist does
            // not affect this expansion.
            Playlist playlistToExpand = lastPlaylist;
            if (playlistToExpand != null)
               {
               String playlistId = playlistToExpand.id;
               // 0 is not a valid resource id, so a missing extra makes getStringArray throw
               // Resources.NotFoundException.
               int filesResId = intent.getIntExtra("com.zentelix.developer.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.zentelix.developer.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.zentelix.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.zentelix.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME");
               // An empty filename turns off saving. A null filename gets past this check, and
               // savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = ("".equals(filename) ? false :
                     intent.getBooleanExtra("com.zentelix.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
   
               Resources resources;
      
               if (cancelled)
                  {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
                  // Answered: the checks below are for an expansion that ran.
                  return;
                  }
               else
                  {
                  resources = (playlistToExpand != null ? getResources() : null);
                  if (resources != null)
                     {
                     expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                     if (expander != null)
                        {
                        String fileNames[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
   
                        // Playback settings are carried over so that the expanded playlist resumes
                        // where the old one stood.
                        expander.shuffle = playlistToExpand.shuffle;
                        expander.currentTrack = playlistToExpand.currentTrack;
                        expander.position = playlistToExpand.position;
                        expander.repeats = playlistToExpand.repeats;
                        expander.folder = playlistToExpand.folder;
                        expander.ownerClass = playlistToExpand.ownerClass;
                        expander.loadMode = playlistToExpand.loadMode;
                        expander.shuffleMode = playlistToExpand.shuffleMode;
                        expander.repeatMode = playlistToExpand.repeatMode;
                        loadedPlaylist = expander.setTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
                  
               // Operation takes time, ensure we haven't been cancelled while expanding
               if ((expander != null) && (expander.isCancelled()))
                  {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  }
               else
                  {
                  if (loadedPlaylist != null)
                     {
                     setStatus(PlaylistStatus.EXPANDED);
      
                     // Notify the audio service
                     AudioService.onPlaylistExpanded(loadedPlaylist);
                     
                     // Perform local broadcast
                     if (loadedPlaylist != null)
                        {
                        intent = new Intent();
                        intent.setAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the old one before any save, so a later
                        // SAVE request writes the expanded version.
                        lastPlaylist = loadedPlaylist;
                        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(intent);
                        }
                     
                     // Save the expanded playlist if requested
                     if (saveAfterExpanding)
                        {
                        // savePlaylist sets the status to SAVING and then SAVED or ERROR_SAVING,
                        // which replaces EXPANDED.
                        savePlaylist(loadedPlaylist, filename);
                        }
                     }
                  else
                     {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);                  
                     }
                  }
               }
            else
               {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);                  
               }
            }
         else    if ("com.zentelix.developer.Audio448836.PlaylistManager.action.SAVE".equals(action))
            {
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(lastPlaylist, intent.getStringExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME"));
            }
         else    if ("com.zentelix.developer.Audio448836.PlaylistManager.action.CANCEL".equals(action))
            {
            // Cancelling is handled in onStartCommand
            }
         }
      }
   
   /**
    * Called every time we get a request sent to us telling us to do a task.
    * We override it so we can get the cancel call and set the cancel flag.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
      {
      String action;
      
      if (intent != null)
         {
         action = intent.getAction();
   
         // If the intent says to cancel then set our "cancelled" flag.
         if ("com.zentelix.developer.Audio448836.PlaylistManager.action.CANCEL".equals(action))
            {
            // This runs on the main thread, while onHandleIntent runs on the worker thread.
            // IntentService handles queued intents one at a time, so a CANCEL would otherwise wait
            // behind the load or expand it is meant to stop. The flag and the storage and expander
            // states are set here first, and only then is the intent passed on to the queue.
            cancelled = true;
            if (storage != null)
               {
               storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
               }
            if (expander != null)
               {
               expander.cancel();
               }
            // Stops the service once the queue has drained. onDestroy then marks any pending or
            // running storage or expander as cancelled.
            stopSelf();
            }
         }
      // Even a CANCEL is passed to super so that it is queued. onHandleIntent does nothing for it.
      return (super.onStartCommand(intent, flags, startId));
      }
   }
