/*
 * Drives the audio cache service through its bound instance against a loopback HTTP server, using
 * fixed-body endpoints, an HTML endpoint and one that stalls halfway. Robolectric only records the
 * startService intents the service issues, so the await helpers keep delivering them to per-class
 * instances and draining the main looper until a check holds or ten seconds pass. Broadcasts from
 * the service reach a local receiver as short "ACTION extra" strings that tests can wait for.
 * recreate destroys the instance, clears both registered index maps and binds again, so a test can
 * check what survives a restart. tearDown frees the stalled response, stops the server and
 * destroys every instance it created.
 */
package com.valterio.laguhits2019.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Binds AudioCacheService like a screen's cache connection and runs its calls against a local
// HTTP server; started intents go to one instance per service class, as on Android.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Index name the tests select as the main cache. SCREEN_INDEX is a second index used by the
     * switch and merge tests, and both are cleared from the static registry after each test.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String SCREEN_INDEX = "Audio541148_cache.dat";
    /**
     * The two bodies differ, so a file read back can be matched byte for byte to the URL it came
     * from.
     */
    private static final byte[] A = "first track bytes".getBytes();
    private static final byte[] B = "second track bytes".getBytes();

    /**
     * Filled lazily by instance(). runStartedServices routes each started intent through it, and
     * tearDown destroys whatever it holds.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Strings such as "SAVED audio_cache.dat", appended by the receiver and searched by
     * awaitBroadcast.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Holds back the second half of /slow.mp3. With a count of one, a single countDown frees every
     * handler thread waiting on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Pre-incremented on each delivery, so the first onStartCommand gets id 1 and every later one
     * gets a new id.
     */
    private int startId;
    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    // Records the service's ERROR (with its message), SAVED (file name) and DOWNLOADED (url) broadcasts.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED broadcasts carry FILENAME, ERROR broadcasts carry FILE, and anything else
            // (DOWNLOADED) carries FROM_URI.
            String extra = action.endsWith("SAVED") ? "FILENAME" : action.endsWith("ERROR") ? "FILE" : "FROM_URI";
            // Keeps only the text after the last dot of the action, so ".broadcast.SAVED" with
            // extra "audio_cache.dat" is stored as "SAVED audio_cache.dat". A missing extra is
            // concatenated as "null".
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra("com.example.laguhits2019.offline.extra." + extra));
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Makes the shadow report external storage as mounted before the service is created and
        // bound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, and a backlog of 0 selects the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.mp3", "audio/mpeg", A);
        serve("/b.mp3", "audio/mpeg", B);
        // An .mp3 path answered with text/html, so the error test shows the content type is what
        // gets rejected.
        serve("/page.mp3", "text/html", "<html></html>".getBytes());
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // half of the body, then the rest once the test lets it go
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Declares 131072 bytes but sends only 65536 before blocking, so the client sees a
                // partial file and keeps waiting to read.
                exchange.sendResponseHeaders(200, 2 * 65536);
                OutputStream body = exchange.getResponseBody();
                body.write(new byte[65536]);
                body.flush();
                try {
                    // The wait is capped at 10 s. Once it times out, the second write runs anyway,
                    // which ends the response even if no test released it.
                    release.await(10, TimeUnit.SECONDS);
                    body.write(new byte[65536]);
                } catch (InterruptedException | IOException e) {
                    // the client has gone
                }
                exchange.close();
            }
        });
        server.start();
        // The port is read after start, from the address the server actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.AudioCache.broadcast.ERROR");
        filter.addAction("com.example.laguhits2019.offline.AudioCache.broadcast.SAVED");
        filter.addAction("com.example.laguhits2019.offline.AudioCache.broadcast.DOWNLOADED");
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
    }

    @After
    public void tearDown() {
        // Released first, so a handler still blocked on /slow.mp3 stops waiting before the server
        // is stopped without delay.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service s : services.values()) {
            s.onDestroy();
        }
        // The registry is static and outlives the test instance, so both names are cleared and the
        // next test starts with an empty registry.
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService.registerMap(SCREEN_INDEX, null);
    }

    /**
     * Registers a handler that answers every request on path with 200, the given Content-Type and
     * exactly these bytes as a fixed-length body.
     */
    private void serve(String path, final String type, final byte[] bytes) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
    }

    // One instance per service class, created on first use.
    private Service instance(Class<?> c) {
        Service s = services.get(c);
        if (s == null) {
            // create() runs onCreate. asSubclass throws ClassCastException for a class that is not
            // a Service.
            s = Robolectric.buildService(c.asSubclass(Service.class)).create().get();
            services.put(c, s);
        }
        return s;
    }

    // Binds the service the way a screen's cache connection does.
    private AudioCacheService bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Robolectric hands this binder, taken from the shared instance's onBind, to any
        // connection bound to that component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                instance(AudioCacheService.class).onBind(intent));
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder, and its serviceRef is read to reach the
                // service object itself.
                bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper; without this idle, bound[0] would still
        // be null here.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops starts recorded so far, so later deliveries come only from the test's own calls.
        shadowOf(app).clearStartedServices();
        return bound[0];
    }

    // Ends the service as Android would; a new process starts with an empty registry.
    private AudioCacheService recreate() throws Exception {
        // Removed from the map, so the next instance() call builds a new AudioCacheService.
        services.remove(AudioCacheService.class).onDestroy();
        // Starts issued while the old instance shut down are delivered to new instances, as
        // Android would start the service again.
        runStartedServices();
        // Cleared after those deliveries, so the new binding begins with an empty registry.
        AudioCacheService.registerMap(INDEX, null);
        AudioCacheService.registerMap(SCREEN_INDEX, null);
        return bind();
    }

    // Delivers the recorded startService intents, then the main looper's messages.
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents are taken in recorded order, and the target class comes from the intent's
            // component, so each intent needs an explicit component.
            instance(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
        }
        // Runs whatever those starts posted, including LocalBroadcastManager deliveries.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs services and the main looper until check holds; fails after 10 s.
    private void await(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // One pass before the first check, so work already queued counts.
        runStartedServices();
        while (!check.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A short sleep gives the server and background threads time to progress between
            // passes.
            Thread.sleep(10);
            runStartedServices();
        }
    }

    private void awaitState(final String url, final CacheItem.State state) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.getItem(url).state == state;
            }
        });
    }

    private void awaitBroadcast(final String broadcast) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcasts.contains(broadcast);
            }
        });
    }

    private void awaitFile(final File file, final boolean exists) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.exists() == exists;
            }
        });
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception {
        service.selectCache(INDEX);
        assertTrue(service.download(base + "/a.mp3"));
        assertTrue(service.download(base + "/b.mp3"));
        awaitState(base + "/a.mp3", CacheItem.State.DOWNLOADED);
        awaitState(base + "/b.mp3", CacheItem.State.DOWNLOADED);

        assertTrue(service.isCached(base + "/a.mp3"));
        File a = new File(service.getFilePath(base + "/a.mp3"));
        assertEquals(service.getPath(service.getItem(base + "/a.mp3").fileName), a.getPath());
        assertArrayEquals(A, Files.readAllBytes(a.toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()));
        // Asked again for a cached file, it answers at once and leaves no download notification.
        assertTrue(service.download(base + "/a.mp3"));
        // Delivers any start the repeated call issued before the foreground state is read.
        runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.selectCache(INDEX);
        service.download(url);
        // The path is known before the download ends. Once the file appears, the first 64 KiB are
        // in, and the rest is held back by the latch.
        File file = new File(service.getFilePath(url));
        awaitFile(file, true);

        // Cancel is issued and delivered while the body is still stalled. Only then is the server
        // released, so the cancel lands mid-download.
        service.cancelDownload(url);
        runStartedServices();
        release.countDown();
        awaitState(url, CacheItem.State.CANCELLED);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/a.mp3";
        service.selectCache(INDEX);
        service.download(url);
        awaitState(url, CacheItem.State.DOWNLOADED);
        File file = new File(service.getFilePath(url));

        // Deletion is not finished when deleteCache returns, so the file and the READY state are
        // awaited separately.
        assertTrue(service.deleteCache(url));
        awaitFile(file, false);
        awaitState(url, CacheItem.State.READY);
        assertFalse(service.isCached(url));
        // A delete still running when the service ends finishes without it.
        String other = base + "/b.mp3";
        service.download(other);
        awaitState(other, CacheItem.State.DOWNLOADED);
        assertTrue(service.deleteCache(other));
        services.remove(AudioCacheService.class).onDestroy();
        // The destroyed instance still computes the path; only the file's disappearance is
        // checked.
        awaitFile(new File(service.getFilePath(other)), false);
    }

    @Test
    public void indexIsSavedAndLoadedBackAfterRecreate() throws Exception {
        String url = base + "/a.mp3";
        service.selectCache(INDEX);
        service.download(url);
        awaitState(url, CacheItem.State.DOWNLOADED);
        // Waits until the index has been written, since recreate then clears the in-memory
        // registry.
        awaitBroadcast("SAVED " + INDEX);
        String path = service.getFilePath(url);

        service = recreate();
        // Before any cache is selected, the new instance knows nothing of the URL.
        assertFalse(service.isMarked(url));
        service.selectCache(INDEX);
        // Selecting the same index again reloads the saved entry, which keeps its state and its
        // file path.
        awaitState(url, CacheItem.State.DOWNLOADED);
        assertTrue(service.isCached(url));
        assertEquals(path, service.getFilePath(url));
    }

    @Test
    public void mergeTakesInTheScreensIndexAndDeletesIt() throws Exception {
        String url = base + "/a.mp3";
        service.selectCache(SCREEN_INDEX);
        service.download(url);
        awaitState(url, CacheItem.State.DOWNLOADED);
        // The screen's index is on disk, holding the one entry for a.
        awaitBroadcast("SAVED " + SCREEN_INDEX);

        service = recreate();
        service.selectCache(INDEX);
        service.download(base + "/b.mp3");
        awaitState(base + "/b.mp3", CacheItem.State.DOWNLOADED);
        // Merging brings a into the main index alongside b, and the screen's index file is then
        // deleted.
        service.mergeCache(SCREEN_INDEX);
        awaitState(url, CacheItem.State.DOWNLOADED);
        assertTrue(service.isCached(url));
        assertTrue(service.isCached(base + "/b.mp3"));
        awaitFile(app.getFileStreamPath(SCREEN_INDEX), false);
    }

    @Test
    public void downloadEndingAfterASwitchIsMarkedInItsOwnIndex() throws Exception {
        String url = base + "/slow.mp3";
        service.selectCache(SCREEN_INDEX);
        service.download(url);
        awaitFile(new File(service.getFilePath(url)), true);

        // The switch happens while the slow body is still held, so the download finishes under a
        // different selected index.
        service.selectCache(INDEX);
        release.countDown();
        awaitBroadcast("DOWNLOADED " + url);
        // The finished item is not marked in the index selected now.
        assertFalse(service.isMarked(url));

        service = recreate();
        // After a restart, the item shows as downloaded under the index that was selected when it
        // started.
        service.selectCache(SCREEN_INDEX);
        awaitState(url, CacheItem.State.DOWNLOADED);
        assertTrue(service.isCached(url));
    }

    @Test
    public void badUrlAndHtmlAnswerEndAsError() throws Exception {
        service.selectCache(INDEX);
        // "bad url" has no scheme, so java.net.URL rejects it with "no protocol: bad url".
        service.download("bad url");
        service.download(base + "/page.mp3");
        awaitState("bad url", CacheItem.State.ERROR);
        awaitState(base + "/page.mp3", CacheItem.State.ERROR);
        // One more pass idles the main looper, where LocalBroadcastManager delivers the ERROR
        // broadcasts, before they are checked.
        runStartedServices();

        assertTrue(broadcasts.toString(),
                broadcasts.contains("ERROR java.net.MalformedURLException: no protocol: bad url"));
        assertTrue(broadcasts.toString(), broadcasts.contains(
                "ERROR java.io.IOException: Unacceptable content type text/html for " + base + "/page.mp3"));
        // No file is left behind for the rejected HTML answer.
        assertFalse(new File(service.getFilePath(base + "/page.mp3")).exists());
    }
}
