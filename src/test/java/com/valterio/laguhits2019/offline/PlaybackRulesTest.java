/*
 * Checks the Playlist model and two helpers directly, with no service or screen in between.
 * Playlists built from the Audio572660 resource arrays have three tracks, indices 0 to 2, as the
 * index checks show; they are stepped, shuffled, saved and reloaded. The Audio541148 arrays feed
 * the expander. The last test serves a status page from a loopback HTTP server and runs
 * LoadCallbacks with its AsyncTask executor replaced by a direct call, so the result arrives once
 * the main looper is idled.
 */
package com.valterio.laguhits2019.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the playback jobs rest on: track order, saved playlists, times and stream status. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * id and repeatMode are set on the builder before addTracks and build, so the built playlist
     * carries them.
     */
    private Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio572660/playlist_0";
        builder.repeatMode = repeat;
        return builder.addTracks(context, R.array.Audio572660_track_files, R.array.Audio572660_track_titles,
                R.array.Audio572660_track_descriptions, R.array.Audio572660_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // Index 2 is the last of the three tracks.
        off.setCurrentIndex(2);
        assertFalse("the list ends after the last track", off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        // A manual next from the last track, 2, goes to 0.
        assertEquals("a user's next wraps to the first track", 0, off.getCurrentIndex());
        assertTrue(off.previous());
        // A previous from 0 goes back to 2.
        assertEquals("previous wraps to the last track", 2, off.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals("repeat one stays on its track", 1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        // With ONE_TRACK, an automatic advance stays on 1, while a manual one moves from 1 to 2.
        assertEquals("a user's next leaves the repeated track", 2, one.getCurrentIndex());
    }

    @Test
    public void shuffleChangesThePlayOrderOnlyAndOffGoesBackToListOrder() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        Playlist copy = playlist(Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        // Both are set to SHUFFLE, so only the play orders differ when they are compared.
        p.shuffleMode = copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle can leave the order unchanged, so up to 20 tries are made, stopping at the
        // first order that differs.
        for (int i = 0; i < 20 && p.hasSameOrder(copy); i++) {
            p.shuffle();
        }
        assertFalse("the play order differs", p.hasSameOrder(copy));
        assertTrue("a shuffled list is still the same playlist", p.matches(copy));
        for (int i = 0; i < p.size(); i++) {
            assertEquals("each row keeps its track", copy.getItem(i).uri, p.getItem(i).uri);
        }
        List<Integer> played = new ArrayList<Integer>();
        // One round of size() manual nexts must visit every index once and come back to the
        // starting index, 1.
        for (int i = 0; i < p.size(); i++) {
            assertFalse("no track twice in a round", played.contains(p.getCurrentIndex()));
            played.add(p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        }
        assertEquals("the round starts at the current track", 1, p.getCurrentIndex());
        assertTrue(p.previous());
        // From the start of the round, previous returns to the last index played in it.
        assertEquals("previous goes back in play order", played.get(p.size() - 1).intValue(), p.getCurrentIndex());
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        int current = p.getCurrentIndex();
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        // In SEQUENTIAL mode, next goes to (current + 1) % size, so index 2 goes to 0.
        assertEquals("shuffle off follows the list", (current + 1) % p.size(), p.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackAndAnUnreadableFileIsAnError() throws Exception {
        Playlist p = playlist(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Saved by one loader and read by a fresh one, so nothing is shared but the file.
        new Playlist.PlaylistLoader(p).save(context, "rules.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "rules.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(p) && loaded.hasSameOrder(p));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // folder carries the playlist id string.
        assertEquals("Audio572660/playlist_0", loaded.folder);
        // The timestamp is in milliseconds and was set within the last minute.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);

        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("broken.json"))) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            // Truncated JSON makes load throw IOException, and the loader then reports hasError.
            broken.load(context, "broken.json");
            fail("an unreadable playlist file is an error");
        } catch (IOException expected) {
            assertTrue(broken.hasError());
        }
    }

    @Test
    public void expanderReadsThePlaylistFileAndStopsWhenCancelled() {
        String[] files = context.getResources().getStringArray(R.array.Audio541148_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio541148_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio541148_track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.Audio541148_track_types);
        assertTrue(Playlist.isExpandable(context, R.array.Audio541148_track_types, R.array.Audio541148_track_files));
        // Expands the same four arrays isExpandable accepted, which gives three items, the first
        // an asset named "track1.mp3".
        Playlist expanded = new Playlist.PlaylistExpander("Audio541148/playlist_7", "Island Hits")
                .addTracks(files, titles, descriptions, types).build();
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("track1.mp3", expanded.uriAt(0));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio541148/playlist_7", "Island Hits")
                .addTracks(files, titles, descriptions, types);
        // Cancelling before build makes build return null instead of a playlist.
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void timesReadAsMinutesAndSeconds() {
        // -1 ms shows as 0:00. 65999 ms drops its fraction to 65 s, shown as 1:05. 3723000 ms is
        // 3723 s, which is 1 h 2 min 3 s, so an hour field appears.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void streamStatusIsReadFromTheServersStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The URL given ends in /stream, yet only /7.html answers. The status body comes back
            // only for a Mozilla user agent, so the result shows which page and agent
            // LoadCallbacks requested.
            boolean status = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // The asserts read the fields as current 12, status 1, peak 40, max 100, unique 9 and
            // bitrate 128, with the title taking the rest, commas included.
            byte[] body = (status ? "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>" : "audio")
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Background work runs inline on the test thread instead of a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            final List<Object> got = new ArrayList<>();
            new LoadCallbacks(new LoadCallbacks.DownloadListener() {
                @Override
                public void onResult(DownloadResult result) {
                    got.add(result);
                }

                @Override
                public void onError(String text, int code) {
                    got.add(code);
                }
            }).execute(url);
            // The result callback is posted to the main looper and arrives on this idle.
            shadowOf(Looper.getMainLooper()).idle();
            // An onError call would have added an Integer, and this cast would then fail.
            DownloadResult result = (DownloadResult) got.get(0);
            assertEquals(1, result.status);
            assertEquals(12, result.currentListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Song, with a comma", result.getSongTitle());

            // parse returns null when the page holds no status fields.
            assertNull("a page that is no status page gives no result", LoadCallbacks.parse("<html>offline</html>"));
        } finally {
            server.stop(0);
        }
    }
}
