/*
 * Plays one source at a time through a single reused MediaPlayer. play and skipTrack pick a track
 * from the static playlist, and playSource resets the player and prepares it asynchronously, after
 * which the subclass's onPrepared callback follows. startPlayback takes focus, creates the
 * PlayerControls and starts a one-second position ticker; pausing and release stop that ticker,
 * and release also frees the player and the notifications. The static playlist is shared by every
 * instance and replaced only under the class lock.
 */
package com.velsaza.hussainalhassmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback service. It keeps the playlist that it plays from; the playlist managers
 * tell it when a playlist has been loaded or expanded.
 */
public abstract class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{
    /**
     * These are the extras the player screen puts into PLAY and URL intents.
     */
    static final String EXTRA_PLAYLIST = "com.example.player.extra.PLAYLIST";
    static final String EXTRA_TRACK_INDEX = "com.example.player.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.example.player.extra.URL";
    static final String EXTRA_TITLE = "com.example.player.extra.TITLE";
    private static final String CHANNEL_ID = "playback";

    /** The playlist that playback plays from, handed in by PLAY. */
    static Playlist playlist;

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { UNFOCUSED, FOCUSED }

    /**
     * The state is Stopped after release and Preparing between playSource and onPrepared; it
     * becomes Paused even when a pause arrives during preparation.
     */
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.UNFOCUSED;
    FocusManager focusManager;
    /** Controls of the player in use, set once it has started. */
    PlayerControls controls;
    MediaPlayer player;
    /**
     * Index, into the kept playlist's tracks, of the track last chosen; playUrl leaves it
     * unchanged, so a later skip continues from it.
     */
    private int trackIndex;
    /**
     * Holds the URI string the player was last given; play compares against it to avoid restarting
     * the same track.
     */
    private String source;
    private String title;
    /**
     * Uses the main looper, so the ticker always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // player is read without a null check, so every path that releases or replaces the
            // player removes this runnable first.
            onTimeUpdate(source, player.getCurrentPosition());
            // It reposts itself every 1000 ms until removeCallbacks is called.
            handler.postDelayed(this, 1000);
        }
    };

    /** A freshly loaded copy replaces the playlist held under the same id. */
    static synchronized void onPlaylistLoaded(Playlist loaded)
    {
        // A load of a different playlist, or one that arrives before any PLAY, is ignored.
        if (loaded != null && playlist != null && loaded.id != null && loaded.id.equals(playlist.id))
        {
            playlist = loaded;
        }
    }

    /** The expanded playlist replaces the one held under the same id, so SKIP reaches its tracks. */
    static synchronized void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    /** PLAY's playlist becomes the one kept, unless one with its id is kept already. */
    private static synchronized Playlist keep(Playlist given)
    {
        // Example: the screen sends playlist X while an expanded X is already kept; the kept copy
        // stays and the intent's index is applied to its tracks.
        if (playlist == null || !given.id.equals(playlist.id))
        {
            playlist = given;
        }
        return playlist;
    }

    abstract int getNotificationId();

    abstract int getPausedNotificationId();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onSourceChanged(String value);

    protected abstract void onTimeUpdate(String value, long time);

