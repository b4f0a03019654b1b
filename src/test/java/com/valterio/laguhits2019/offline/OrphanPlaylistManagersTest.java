/*
 * Runs the same load and save checks against two playlist manager services, choosing each by index
 * through a parameterized runner. Each Manager subclass gives one service a common shape: its
 * three broadcast actions, how its load and save intents are built, how an intent is handled
 * directly, and its static current playlist. setUp clears that static playlist and registers a
 * local receiver that records every broadcast action and any extra ending in extra.STATUS. run
 * hands an intent to a freshly created service and idles the main looper so the broadcasts arrive
 * before the assertions.
 */
package com.valterio.laguhits2019.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The two orphan managers' LOAD and SAVE jobs, each run through both managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OrphanPlaylistManagersTest {

    /**
     * One file name serves every save and load here. The tracks come from the Audio626951 resource
     * arrays.
     */
    private static final String FILE = "Audio626951_playlist.json";

    // A manager as a caller sees it: its own broadcasts, intents and static playlist.
    private abstract static class Manager {
        /**
         * The three actions the receiver in setUp filters on.
         */
        final String loaded;
        final String notLoaded;
        final String saved;

        Manager(String loaded, String notLoaded, String saved) {
            this.loaded = loaded;
            this.notLoaded = notLoaded;
            this.saved = saved;
        }

        // Started as Android starts it: created, then the intent handed to onHandleIntent.
        abstract void handle(Intent intent);
        abstract Intent loadIntent(Context context, String fileName);
        abstract Intent saveIntent(Context context, String fileName);
        abstract void setPlaylist(Playlist playlist);
        abstract Playlist getPlaylist();
    }

    /**
     * Action prefix of the second manager. Its broadcast and save action names are built by
     * appending "broadcast.…" and "action.SAVE" to it.
     */
    private static final String PREFIX_45 = Audioplayer_1597809845_2837651d5c_PlaylistManager.getActionPrefix();

    /**
     * The order must match the indexes 0 and 1 that managers() supplies.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1597809834_964b84377b_PlaylistManager.PLAYLIST_LOADED,
                Audioplayer_1597809834_964b84377b_PlaylistManager.PLAYLIST_NOT_LOADED,
                Audioplayer_1597809834_964b84377b_PlaylistManager.PLAYLIST_SAVED) {
            void handle(Intent intent) {
                // create() runs onCreate. onHandleIntent is then called on the test thread, so the
                // job has finished when handle returns.
                Robolectric.buildIntentService(Audioplayer_1597809834_964b84377b_PlaylistManager.class, intent)
                        .create().get().onHandleIntent(intent);
            }
            Intent loadIntent(Context context, String fileName) {
                return Audioplayer_1597809834_964b84377b_PlaylistManager.createLoadIntent(context, fileName);
            }
            Intent saveIntent(Context context, String fileName) {
                // Built from the manager's ACTION_SAVE and EXTRA_FILENAME constants with no
                // component, since handle passes it straight to the service.
                return new Intent(Audioplayer_1597809834_964b84377b_PlaylistManager.ACTION_SAVE)
                        .putExtra(Audioplayer_1597809834_964b84377b_PlaylistManager.EXTRA_FILENAME, fileName);
            }
            void setPlaylist(Playlist playlist) {
                Audioplayer_1597809834_964b84377b_PlaylistManager.setCurrentPlaylist(playlist);
            }
            Playlist getPlaylist() {
                return Audioplayer_1597809834_964b84377b_PlaylistManager.getCurrentPlaylist();
            }
        },
        // This one offers only its prefix and createLoadIntent (whose FILENAME extra SAVE reads too).
        new Manager(PREFIX_45 + "broadcast.PLAYLIST_LOADED", PREFIX_45 + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX_45 + "broadcast.PLAYLIST_SAVED") {
            void handle(Intent intent) {
                Robolectric.buildIntentService(Audioplayer_1597809845_2837651d5c_PlaylistManager.class, intent)
                        .create().get().onHandleIntent(intent);
            }
            Intent loadIntent(Context context, String fileName) {
                return Audioplayer_1597809845_2837651d5c_PlaylistManager.createLoadIntent(context, fileName);
            }
            Intent saveIntent(Context context, String fileName) {
                // Reuses the load intent and changes only its action, so the filename extra and
                // everything else carry over.
                return loadIntent(context, fileName).setAction(PREFIX_45 + "action.SAVE");
            }
            void setPlaylist(Playlist playlist) {
                Audioplayer_1597809845_2837651d5c_PlaylistManager.setPlaylist(playlist);
            }
            Playlist getPlaylist() {
                return Audioplayer_1597809845_2837651d5c_PlaylistManager.getPlaylist();
            }
        }
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "manager {0}")
    public static List<Object[]> managers() {
        // Each parameter is an index into MANAGERS, and the runner names the runs "manager 0" and
        // "manager 1".
        return Arrays.asList(new Object[][] {{0}, {1}});
    }

    private final Manager manager;
    /**
     * Actions in arrival order. statuses keeps the STATUS values, accumulated across every run
     * within a test.
     */
    private final List<String> received = new ArrayList<String>();
    private final List<String> statuses = new ArrayList<String>();
    private Context context;

    public OrphanPlaylistManagersTest(int index) {
        manager = MANAGERS[index];
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The playlist is static, so a value left by an earlier test or the other parameter is
        // cleared first.
        manager.setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(manager.loaded);
        filter.addAction(manager.notLoaded);
        filter.addAction(manager.saved);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
                // Matches by key suffix, so each manager's own STATUS key is caught whatever its
                // prefix.
                for (String key : intent.getExtras().keySet()) {
                    if (key.endsWith("extra.STATUS")) {
                        statuses.add(intent.getStringExtra(key));
                    }
                }
            }
        }, filter);
    }

    private Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The id is set before the tracks are added and the playlist is built. assertSameTracks
        // compares it.
        builder.id = "Audio626951/playlist_5";
        return builder.addTracks(context, R.array.Audio626951_track_files, R.array.Audio626951_track_titles,
                R.array.Audio626951_track_descriptions, R.array.Audio626951_track_types).build();
    }

    private void run(Intent intent) {
        manager.handle(intent);
        // LocalBroadcastManager delivers on the main looper, so received is filled only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares the id, the size and each URI in order; other playlist fields are not checked.
     */
    private static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.uriAt(i), actual.uriAt(i));
        }
    }

    @Test
    public void loadBroadcastsPlaylistSavedByAnotherManager() throws Exception {
        Playlist playlist = playlist();
        // The file is written by PlaylistLoader directly, not by the manager under test.
        new Playlist.PlaylistLoader(playlist).save(context, FILE);
        run(manager.loadIntent(context, FILE));
        // Exactly one broadcast is expected: the loaded action.
        assertEquals(Arrays.asList(manager.loaded), received);
        assertSameTracks(playlist, manager.getPlaylist());
    }

    @Test
    public void loadOfMissingOrUnreadableFileBroadcastsNotLoaded() throws Exception {
        run(manager.loadIntent(context, "missing_playlist.json"));
        assertEquals(Arrays.asList(manager.notLoaded), received);
        // A file that is read but holds no playlist is a loading error, not a fresh playlist.
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath(FILE))) {
            // Valid JSON holding only a timestamp field.
            out.write(("{\"timestamp\": " + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
        }
        run(manager.loadIntent(context, FILE));
        // The missing file yields NOT_FOUND, and the timestamp-only file yields ERROR_LOADING, in
        // that order.
        assertEquals(Arrays.asList("NOT_FOUND", "ERROR_LOADING"), statuses);
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Playlist playlist = playlist();
        // The save job writes whatever the manager's static playlist holds, so it is set first.
        manager.setPlaylist(playlist);
        run(manager.saveIntent(context, FILE));
        assertEquals(Arrays.asList(manager.saved), received);
        assertTrue(context.getFileStreamPath(FILE).exists());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Read back through PlaylistLoader, independent of either manager.
        loader.load(context, FILE);
        assertSameTracks(playlist, loader.getPlaylist(context));
    }
}
