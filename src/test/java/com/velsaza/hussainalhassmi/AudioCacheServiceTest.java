/*
 * Robolectric tests of AudioCacheService against a real local HTTP server. Every file under
 * /audio/ is 40000 bytes of audio/mpeg, and slow.mp3 stalls after its first 100 bytes until the
 * release latch opens, which lets a test cancel mid-download. The cache's result broadcasts are
 * recorded. runStartedServices acts as Android does, creating or reusing the services the app
 * started and delivering their intents, so await can drive downloads end to end through
 * FileDownloader and the main looper.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key that the services read and write.
     */
    private static final String X = "com.example.app.extra.";
    /**
     * Prefix of the cache's action and broadcast names.
     */
    private static final String CACHE = "com.example.app.AudioCache.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started services keyed by class name, so a second start reaches the same instance, as it
     * would on a device.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Controllers of the caches made by bindCache; start() looks them up to deliver intents.
     */
    private final Map<AudioCacheService, ServiceController<AudioCacheService>> caches = new HashMap<>();
    /**
     * Every recorded broadcast in arrival order; received(name) returns the first match.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Stays closed until a test or tearDown counts it down; the slow.mp3 handler waits on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private String tmpDir;
    /**
     * One counter shared by all services, so every startCommand gets a new, higher id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        tmpDir = System.getProperty("java.io.tmpdir");
        // Files made in java.io.tmpdir during a test land in the rule's folder, and tearDown
        // restores the old value.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Port 0 picks a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            byte[] body = new byte[40000];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Content-Length is 40000, which becomes TOTAL_BYTES and the notification's progress
            // maximum.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // The first 100 bytes are flushed at once, so the client's first read, and with it the
            // first progress report, comes before any stall.
            out.write(body, 0, 100);
            out.flush();
            if (exchange.getRequestURI().getPath().endsWith("slow.mp3")) {
                try {
                    // The wait is bounded, so a test that never opens the latch still ends.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, 100, body.length - 100);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these six cache results are recorded.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** The process's services end with the test, and LocalBroadcastManager outlives it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : caches.values()) {
            controller.destroy();
        }
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Runs the services the app has started, as Android would; a running service gets the intent itself. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, because a service handling one intent may start another,
        // as the cache starts FileDownloader.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // withIntent sets the intent that startCommand passes to onStartCommand, with flags 0.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs started services and the main looper until done holds, for at most ten seconds. */
    private void await(BooleanSupplier done) throws Exception {
        // 1000 rounds of 10 ms give about ten seconds; the final assert fails the test if done
        // never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            runStartedServices();
            // Delivers work posted to the main looper, such as local broadcasts sent from
            // FileDownloader's worker thread.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(CACHE + "broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    /** A created AudioCacheService, as a client that binds it sees it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindCache() {
        // Created but never started; tests start it through start().
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.put(controller.get(), controller);
        // onBind returns a LocalBinder, the same object a real client would get.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * cache must come from bindCache, or the map lookup returns null.
     */
    private void start(AudioCacheService cache, Intent intent) {
        caches.get(cache).withIntent(intent).startCommand(0, ++startId);
    }

    private AudioCacheService downloaded(String url) throws Exception {
        AudioCacheService cache = bindCache();
        start(cache, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", url));
        await(() -> received("DOWNLOADED") != null);
        return cache;
    }

    private void saveMap(String filename, String... urls) throws Exception {
        // Each URL is flagged with setFlag before the map is written under filename in the app's
        // files.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String url : urls) {
            map.setFlag(url, true);
        }
        map.save(app, filename);
    }

    /**
     * Autoplay fires the given PendingIntent as a broadcast once the file is in the cache. A
     * second request for the same URL answers ALREADY_IN_CACHE at once and starts no service.
     */
    @Test
    public void downloadLandsTheFileInTheCacheAndSendsTheAutoplayIntentThenIsAlreadyInCache() throws Exception {
        String url = base + "audio/a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cache = bindCache();
        start(cache, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        await(() -> received("DOWNLOADED") != null);

        assertEquals(cache.getFilePath(url), received("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The whole 40000-byte body arrived, not just the first chunk.
        assertEquals(40000, new File(cache.getFilePath(url)).length());
        assertTrue(cache.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).status);
        // LocalBroadcastManager broadcasts do not pass through the application, so the
        // PendingIntent's broadcast is the first one listed.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        assertTrue(cache.downloadFile(url));
        ShadowLooper.idleMainLooper();
        assertEquals(cache.getFilePath(url), received("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "audio/d.mp3";
        AudioCacheService cache = downloaded(url);
        File file = new File(cache.getFilePath(url));

        start(cache, new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", url));
        await(() -> received("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        assertEquals(file.getPath(), received("DELETED").getStringExtra(X + "TO_PATH"));
    }

    /**
     * Items saved by one service come back in another through LOAD_CACHE. They are read from disk,
     * not from the registry, and switching to the loaded file starts no further service.
     */
    @Test
    public void saveCacheThenLoadCacheInANewServiceBringsTheItemsBack() throws Exception {
        String url = base + "audio/s.mp3";
        AudioCacheService first = bindCache();
        first.updateItem(url, 1234, CacheItem.CacheState.DOWNLOADED);
        first.setItemFlag(url, true);
        start(first, new Intent(CACHE + "action.SAVE_CACHE").putExtra(X + "FILENAME", "saved"));
        await(() -> received("SAVED") != null);
        // A new process: the registry no longer has the map.
        AudioCacheService.putCache("saved", null);

        AudioCacheService second = bindCache();
        start(second, new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "saved"));
        await(() -> AudioCacheService.getCache("saved") != null);
        second.setCurrentFile("saved");

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(second.isInCache(url));
        assertEquals(1234, second.getCacheItem(url).size);
    }

    /**
     * The target file's saved items and the current items end up together, both in this service
     * and in the registry entry for target.
     */
    @Test
    public void setCurrentFileToANewNameMergesTheCurrentItemsIntoIt() throws Exception {
        saveMap("target", "http://h/x.mp3");
        AudioCacheService cache = bindCache();
        cache.setItemFlag("http://h/y.mp3", true);

        cache.setCurrentFile("target");
        await(() -> received("LOADED") != null);

        assertTrue(cache.isInCache("http://h/x.mp3"));
        assertTrue(cache.isInCache("http://h/y.mp3"));
        assertTrue(AudioCacheService.getCache("target").isInCache("http://h/y.mp3"));
    }

    @Test
    public void loadAndMergeFoldsAnotherCacheFileInAndDeletesIt() throws Exception {
        saveMap("other", "http://h/x.mp3");
        AudioCacheService cache = bindCache();
        cache.setItemFlag("http://h/y.mp3", true);

        cache.loadAndMerge("other");
        await(() -> received("LOADED") != null && !app.getFileStreamPath("other").exists());

        assertTrue(cache.isInCache("http://h/x.mp3"));
        assertTrue(cache.isInCache("http://h/y.mp3"));
        assertNull(AudioCacheService.getCache("other"));
        // The merged file is marked not found, so it is not loaded again.
        cache.loadAndMerge("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Switching files mid-download: the finished URL goes through AudioCacheUpdater into the first
     * file's map, in the registry and on disk. The now-current map does not list it.
     */
    @Test
    public void aDownloadThatFinishesForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String url = base + "audio/u.mp3";
        AudioCacheService cache = bindCache();
        cache.setCurrentFile("first");
        assertTrue(cache.downloadFile(url));
        cache.setCurrentFile("second");
        await(() -> received("DOWNLOADED") != null);

        // The updater ran as a separate started service.
        assertTrue(running.containsKey(AudioCacheUpdater.class.getName()));
        assertFalse(cache.isInCache(url));
        assertTrue(AudioCacheService.getCache("first").isInCache(url));
        assertTrue(AudioCacheMap.load(app, "first").isInCache(url));
        assertTrue(new File(AudioCacheMap.load(app, "first").getFilePath(url)).exists());
    }

    /**
     * A failure reported after a switch does not leave the URL blocked; a new request starts
     * FileDownloader again.
     */
    @Test
    public void aDownloadThatFailsAfterASwitchToAnotherCacheFileCanBeStartedAgain() throws Exception {
        String url = base + "missing.mp3";
        AudioCacheService cache = bindCache();
        cache.setCurrentFile("first");
        assertTrue(cache.downloadFile(url));
        cache.setCurrentFile("second");
        await(() -> received("ERROR") != null);

        assertFalse(cache.isInCache(url));
        assertTrue(cache.downloadFile(url));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void offlineDownloadReturnsFalseAndA404GivesError() throws Exception {
        AudioCacheService cache = bindCache();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes ConnectivityChecker report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(base + "audio/o.mp3"));
        assertNull(shadowOf(app).getNextStartedService());

        // Restored for the 404 half of the test.
        shadowOf(manager).setActiveNetworkInfo(online);
        // missing.mp3 lies outside the /audio/ context, so the server answers 404.
        String url = base + "missing.mp3";
        assertTrue(cache.downloadFile(url));
        await(() -> received("ERROR") != null);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).status);
        // FileDownloader's error message starts with the status code.
        assertTrue(received("ERROR").getStringExtra(X + "ERROR_MESSAGE").startsWith("404"));
        assertFalse(cache.isInCache(url));
    }

    /**
     * The slow download stays open after its first chunk, so cancelDownload reaches it while the
     * worker waits in read.
     */
    @Test
    public void progressIsNotifiedAndCancelDownloadGivesCancelled() throws Exception {
        String url = base + "audio/slow.mp3";
        AudioCacheService cache = bindCache();
        assertTrue(cache.downloadFile(url));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the first PROGRESS has been handled, the notification shows progress with a maximum
        // of 40000.
        await(() -> {
            Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 40000;
        });
        assertEquals(new File(cache.getFilePath(url)).getName(), shadowOf(manager)
                .getNotification(R.id.audio_download_notification).extras.getString(Notification.EXTRA_TEXT));
        cache.cancelDownload(url);
        // Delivers whatever cancelDownload started before the rest of the body is let through.
        runStartedServices();
        // Only now does the worker's read return, see the cancel and delete the partial file.
        release.countDown();
        await(() -> cache.getCacheItem(url).status == CacheItem.CacheState.CANCELLED);

        // Neither the target nor its .tmp exists, and no DOWNLOADED was sent.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getFilePath(url) + ".tmp").exists());
        assertNull(received("DOWNLOADED"));
    }
}