    protected abstract void onPrepareStart();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackCompleted();

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusManager = new FocusManager((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        release();
    }

    AudioAttributes getAudioAttributes()
    {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    void setPlaybackState(PlaybackState state)
    {
        this.state = state;
    }

    String getCurrentTitle()
    {
        return title;
    }

    /** Plays the intent's track of its playlist; without a playlist (the notification's play button) resumes. */
    void play(Intent intent)
    {
        Playlist given = (Playlist) intent.getSerializableExtra(EXTRA_PLAYLIST);

        // Only Paused resumes; after release the state is Stopped and player is null.
        if (given == null)
        {
            if (state == PlaybackState.Paused)
            {
                // Resuming starts the player as preparing it does.
                onPrepared(player);
            }
            return;
        }

        Playlist kept = keep(given);
        // A missing index means the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);

        // The track already playing has been rewound by the caller and plays on.
        if (state != PlaybackState.Playing || !sourceOf(this, kept.tracks.get(index)).equals(source))
        {
            trackIndex = index;
            playTrack(kept);
        }
    }

    void playUrl(Intent intent)
    {
        String url = intent.getStringExtra(EXTRA_URL);
        String urlTitle = intent.getStringExtra(EXTRA_TITLE);

        playSource(url, urlTitle != null ? urlTitle : url);
    }

    void skipTrack()
    {
        Playlist kept = playlist;

        if (kept != null && !kept.tracks.isEmpty())
        {
            // Wraps around: with three tracks, index 2 goes to 0.
            trackIndex = (trackIndex + 1) % kept.tracks.size();
            playTrack(kept);
        }
    }

    void startPlayback()
    {
        // Focus is requested before the player starts.
        requestAudioFocus();
        // Controls exist only from here on, so a rewind before playback starts does nothing.
        controls = new PlayerControls(player);
        player.start();
        // Removing first keeps a single ticker chain even when startPlayback runs again on resume.
        handler.removeCallbacks(timeUpdater);
        handler.post(timeUpdater);
    }

    /** Pauses; with ignoreIfStopped a pause that finds playback stopped does nothing. */
    void pausePlayback(boolean ignoreIfStopped)
    {
        if (ignoreIfStopped && state == PlaybackState.Stopped)
        {
            return;
        }
        // Only a playing player is paused, but from Preparing the state still becomes Paused.
        if (state == PlaybackState.Playing)
        {
            player.pause();
        }
        handler.removeCallbacks(timeUpdater);
        setPlaybackState(PlaybackState.Paused);
        updateNotification(getCurrentTitle());
        onPlaybackPaused();
    }

    void pauseIfPlaying()
    {
        if (state == PlaybackState.Playing)
        {
            // The state is already Playing here, so ignoreIfStopped has no effect.
            pausePlayback(true);
        }
    }

    void resumeIfPaused(Intent intent)
    {
        if (state == PlaybackState.Paused)
        {
            // With a playlist extra this plays that track rather than resuming.
            play(intent);
        }
    }

    void rewindPlayback()
    {
        if (controls != null && controls.supports(PlayerControls.Capability.SEEK_TO))
        {
            controls.seekTo(0);
        }
    }

    void stopPlayback()
    {
        release();
        onPlaybackStopped();
    }

    /**
     * Completion releases the player, so the next track needs a new play or skip.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        release();
        onPlaybackCompleted();
    }

    /** Shows the notification: in the foreground while playing, as a dismissable one while paused. */
    void updateNotification(String text)
    {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean playing = state == PlaybackState.Playing;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists does nothing, so this can run on every
            // update; Android 8 and later require the channel.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_rew, null, actionIntent(getRewindAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        null, actionIntent(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, null, actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, null, actionIntent(getStopAction()))
                .build();

        // The playing notification goes through startForeground and the paused one through notify,
        // and each branch removes the other's.
        if (playing)
        {
            manager.cancel(getPausedNotificationId());
            startForeground(getNotificationId(), notification);
        }
        else
        {
            stopForeground(true);
            manager.notify(getPausedNotificationId(), notification);
        }
    }

    private PendingIntent actionIntent(String action)
    {
        // All actions share request code 0, but the PendingIntents stay distinct because their
        // intents differ in action.
        return PendingIntent.getService(
                this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    /** Where a track's file is: a raw resource, a file on the placeholder server, or a path or URL. */
    static String sourceOf(Context context, AudioItem item)
    {
        if ("raw".equals(item.trackType))
        {
            return "android.resource://" + context.getPackageName() + "/raw/" + item.fileName;
        }
        if ("stream".equals(item.trackType) || "m3u".equals(item.trackType))
        {
            // Stream and m3u names are appended to the placeholder_server string as they are, with
            // no separator added.
            return context.getString(R.string.placeholder_server) + item.fileName;
        }
        return item.fileName;
    }

    /** A remote playlist track (m3u) plays the first stream that its file lists, as a tap on it does. */
    private void playTrack(Playlist kept)
    {
        final AudioItem item = kept.tracks.get(trackIndex);

        if (!"m3u".equals(item.trackType))
        {
            playSource(sourceOf(this, item), item.title);
            return;
        }
        // The track starts only once the callback has a URL, and an empty result stops playback.
        TrackFetcher.fetch(sourceOf(this, item), new TrackFetcher.FetchListener()
        {
            @Override
            public void onFetched(PlaylistResult result)
            {
                if (result.urls.isEmpty())
                {
                    stopPlayback();
                    return;
                }
                playSource(result.urls.get(0), item.title);
            }

            // Status messages are ignored here.
            @Override
            public void onStatus(String message, int code)
            {
            }
        });
    }

    private void playSource(String newSource, String newTitle)
    {
        // The ticker and controls belong to the old source, so they are dropped before the player
        // is touched.
        handler.removeCallbacks(timeUpdater);
        controls = null;
        if (player == null)
        {
            // A new player is built on first use or after release nulled it; otherwise reset
            // returns the player to the idle state so a new data source can be set.
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        else
        {
            player.reset();
        }

        source = newSource;
        title = newTitle;
        try
        {
            player.setAudioAttributes(getAudioAttributes());
            player.setDataSource(this, Uri.parse(source));
        }
        catch (IOException e)
        {
            // A source that cannot be opened stops everything, and the subclass hears
            // onPlaybackStopped.
            stopPlayback();
            return;
        }
        onSourceChanged(source);

        setPlaybackState(PlaybackState.Preparing);
        onPrepareStart();
        // The prepared callback arrives later, and until then the state stays Preparing.
        player.prepareAsync();
    }

    /** Stops: the player is let go, focus given back and the notifications removed. */
    private void release()
    {
        handler.removeCallbacks(timeUpdater);
        controls = null;
        if (player != null)
        {
            player.release();
            // Nulling the field makes the next playSource build a new player.
            player = null;
        }
        setPlaybackState(PlaybackState.Stopped);
        // Focus is given up even if it was never requested.
        abandonAudioFocus();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPausedNotificationId());
    }

    /** The controls of a prepared player. */
    static class PlayerControls
    {
        enum Capability { SEEK_TO }

        private final MediaPlayer player;

        PlayerControls(MediaPlayer player)
        {
            this.player = player;
        }

        /** Seeking, the one capability, needs a known duration: a live stream has none. */
        boolean supports(Capability capability)
        {
            // The argument is not looked at; MediaPlayer reports -1 as the duration when none is
            // available.
            return player.getDuration() > 0;
        }

        void seekTo(int position)
        {
            player.seekTo(position);
        }
    }

    /** Asks the system for audio focus and hears of its loss; each call says whether it was granted. */
    final class FocusManager implements AudioManager.OnAudioFocusChangeListener
    {
        private final AudioManager audioManager;

        FocusManager(AudioManager audioManager)
        {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request)
        {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The older listener-based request asks for transient focus that allows ducking.
         */
        boolean requestFocus(int streamType)
        {
            return audioManager.requestAudioFocus(this, streamType,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request)
        {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus()
        {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A loss pauses playback; a lasting loss also takes the focus away. */
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
            {
                focusState = FocusState.UNFOCUSED;
            }
            // Every loss code is negative (permanent, transient and can-duck alike) and every gain
            // positive, so any loss pauses, and regaining focus does not resume.
            if (focusChange < 0)
            {
                pauseIfPlaying();
            }
        }
    }
}
