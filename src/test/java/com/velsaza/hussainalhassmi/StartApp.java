/*
 * Runs the real launcher activity against the local placeholder server and reports to standard
 * output rather than asserting. Media info is registered for the bundled track and for the
 * server's stream.wav before the activity starts. Host is reset before setup and run after it, and
 * a row tap counts as done once Host.started grows or a toast has appeared. The result of each tap
 * is then read back from the latest toast or from notification id 1.
 */
package com.velsaza.hussainalhassmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a user would, under Robolectric (its host), with the placeholder server of
 * stubs/ on localhost:8765: opens the launcher screen, prints what it shows, writes it to
 * target/screen.png, then taps each track and prints what plays. Not a test; run it with
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 8765 has to agree with the placeholder_server string, since the second source below
        // is built from it.
        HttpServer server = PlaceholderServer.start(8765);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The host's media info: what the shadowed MediaPlayer finds at each source.
            String[] sources = {"android.resource://" + context.getPackageName() + "/raw/silence",
                    context.getString(R.string.placeholder_server) + "stream.wav"};
            // The shadowed MediaPlayer prepares only sources registered here; each gets a 10000 ms
            // duration and no preparation delay.
            for (String source : sources) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(source)),
                        new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
            Host.reset();
            AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
            Host.run();

            System.out.println("Screen: " + activity.getTitle());
            List<View> rows = Host.rows(activity);
            for (View row : rows) System.out.println("  " + Host.title(row) + "  [info]");
            View screen = activity.getWindow().getDecorView();
            // Sized from the decor view that setup() laid out; native graphics mode makes the draw
            // below produce real pixels.
            Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(png));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");

            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (int i = 0; i < rows.size(); i++) {
                // Counts the entries in Host.started before the click, so the loop below can tell
                // when the click added one, waiting at most 500 rounds of 10 ms.
                int before = Host.started.size();
                Host.rows(activity).get(i).performClick();
                // A remote playlist is fetched on a background thread first: wait for its answer.
                for (int wait = 0; wait < 500 && Host.started.size() == before && ShadowToast.shownToastCount() == 0; wait++) {
                    Thread.sleep(10);
                    Host.run();
                }
                // Prints the latest toast if any has been shown so far, otherwise the title of
                // notification id 1.
                System.out.println("Tap " + Host.title(rows.get(i)) + ": " + (ShadowToast.shownToastCount() > 0
                        ? ShadowToast.getTextOfLatestToast() : shadowOf(notifications).getNotification(1)
                        .extras.getString(Notification.EXTRA_TITLE)));
            }
        } finally {
            // Stops at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
