/*
 * Plays soundboard clips as a bound audio service built on AudioService: onStartCommand turns
 * action strings into the base class's playback calls, and the action getters return those same
 * strings. onCreate registers a receiver for the audio-becoming-noisy broadcast and onDestroy
 * unregisters it. When the broadcast arrives, the receiver builds a pause intent and passes it
 * straight into onStartCommand. Audio focus is asked for as transient with ducking allowed.
 * focusState changes only when a focus request or abandon call succeeds, and on API 26+ both calls
 * share one cached AudioFocusRequest.
 */
package com.velsaza.hussainalhassmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService
        extends AudioService
{
    /**
     * Built on first use by getAudioFocusRequest and kept afterwards, so requesting and abandoning
     * focus pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getNotificationId()
    {
        return 1;
    }

    @Override
    final int getPausedNotificationId()
    {
        return 2;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // In this file the builder path is reached only from the API 26+ branches of
        // requestAudioFocus and abandonAudioFocus, which is the level where AudioFocusRequest
        // exists.
        if (this.audioFocusRequest == null) {
            // Transient-may-duck lets other apps keep playing at lower volume. With
            // setWillPauseWhenDucked(true) the system calls focusManager instead of ducking this
            // app itself. With delayed gain accepted, focus may be granted later through that
            // listener.
            this.audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }

        return this.audioFocusRequest;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance, so bound clients call
        // its methods directly.
        return new LocalBinder<>(this);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (
                    intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            ) {
                Intent pauseIntent = new Intent(
                    "com.example.player.soundboard.action.PAUSE",
                    null,
                    context,
                    AudioService.class
                );

                // Audio output became noisy: pause, but don't act if playback is already stopped.
                pauseIntent.putExtra(
                    "com.example.player.extra.IGNORE_PAUSE_IF_STOPPED",
                    true
                );
                // The intent is handed to this instance's onStartCommand, so its target class is
                // never used for routing, and flags and startId are both 0.
                SoundboardService.this.onStartCommand(
                    pauseIntent,
                    0,
                    0
                );
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Any failure to register is swallowed, so the service still starts but won't react to
        // headphones being unplugged.
        try
        {
            Context applicationContext = getApplicationContext();

            applicationContext.registerReceiver(
                noisyReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            );
        }
        catch (Exception ignored) { }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregistering a receiver that was never registered throws, for example after a failed
        // registration in onCreate; that exception is ignored here.
        try
        {
            Context applicationContext = getApplicationContext();

            applicationContext.unregisterReceiver(noisyReceiver);
        }
        catch (Exception ignored) { }
    }

    /**
     * If the current title is "Horn", the notification reads "Horn (" plus the playing string plus
     * ")". The state is set to Playing before startPlayback runs.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);

        updateNotification(
            getCurrentTitle() + " ("
                + getString(R.string.audio_notification_playing)
                + ")"
        );

        startPlayback();
    }

    /**
     * These base-class hooks do nothing here, so source, time, prepare and stop events produce no
     * extra work in this service.
     */
    @Override
    protected final void onSourceChanged(String value) { }

    @Override
    protected final void onTimeUpdate(String value, long time) { }

    @Override
    protected final void onPrepareStart() { }

    @Override
    protected final void onPlaybackStopped() { }

    @Override
    protected final void onPlaybackPaused() { }

    @Override
    protected final void onPlaybackCompleted() { }

    /**
     * A null intent or an unmatched action falls through with no effect. START_NOT_STICKY stops
     * the system from restarting the service with a null intent after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // The action literals here must stay equal to the get*Action strings below, or
            // notification buttons built from those getters won't dispatch.
            if ("com.example.player.soundboard.action.PLAY".equals(action))
            {
                play(intent);
            }
            else if ("com.example.player.soundboard.action.PAUSE".equals(action))
            {
                pausePlayback(true);
            }
            else if ("com.example.player.soundboard.action.SKIP".equals(action))
            {
                skipTrack();
            }
            else if ("com.example.player.soundboard.action.STOP".equals(action))
            {
                stopPlayback();
            }
            else if ("com.example.player.soundboard.action.REWIND".equals(action))
            {
                rewindPlayback();
            }
            else if ("com.example.player.soundboard.action.URL".equals(action))
            {
                playUrl(intent);
            }
            else if ("com.example.player.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.example.player.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                resumeIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction()
    {
        return "com.example.player.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.example.player.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.example.player.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.example.player.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.example.player.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // Restart from the beginning when a sound is already playing
        if (
            state == PlaybackState.Playing
            && controls != null
            && this.controls.supports(PlayerControls.Capability.SEEK_TO)
        )
        {
            this.controls.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Abandoning happens only while FOCUSED. If the call fails, the state stays FOCUSED,
            // so a later call tries again.
            if (focusState == FocusState.FOCUSED && focusManager != null)
            {
                if (this.focusManager.abandonFocus(getAudioFocusRequest()))
                {
                    focusState = FocusState.UNFOCUSED;
                }
            }
        }
        else
        {
            if (focusState == FocusState.FOCUSED && focusManager != null)
            {
                if (this.focusManager.abandonFocus())
                {
                    focusState = FocusState.UNFOCUSED;
                }
            }
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // A request is skipped when focus is already held. Without a focusManager the state
            // stays unfocused.
            if (focusState != FocusState.FOCUSED && focusManager != null)
            {
                if (this.focusManager.requestFocus(getAudioFocusRequest()))
                {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
        else
        {
            if (focusState != FocusState.FOCUSED && focusManager != null)
            {
                // Before API 26, focus is requested by stream type (STREAM_MUSIC) instead of by a
                // request object.
                if (this.focusManager.requestFocus(AudioManager.STREAM_MUSIC))
                {
                    focusState = FocusState.FOCUSED;
                }
            }
        }
    }
}
