/*
 * Exercises AudioplayerPlaylistManager's LOAD, SAVE, EXPAND and CANCEL intents without a running
 * app. Each test sets the static current playlist and runs an intent through handle. It then
 * checks the status kept in shared preferences, the local broadcasts gathered in received, and the
 * playlist left in the manager and in AudioService.playlist. setUp clears both statics and
 * registers a receiver for the five broadcast names under the manager's prefix. The last test
 * repeats expand, save and load with Audioplayer_1598887297_0873ba0912_PlaylistManager, which has
 * its own action prefix and extra keys.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts are PREFIX plus "action." or "broadcast." plus a name; lastBroadcast
     * strips PREFIX, so assertions compare against strings such as "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getPrefix();
    /**
     * AudioplayerPlaylistManager's extras use this key prefix; the last test passes a different
     * one for Audioplayer_1598887297_0873ba0912_PlaylistManager.
     */
    private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
    private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};

    private Application app;
    /**
     * Filled for the whole test, so an index counts broadcasts from every handle call since setUp
     * unless the test clears it.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        listen(PREFIX);
    }

    private void listen(String prefix)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS)
        {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Adding DEFAULT lets broadcasts carrying that category match; intents with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /** Creates the service as Android does and runs the intent as its worker would. */
    private <T extends IntentService> T handle(Class<T> type, Intent intent) throws Exception
    {
        // create() runs onCreate but not onStartCommand, so no worker thread takes the intent; the
        // reflective call then runs onHandleIntent synchronously, and getDeclaredMethod requires
        // the class itself to declare it.
        T service = Robolectric.buildService(type, intent).create().get();
        java.lang.reflect.Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers through a main-looper handler, so received holds the
        // broadcasts only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent intent(String action, String filename)
    {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private PlaylistStatus status()
    {
        return AudioplayerPlaylistManager.readStatus(app);
    }

    private String lastBroadcast()
    {
        return received.get(received.size() - 1).getAction().substring(PREFIX.length());
    }

    private Playlist header()
    {
        // Builds a track-less playlist from the string resources; imageUrl is set to "cover.png"
        // so round trips can check that the field survives.
        Playlist playlist = new Playlist(app.getString(R.string.playlist_id), app.getString(R.string.playlist_title));
        playlist.author = app.getString(R.string.playlist_author);
        playlist.imageUrl = "cover.png";
        playlist.description = app.getString(R.string.playlist_description);
        playlist.category = app.getString(R.string.playlist_category);
        return playlist;
    }

    private Intent expandIntent(String prefix, String extra, String filename)
    {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", filename)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsFreshAndReplacesThePlayingCopy() throws Exception
    {
        Playlist saved = header();
        saved.tracks.add(new AudioItem("One", "one.mp3", "first", "stream"));
        // SAVE writes the current playlist, so it must be set before the intent runs.
        AudioplayerPlaylistManager.setCurrentPlaylist(saved);
        handle(AudioplayerPlaylistManager.class, intent("SAVE", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());

        // Clearing the current playlist makes any later value come from the file;
        // AudioService.playlist holds a different object with the same id, and assertSame then
        // shows the load replaced it.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Playlist playing = new Playlist(saved.id, "old copy");
        AudioService.playlist = playing;
        handle(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.loadIntent(app, "saved.json"));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        assertEquals(saved.id, received.get(received.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("cover.png", loaded.imageUrl);
        assertEquals("one.mp3", loaded.tracks.get(0).fileName);
        assertEquals("stream", loaded.tracks.get(0).trackType);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception
    {
        // missing.json was never written, so the load ends NOT_FOUND and the broadcast's STATUS
        // extra carries that enum name.
        handle(AudioplayerPlaylistManager.class, intent("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // Saved two days ago, past the default maximum age of one day.
        AudioplayerPlaylistManager.setCurrentPlaylist(header());
        handle(AudioplayerPlaylistManager.class, intent("SAVE", "old.json"));
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("old.json").toPath()), "UTF-8"));
        // Only the timestamp field is changed, so the file stays valid JSON and its age alone
        // makes the load STALE.
        write("old.json", json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
        handle(AudioplayerPlaylistManager.class, intent("LOAD", "old.json"));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());

        // The text stops after the opening bracket of tracks, so parsing fails and the status is
        // ERROR_LOADING rather than NOT_FOUND.
        write("broken.json", "{\"id\": \"audioplayer\", \"tracks\": [");
        handle(AudioplayerPlaylistManager.class, intent("LOAD", "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    private void write(String filename, String text) throws Exception
    {
        // openFileOutput writes to the app's files directory, the same place getFileStreamPath
        // reads and the LOAD intents here expect files in.
        OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void expandFromTheBundledArraysThenSaveLoadsBackEveryTrack() throws Exception
    {
        Playlist source = header();
        AudioplayerPlaylistManager.setCurrentPlaylist(source);
        AudioService.playlist = source;
        // One intent carries the four resource array ids, the filename and SAVE_AFTER_EXPANDING
        // true, so it yields EXPANDED and then SAVED broadcasts and ends with the SAVED status.
        handle(AudioplayerPlaylistManager.class, expandIntent(PREFIX, EXTRA, "expanded.json"));

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the same object in the manager and in AudioService.playlist,
        // and it keeps the id of the playlist it started from.
        assertSame(expanded, AudioService.playlist);
        assertEquals(source.id, expanded.id);

        handle(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.loadIntent(app, "expanded.json"));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++)
        {
            AudioItem track = loaded.tracks.get(i);
            // Concatenating four fields compares a whole track in one assertion; entry i of every
            // array must become track i.
            assertEquals(files[i] + titles[i] + descriptions[i] + types[i],
                    track.fileName + track.title + track.description + track.trackType);
        }
        assertEquals(source.title + source.author + source.imageUrl + source.description + source.category,
                loaded.title + loaded.author + loaded.imageUrl + loaded.description + loaded.category);
    }

    @Test
    public void saveWithoutPlaylistFailsAndCancelStopsALoadOrExpand() throws Exception
    {
        // With no current playlist, SAVE ends ERROR_SAVING, broadcasts ERROR and writes no file.
        handle(AudioplayerPlaylistManager.class, intent("SAVE", "none.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());
        assertFalse(app.getFileStreamPath("none.json").exists());

        AudioplayerPlaylistManager.setCurrentPlaylist(header());
        handle(AudioplayerPlaylistManager.class, intent("SAVE", "cancel.json"));
        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        // startCommand with the CANCEL action reaches the service as Android would; this same
        // instance is then reused, so the later load and expand run after the cancel.
        AudioplayerPlaylistManager service = Robolectric.buildService(AudioplayerPlaylistManager.class, cancel)
                .create().startCommand(0, 1).get();
        // Cleared so index 0 is the first broadcast from the cancelled load.
        received.clear();
        service.onHandleIntent(AudioplayerPlaylistManager.loadIntent(app, "cancel.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("broadcast.ERROR", lastBroadcast());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));

        received.clear();
        service.onHandleIntent(expandIntent(PREFIX, EXTRA, "cancel.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Only one broadcast is sent: the cancelled expand reports CANCELLED_EXPANDING and sends
        // neither EXPANDED nor SAVED, although SAVE_AFTER_EXPANDING is true.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersFollowTheStoredStatus()
    {
        // Preferences are empty at the start of a test, and no stored status reads back as
        // UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row is {isExpanding, isLoadingOrExpanding, isSavingOrExpanding} for the stored name
        // at the same index; for example EXPANDING gives all three true and FRESH all false.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < stored.length; i++)
        {
            // Writes STATUS straight into the manager's preferences, so readStatus maps the stored
            // string to the enum without any intent running.
            app.getSharedPreferences("com.example.app.Audioplayer_1598887169_aba1206193.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", stored[i]).commit();
            assertEquals(stored[i], status().name());
            assertEquals(expected[i][0], AudioplayerPlaylistManager.isExpanding(app));
            assertEquals(expected[i][1], AudioplayerPlaylistManager.isLoadingOrExpanding(app));
            assertEquals(expected[i][2], AudioplayerPlaylistManager.isSavingOrExpanding(app));
        }
    }

    @Test
    public void mendedVariantAnswersItsOwnExpandAndLoad() throws Exception
    {
        String prefix = Audioplayer_1598887297_0873ba0912_PlaylistManager.getActionPrefix();
        String extra = "com.velsaza.hussainalhassmi.PlaylistManager.extra.";
        // A second receiver is registered for this prefix, so received gathers broadcasts under
        // both prefixes.
        listen(prefix);
        Playlist source = header();
        Audioplayer_1598887297_0873ba0912_PlaylistManager.setCurrentPlaylist(source);
        AudioService.playlist = source;
        handle(Audioplayer_1598887297_0873ba0912_PlaylistManager.class, expandIntent(prefix, extra, "variant.json"));
        assertSame(Audioplayer_1598887297_0873ba0912_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        // Cleared so the following load must read variant.json to set the current playlist again.
        Audioplayer_1598887297_0873ba0912_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1598887297_0873ba0912_PlaylistManager.class,
                Audioplayer_1598887297_0873ba0912_PlaylistManager.createLoadIntent(app, "variant.json"));

        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", received.get(2).getAction());
        Playlist loaded = Audioplayer_1598887297_0873ba0912_PlaylistManager.getCurrentPlaylist();
        assertEquals(source.title, loaded.title);
        assertEquals(source.category, loaded.category);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files).length, loaded.tracks.size());
        // Exactly three broadcasts, EXPANDED, SAVED and LOADED, arrived in total, so nothing was
        // sent under AudioplayerPlaylistManager's prefix.
        assertEquals(3, received.size());
    }
}
