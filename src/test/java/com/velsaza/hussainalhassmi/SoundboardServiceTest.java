/*
 * Drives SoundboardService directly under Robolectric by handing intents to onStartCommand and
 * idling the main looper. It then reads the outcome from the service's state, focusState and
 * player fields, from the shadowed MediaPlayer and from the posted notifications. Every source the
 * service may open is registered with ShadowMediaPlayer first, and the static
 * AudioService.playlist is cleared, so each test starts stopped with no held list. Notification id
 * 1 carries the playing notification, titled with a " (Playing)" suffix, and id 2 carries the
 * paused one with the bare track title; the tests expect only one of the two to be posted at a
 * time.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * Action names are this prefix plus a suffix such as PLAY, URL or STOP, as start(String)
     * builds them.
     */
    private static final String ACTION = "com.example.player.soundboard.action.";
    private static final String RAW = "android.resource://com.velsaza.hussainalhassmi/raw/silence";
    /**
     * STREAM and URL point at port 8765, where the placeholder server listens in the
     * remote-playlist test; the m3u it serves names stream.wav, which resolves to STREAM.
     */
    private static final String STREAM = "http://localhost:8765/stream.wav";
    private static final String URL = "http://localhost:8765/other.wav";

    private Context context;
    private SoundboardService service;
    private ShadowAudioManager audio;
    private ShadowNotificationManager notifications;
    private final Playlist list = new Playlist("p", "Playlist");
    /**
     * Raised before each onStartCommand call, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // The shadowed MediaPlayer only prepares sources registered here; each gets a 10000 ms
        // duration and no preparation delay, so preparing completes once the looper idles.
        for (String source : new String[] {RAW, STREAM, URL})
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source)),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Track 0 plays RAW and track 1 plays STREAM, as the assertions below show.
        list.tracks.add(new AudioItem("Silence", "silence", "", "raw"));
        list.tracks.add(new AudioItem("Stream", "stream.wav", "", "stream"));
        // The field is static, so without this a playlist held from an earlier test would be kept
        // by PLAY whenever its id matches.
        AudioService.playlist = null;
        audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only onCreate runs here; start commands are delivered by start() below.
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void start(Intent intent)
    {
        // Calling onStartCommand directly skips startService; idling the main looper then runs the
        // messages the service posted, such as player preparation, before the caller asserts.
        service.onStartCommand(intent, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action)
    {
        start(new Intent(ACTION + action));
    }

    private void play(Playlist playlist, int index)
    {
        start(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_PLAYLIST, playlist)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    /** Taps the notification's button at index as the system would: its PendingIntent reaches the service. */
    private void tap(Notification notification, int index)
    {
        start(shadowOf(notification.actions[index].actionIntent).getSavedIntent());
    }

    private Notification playing()
    {
        // The notification last passed to startForeground, which the tests expect to be the same
        // object posted as id 1 while playing.
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String title(Notification notification)
    {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private void assertPlaying(String source, String notificationTitle)
    {
        assertEquals(AudioService.PlaybackState.Playing, service.state);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(Uri.parse(source), shadowOf(service.player).getSourceUri());
        // Id 1 holds the playing notification and id 2 the paused one, so a correct play leaves id
        // 2 cancelled.
        assertEquals(notificationTitle, title(notifications.getNotification(1)));
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void playPreparesAndPlaysTheTrackAndPlayingAgainRestartsIt()
    {
        play(list, 0);

        assertPlaying(RAW, "Silence (Playing)");
        assertSame(playing(), notifications.getNotification(1));

        // Moving the position shows that a second PLAY of the same track restarts it from 0 rather
        // than leaving it running.
        shadowOf(service.player).setCurrentPosition(4000);
        play(list, 0);

        assertPlaying(RAW, "Silence (Playing)");
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void playKeepsTheHeldPlaylistOfTheSameIdAndTakesAnother()
    {
        // Same id "p" as list but holding only the Stream track, so index 0 plays STREAM only if
        // the held copy is kept over the one in the intent.
        Playlist refreshed = new Playlist("p", "Playlist");
        refreshed.tracks.add(list.tracks.get(1));
        AudioService.playlist = refreshed;

        play(list, 0);
        assertSame(refreshed, AudioService.playlist);
        assertPlaying(STREAM, "Stream (Playing)");

        // A different id "q" makes the service take the playlist from the intent instead.
        Playlist other = new Playlist("q", "Other");
        other.tracks.add(list.tracks.get(0));
        play(other, 0);
        assertSame(other, AudioService.playlist);
        assertPlaying(RAW, "Silence (Playing)");
    }

    @Test
    public void notificationButtonsRewindPauseResumeSkipAndStop()
    {
        play(list, 0);
        shadowOf(service.player).setCurrentPosition(4000);

        // Action buttons by index: 0 rewinds to 0, 1 toggles pause and resume, 2 skips to the next
        // track and 3 stops.
        tap(playing(), 0);
        assertEquals(0, service.player.getCurrentPosition());

        tap(playing(), 1);
        assertEquals(AudioService.PlaybackState.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        // Pausing moves the notification from id 1 to id 2 and drops the " (Playing)" suffix.
        Notification paused = notifications.getNotification(2);
        assertEquals("Silence", title(paused));
        assertNull(notifications.getNotification(1));

        tap(paused, 1);
        assertPlaying(RAW, "Silence (Playing)");

        tap(playing(), 2);
        assertPlaying(STREAM, "Stream (Playing)");
        // The list has two tracks, so skipping from index 1 wraps back to index 0.
        tap(playing(), 2);
        assertPlaying(RAW, "Silence (Playing)");

        tap(playing(), 3);
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        // Stop releases the player, leaving the field null, and cancels every notification.
        assertNull(service.player);
        assertEquals(0, notifications.size());
    }

    @Test
    public void skipOntoARemotePlaylistTrackPlaysTheStreamItLists() throws Exception
    {
        list.tracks.add(new AudioItem("Remote playlist", "playlist.m3u", "", "m3u"));
        // Index 1 is the Stream track, so the skip below lands on the m3u track at index 2.
        play(list, 1);
        // AsyncTask work now runs inline, so the playlist fetch finishes inside the tap's looper
        // idle instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only the m3u track needs the server; the playlist it serves names stream.wav, so STREAM
        // plays under the m3u track's own title.
        HttpServer server = PlaceholderServer.start(8765);
        try
        {
            tap(playing(), 2);
        }
        finally
        {
            server.stop(0);
        }
        assertPlaying(STREAM, "Remote playlist (Playing)");
    }

    @Test
    public void urlPlaysTheAddressUnderItsTitleOrTheAddress()
    {
        // With EXTRA_TITLE the notification shows that title; without it, the second call shows
        // the address itself.
        start(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, URL)
                .putExtra(AudioService.EXTRA_TITLE, "Other"));
        assertPlaying(URL, "Other (Playing)");

        start(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, STREAM));
        assertPlaying(STREAM, STREAM + " (Playing)");
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedActOnlyInThatState()
    {
        // From the stopped state neither conditional action does anything, so no player is
        // created.
        start("PLAY_IF_PAUSED");
        start("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        assertNull(service.player);

        play(list, 0);
        start("PLAY_IF_PAUSED");
        assertPlaying(RAW, "Silence (Playing)");

        start("PAUSE_IF_PLAYING");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
        assertEquals("Silence", title(notifications.getNotification(2)));

        start("PLAY_IF_PAUSED");
        assertPlaying(RAW, "Silence (Playing)");
    }

    @Test
    public void headphonesUnpluggedPauseButNotWhenStopped()
    {
        // The service reacts through a registered receiver, so the looper must idle before the
        // broadcast is delivered.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.state);
        // While stopped, the broadcast posts no paused notification.
        assertEquals(0, notifications.size());

        play(list, 0);
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.state);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.player).getState());
    }

    @Test
    public void focusIsRequestedOnPlayGivenBackOnStopAndItsLossPauses()
    {
        play(list, 0);
        // assertSame shows the service requests and later abandons focus with the one request
        // object that getAudioFocusRequest returns.
        assertSame(service.getAudioFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);

        start("STOP");
        assertSame(service.getAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);

        play(list, 0);
        // Invokes the listener the service registered with its request, as the system does when
        // focus is lost for good.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.state);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }

    @Test
    public void aRefusedFocusRequestLeavesItUnfocused()
    {
        // The shadowed AudioManager answers the next focus request with failure; only the focus
        // state is checked afterwards.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(list, 0);
        assertEquals(AudioService.FocusState.UNFOCUSED, service.focusState);
    }
}
