/*
 * Gives tests a host loop. reset clears the statics that would leak between tests. run drains
 * Robolectric's queue of started services, creating an AudioplayerPlaylistManager for each single
 * intent and feeding every SoundboardService intent to one kept instance. rows and title read the
 * track list back. started records every delivered intent in order.
 */
package com.velsaza.hussainalhassmi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part under Robolectric, which starts no service itself: runs each service that the
 * screen starts, in turn, as Android would, until none is left. SoundboardService stays created.
 */
final class Host {

    /**
     * Created on the first SoundboardService intent and reused afterwards, so the service keeps
     * its player and state across clicks; null means none was started since reset.
     */
    static ServiceController<SoundboardService> soundboard;
    static final List<Intent> started = new ArrayList<>();

    private Host() { }

    /** Statics outlive a test in Robolectric's sandbox: each test starts the app afresh. */
    static void reset() {
        soundboard = null;
        started.clear();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Clearing this static singleton makes the next getInstance build a manager with no
        // receivers, so receivers from earlier activities do not get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        // The looper idles after each intent because handling one can post work that starts more
        // services; the loop ends only when the queue is empty.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            started.add(intent);
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioplayerPlaylistManager.class.getName())) {
                ServiceController<AudioplayerPlaylistManager> manager =
                        Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create();
                // onHandleIntent runs on the test thread, as the IntentService worker would, and
                // the service is destroyed so each intent gets a new instance.
                manager.get().onHandleIntent(intent);
                manager.destroy();
            } else if (service.equals(SoundboardService.class.getName())) {
                if (soundboard == null) soundboard = Robolectric.buildService(SoundboardService.class).create();
                // The start id is the number of intents seen so far, so each command has a
                // distinct, increasing id.
                soundboard.withIntent(intent).startCommand(0, started.size());
            }
        }
    }

    /** The row views of the screen's track list, in order. */
    static List<View> rows(AudioplayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<View> rows = new ArrayList<>();
        // Only attached children are collected, so rows the RecyclerView has not laid out are
        // absent.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    static String title(View row) {
        return ((TextView) row.findViewById(R.id.track_title)).getText().toString();
    }
}
