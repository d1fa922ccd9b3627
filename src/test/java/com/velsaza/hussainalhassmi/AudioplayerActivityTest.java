/*
 * Drives AudioplayerActivity end to end under Robolectric. setUp gives the raw and stream URIs
 * media info and makes AsyncTask background work run inline. start() builds the activity and lets
 * Host run every service it starts, and the tests then click rows or info buttons. They check the
 * recorded service intents, the SoundboardService state, dialogs, toasts and the stored playlist
 * status. Host.reset must come before each start because the playlist, service controller and
 * broadcast manager live in statics. The remote-playlist tests bind port 8765 on localhost
 * themselves, so that port must be free.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * RAW and STREAM get media info in setUp so ShadowMediaPlayer can prepare them; REMOTE is only
     * fetched over HTTP and is the URL that the fetch error messages name.
     */
    private static final String RAW = "android.resource://com.velsaza.hussainalhassmi/raw/silence";
    private static final String STREAM = "http://localhost:8765/stream.wav";
    private static final String REMOTE = "http://localhost:8765/playlist.m3u";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.reset();
        for (String source : new String[] {RAW, STREAM}) {
            // MediaInfo(10000, 0) gives each source a 10000 ms duration and no preparation delay,
            // so a started player reaches Playing as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(source(source), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Lookups and fetches run their background part at once, on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the same DataSource key the shadows use for lookups, so media info, metadata and
     * exceptions registered with it match the URI the activity passes.
     */
    private DataSource source(String uri) {
        return DataSource.toDataSource(app, Uri.parse(uri));
    }

    /**
     * setup() runs create, start and resume, then Host.run delivers the LOAD (and, with no saved
     * file, EXPAND) intents the activity sent, so the list is filled before callers read it.
     */
    private static AudioplayerActivity start() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        Host.run();
        return activity;
    }

    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : Host.rows(activity)) titles.add(Host.title(row));
        return titles;
    }

    private static List<String> actions() {
        List<String> actions = new ArrayList<>();
        // The greedy ".*\\." removes everything up to the last dot, so an action ending in
        // "action.LOAD" becomes "LOAD".
        for (Intent intent : Host.started) actions.add(intent.getAction().replaceFirst(".*\\.", ""));
        return actions;
    }

    @Test
    public void firstRunExpandsAndSavesThePlaylistALaterRunLoadsItFromTheFile() {
        // With no saved file the first start needs LOAD then EXPAND and ends SAVED; Host.reset
        // clears the in-memory playlist but not the app's files, so the second start needs only
        // LOAD and reports FRESH.
        List<String> expected = Arrays.asList("Silence", "Stream", "Remote playlist");
        assertEquals(expected, titles(start()));
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));

        Host.reset();
        assertEquals(expected, titles(start()));
        assertEquals(Arrays.asList("LOAD"), actions());
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    @Test
    public void tappingATrackPlaysIt() {
        AudioplayerActivity activity = start();
        // Row 1 is "Stream"; the click starts SoundboardService, and Host.run delivers that intent
        // so the player is prepared and started.
        Host.rows(activity).get(1).performClick();
        Host.run();

        SoundboardService service = Host.soundboard.get();
        assertEquals(AudioService.PlaybackState.Playing, service.state);
        assertEquals(Uri.parse(STREAM), shadowOf(service.player).getSourceUri());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the track title followed by the playback state in parentheses.
        assertEquals("Stream (Playing)", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Taps a row's info button: dialog 3 shows while the lookup runs. */
    private static AudioplayerActivity tapInfo(int row) {
        AudioplayerActivity activity = start();
        Host.rows(activity).get(row).findViewById(R.id.track_info).performClick();
        // Dialog 3 must already be a showing ProgressDialog right after the click, before any
        // further idling, so it appears before the lookup result is handled.
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        return activity;
    }

    /** Dialog 3 is removed, dialog 2 shows these texts. */
    private static void assertInfo(AudioplayerActivity activity, String... texts) {
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        // Fields are compared in this order, so callers pass texts as title, artist, album, genre,
        // comment, file name; passing fewer than six throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre, R.id.info_comment, R.id.info_file_name};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void trackInfoShowsTheLookedUpMetadataAndCancelsTheTimeout() {
        // Metadata is keyed by the DataSource for RAW, so it is only returned when the lookup uses
        // exactly that URI.
        ShadowMediaMetadataRetriever.addMetadata(source(RAW), MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(source(RAW), MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(source(RAW), MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        AudioplayerActivity activity = tapInfo(0);
        // Idling delivers the lookup result; the dialog is captured before advancing ten seconds
        // so the final assertEquals proves the timeout did not replace it.
        ShadowLooper.idleMainLooper();
        Dialog info = shadowOf(activity).getDialogById(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // No comment metadata was registered, so only the "Comment: " label shows; "silence" is
        // the last path segment of RAW.
        assertInfo(activity, "Silence", "Artist: An artist", "Album: An album", "Genre: A genre", "Comment: ", "File: silence");
        assertEquals(info, shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoWithNoAnswerInTimeShowsTitleAndFileNameOnly() {
        // An executor that drops the task means the lookup never finishes, leaving only the
        // timeout to close the progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AudioplayerActivity activity = tapInfo(1);
        // At 4900 ms the timeout has not fired; the next 100 ms reaches 5000 ms, where the dialog
        // with only the title and file name appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(activity).getDialogById(2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The title comes from the playlist and "stream.wav" from the URI's last segment, while
        // every looked-up field is empty.
        assertInfo(activity, "Stream", "Artist: ", "Album: ", "Genre: ", "Comment: ", "File: stream.wav");
    }

    @Test
    public void aFailedTrackInfoLookupShowsTheToastAndNoDialog() {
        // The shadow throws this when the retriever is given RAW, so the lookup fails.
        ShadowMediaMetadataRetriever.addException(source(RAW), new IllegalArgumentException("unreadable"));
        AudioplayerActivity activity = tapInfo(0);
        // Ten seconds also covers the timeout, so the checks show that neither the failure nor a
        // later timeout opens dialog 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRemotePlaylistTrackPlaysItsFirstStream() throws Exception {
        // Row 2 is "Remote playlist"; the server on 8765 answers the fetch, and the assertions
        // expect the first stream it lists to be STREAM.
        HttpServer server = PlaceholderServer.start(8765);
        try {
            AudioplayerActivity activity = start();
            Host.rows(activity).get(2).performClick();
            Host.run();
        } finally {
            // Stopping in finally frees port 8765 even when a click throws, so the next test can
            // bind it again.
            server.stop(0);
        }
        // The last started action is URL: the fetched stream goes to SoundboardService by URL,
        // while the current title stays "Remote playlist".
        assertEquals("URL", actions().get(actions().size() - 1));
        SoundboardService service = Host.soundboard.get();
        assertEquals(AudioService.PlaybackState.Playing, service.state);
        assertEquals(Uri.parse(STREAM), shadowOf(service.player).getSourceUri());
        assertEquals("Remote playlist", service.getCurrentTitle());
    }

    @Test
    public void aRemotePlaylistThatCannotBeFetchedOrListsNoStreamShowsWhy() throws Exception {
        // Nothing listens on 8765 here, so the fetch fails; only the "Unable to fetch " + REMOTE
        // prefix of the message is checked.
        AudioplayerActivity activity = start();
        Host.rows(activity).get(2).performClick();
        Host.run();
        assertTrue(activity.fetchErrorMessage, activity.fetchErrorMessage.startsWith("Unable to fetch " + REMOTE));
        assertEquals(activity.fetchErrorMessage, ShadowToast.getTextOfLatestToast());

        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        empty.createContext("/", exchange -> {
            // The length 8 matches "#EXTM3U\n" exactly; a body with a header and no entries lets
            // the fetch succeed but find no stream.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("#EXTM3U\n".getBytes());
            exchange.close();
        });
        empty.start();
        try {
            Host.rows(activity).get(2).performClick();
            Host.run();
        } finally {
            empty.stop(0);
        }
        assertEquals("No stream in " + REMOTE, activity.fetchErrorMessage);
        assertEquals(activity.fetchErrorMessage, ShadowToast.getTextOfLatestToast());
        // soundboard is still null, so neither failure started SoundboardService.
        assertNull(Host.soundboard);
    }
}
