/*
 * Runs every user-facing job on each of nine playlist screens, one parameterized run per screen
 * name. An AppDriver starts the screen and taps, waits, and opens menus and dialogs as a user
 * would. setUp reads the screen's bundled .mp3 assets in sorted name order and keeps each file's
 * tags, its TIT2 title and its duration; these serve as the expected rows, track titles, total
 * times and copied sound lengths. Each test opens the screen, acts on it, and checks the driver's
 * view along with the AudioService instance the driver holds.
 */
package com.valterio.laguhits2019.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The user's jobs on every playlist screen, each through the screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> out = new ArrayList<>();
        // Each name is also used to find the "<name>/" assets, a "<name>_activity_title" string
        // and a "<name>_PlaylistManager" class.
        for (String s : new String[]{"Audio541148", "Audio559021", "Audio572660", "Audio590519", "Audio590525", "Audio615221", "Audio615230", "Audio626951", "Audio626952"}) {
            out.add(new Object[]{s});
        }
        return out;
    }

    // Screens whose track-info dialog shows the track's title and description only: their one
    // listener receives a stream status, never a file's tags.
    private static final List<String> TITLE_ONLY = Arrays.asList("Audio559021", "Audio590525", "Audio626952");

    private final String screen;
    private AppDriver app;
    /**
     * Parallel lists indexed by row: entry i describes the i-th bundled track.
     */
    private List<String> titles;
    private List<Map<String, String>> tags;
    private List<Integer> durations;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The bundled tracks of this screen, in list order, and their tags.
        titles = new ArrayList<>();
        tags = new ArrayList<>();
        durations = new ArrayList<>();
        List<String> paths = new ArrayList<>(Arrays.asList(app.app.getAssets().list("")));
        // Sorted so the track order is fixed; the tests expect the rows to follow that sorted
        // order.
        Collections.sort(paths);
        for (String name : paths) {
            if (name.startsWith(screen + "/") && name.endsWith(".mp3")) {
                try (InputStream in = app.app.getAssets().open(name)) {
                    byte[] data = in.readAllBytes();
                    // Tags are keyed by ID3v2 frame id, and TIT2 is the title frame.
                    Map<String, String> t = AppDriver.Mp3.tags(data);
                    durations.add(AppDriver.Mp3.durationMillis(data));
                    tags.add(t);
                    titles.add(t.get("TIT2"));
                }
            }
        }
    }

    private AppDriver open() throws Exception {
        // Starts the screen with no extras.
        return app.start(screen, Collections.<String, Integer>emptyMap());
    }

    private AudioService service() {
        return (AudioService) app.services.get(AudioService.class);
    }

    private List<String> plainRows() throws Exception {
        List<String> out = new ArrayList<>();
        for (String row : app.rows()) {
            // Each row begins with a two-character marker, ">" on the playing row, which is
            // dropped to leave the title.
            out.add(row.substring(2));
        }
        return out;
    }

    @Test
    public void opensWithItsTracksListed() throws Exception {
        open();
        // The title string is looked up by name, and getString throws if no such resource exists.
        int titleRes = app.app.getResources().getIdentifier(screen + "_activity_title", "string", app.app.getPackageName());
        assertEquals(app.app.getString(titleRes), String.valueOf(app.activity.getTitle()));
        assertEquals(titles, plainRows());
        assertEquals(app.app.getString(R.string.no_track), app.text("track_title"));
        assertTrue(app.shown("play"));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() throws Exception {
        open().tapRow(1);
        assertEquals(titles.get(1), app.text("track_title"));
        assertTrue(app.shown("pause"));
        // The total time is formatted from the file's own duration, so the screen must read the
        // same length.
        assertEquals(TimeFormatter.format(durations.get(1)), app.text("time_total"));
        app.waitFor(2100);
        // 2100 ms after the tap, the elapsed time shows 0:02.
        assertEquals("0:02", app.text("time_current"));
        assertTrue(app.rows().get(1).startsWith(">"));
        assertTrue(service().isPlaying());
    }

    @Test
    public void transportButtonsPausePlayAndStep() throws Exception {
        open().tapRow(0);
        app.tap("pause");
        assertTrue(service().isPaused());
        assertTrue(app.shown("play"));
        app.waitFor(600);
        // 600 ms into the pause, the elapsed time is hidden because it blinks.
        assertFalse("the elapsed time blinks while paused", app.shown("time_current"));
        app.leave();
        app.waitFor(600);
        boolean shownAway = app.shown("time_current");
        app.waitFor(500);
        // Two samples 500 ms apart, both visible, show the blink has stopped.
        assertTrue("the blink stops while the screen is away", shownAway && app.shown("time_current"));
        app.returnToScreen();
        app.waitFor(600);
        boolean shownBack = app.shown("time_current");
        app.waitFor(500);
        // After returning, two samples 500 ms apart are not both visible, so the blink runs again.
        assertFalse("the blink starts again on return", shownBack && app.shown("time_current"));
        app.tap("play");
        assertTrue(service().isPlaying());
        app.waitFor(600);
        assertTrue("the elapsed time stays while playing", app.shown("time_current"));
        app.tap("next");
        assertEquals(titles.get(1), app.text("track_title"));
        app.tap("prev");
        // next goes from row 0 to row 1, and prev goes back to row 0.
        assertEquals(titles.get(0), app.text("track_title"));
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleAndTell() throws Exception {
        open().tap("indicator_shuffle");
        assertEquals(app.app.getString(R.string.audio_shuffle_is_on), app.toast());
        app.tapRow(2);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < titles.size(); i++) {
            // With shuffle on and row 2 tapped, titles.size() nexts must show each title once,
            // starting with row 2's.
            assertFalse("shuffle plays each track once a round", played.contains(app.text("track_title")));
            played.add(app.text("track_title"));
            app.tap("next");
        }
        assertEquals("the tapped row's track", titles.get(2), played.get(0));
        assertEquals("the rows keep their tracks", titles, plainRows());
        app.tap("indicator_shuffle");
        assertEquals(app.app.getString(R.string.audio_shuffle_is_off), app.toast());
        app.tap("indicator_repeat");
        // Each tap moves repeat one step: current song, then all songs, then off.
        assertEquals(app.app.getString(R.string.repeating_current_song), app.toast());
        app.tap("indicator_repeat");
        assertEquals(app.app.getString(R.string.repeating_all_songs), app.toast());
        app.tap("indicator_repeat");
        assertEquals(app.app.getString(R.string.repeat_is_off), app.toast());
    }

    @Test
    public void repeatAllWrapsAtTheEndOfTheList() throws Exception {
        // Menu entries are named as a "parent/child" path.
        open().menu("Repeat/All songs");
        app.tapRow(2);
        // Row 2 is the last row here, so after its length plus 200 ms, repeat all continues with
        // row 0.
        app.waitFor(durations.get(2) + 200);
        assertEquals(titles.get(0), app.text("track_title"));
        assertTrue(service().isPlaying());
    }

    @Test
    public void seekBarMovesThePlayback() throws Exception {
        open().tapRow(2);
        app.seek(3000);
        assertEquals("0:03", app.text("time_current"));
        // A seek to 3000 ms shows 0:03 and leaves the player at or past that position.
        assertTrue(service().getPosition() >= 3000);
    }

    @Test
    public void shareTellsWhatIsPlaying() throws Exception {
        open().tapRow(0);
        app.menu("Share");
        Intent sent = sentIntent();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.app.getString(R.string.listening_to, titles.get(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshIsOfferedOnlyForAnExpandablePlaylistAndReExpandsIt() throws Exception {
        open();
        // Only Audio541148 has an expandable playlist, and only it offers Refresh.
        boolean expandable = "Audio541148".equals(screen);
        assertEquals(expandable, AppDriver.titles(app.optionsMenu()).contains("Refresh"));
        if (expandable) {
            File saved = app.app.getFileStreamPath(screen + "_playlist.json");
            assertTrue(saved.delete());
            app.menu("Refresh");
            assertEquals(titles, plainRows());
            // Refresh rebuilds the rows and writes the deleted playlist file again.
            assertTrue(saved.exists());
        }

        // A saved playlist that its manager cannot read, as text or as a playlist, is reported
        // as a loading error.
        Intent load = (Intent) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .getDeclaredMethod("createLoadIntent", Context.class, String.class).invoke(null, app.app, screen + "_playlist.json");
        // The prefix is the action up to "action.LOAD", so an action "p.action.LOAD" gives "p.".
        String prefix = load.getAction().substring(0, load.getAction().indexOf("action.LOAD"));
        List<String> reports = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (String key : intent.getExtras().keySet()) {
                    if (key.endsWith("extra.STATUS")) {
                        // Stored as the action without its prefix plus the status, for example
                        // "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING".
                        reports.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(key));
                    }
                }
            }
        }, filter);
        // Text that is not JSON, then JSON with no playlist; the two cases are expected to give
        // identical reports.
        for (String text : new String[]{"{not json", "{\"timestamp\": " + System.currentTimeMillis() + "}"}) {
            try (OutputStream out = new FileOutputStream(app.app.getFileStreamPath(screen + "_playlist.json"))) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            app.app.startService(load);
            // settle delivers the started intent and the broadcasts it causes before the next file
            // is written.
            app.settle();
        }
        assertEquals(Collections.nCopies(2, "broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING"), reports);
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        open().tapRow(0);
        app.menu("Stop");
        assertTrue(service().isStopped());
        assertTrue(app.shown("play"));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        open().menu("Go to current track");
        // Before any track has played, the screen answers with the no_current_track toast.
        assertEquals(app.app.getString(R.string.no_current_track), app.toast());
    }

    @Test
    public void menuModesAreAppliedAndShownChecked() throws Exception {
        open().menu("Shuffle/On");
        app.menu("Repeat/Current song");
        Menu menu = app.optionsMenu();
        assertTrue(AppDriver.find(menu, "Shuffle/On").isChecked());
        assertTrue(AppDriver.find(menu, "Repeat/Current song").isChecked());
        app.tapRow(0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The checked modes reach the service once a row is tapped.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void longPressOffersTheTrackActions() throws Exception {
        open();
        // The five entries are expected in exactly this order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
                app.contextMenuTitles(0));
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws Exception {
        open().contextMenu(0, "Track info");
        assertTrackInfoOf(0);
        app.dialogButton("positive");
        // The positive button closes the dialog.
        assertNull(app.dialog());
    }

    private void assertTrackInfoOf(int index) {
        String dialog = app.dialogText();
        assertNotNull(dialog);
        List<String> keys = TITLE_ONLY.contains(screen) ? Arrays.asList("TIT2") : Arrays.asList("TIT2", "TPE1", "TALB", "TYER");
        for (String key : keys) {
            // The message names the tag value that the dialog lacks.
            assertTrue(dialog + " lacks " + tags.get(index).get(key), dialog.contains(tags.get(index).get(key)));
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterTheTwoGrants() throws Exception {
        open();
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Rows 0, 1 and 2 each go to a different sound type.
        for (int i = 0; i < 3; i++) {
            app.contextMenu(i, entries[i]);
            // Only the first try asks for both grants: an explanation dialog, a return from the
            // system settings with the grant given, then the storage permission. Later rows need
            // neither.
            if (i == 0) {
                assertEquals(app.app.getString(R.string.write_settings_permission_request), app.dialogText());
                app.dialogButton("positive");
                app.comeBack(true);
                app.permission(true);
            }
            // The track is copied and becomes the default sound of that type.
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app.app, types[i]);
            assertNotNull(entries[i], tone);
            try (InputStream copy = app.app.getContentResolver().openInputStream(tone)) {
                // The copy's duration must equal the source track's, showing the whole file was
                // copied.
                assertEquals(entries[i], durations.get(i).intValue(), AppDriver.Mp3.durationMillis(copy.readAllBytes()));
            }
        }
    }

    @Test
    public void settingASoundWithoutStorageSaysSo() throws Exception {
        // Both grants are given up front, so only the storage state decides the outcome.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Storage is removed after the screen opens, just before the sound is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        app.contextMenu(0, "Set as alarm sound");
        assertEquals(app.app.getString(R.string.unable_to_set_no_external_storage, app.app.getString(R.string.alarm_sound)), app.toast());
    }

    @Test
    public void deniedStorageGrantSetsNothingAndTheNextTryExplainsFirst() throws Exception {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        open().contextMenu(0, "Set as ringtone");
        app.permission(false);
        // With storage denied, no ringtone is written to the system settings.
        assertNull(Settings.System.getString(app.app.getContentResolver(), Settings.System.RINGTONE));
        app.contextMenu(1, "Set as ringtone");
        // The second try shows the file_save_permission_request rationale before asking again.
        assertEquals(app.app.getString(R.string.file_save_permission_request), app.dialogText());
        app.dialogButton("positive");
        app.permission(true);
        assertNotNull(Settings.System.getString(app.app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareOneTrackFromItsMenu() throws Exception {
        open().contextMenu(1, "Share");
        Intent sent = sentIntent();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.app.getString(R.string.listening_to, titles.get(1)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackAndTrackInfoSurviveRecreation() throws Exception {
        open().tapRow(2);
        app.contextMenu(0, "Track info");
        app.recreate();
        assertEquals(titles.get(2), app.text("track_title"));
        assertTrue(app.rows().get(2).startsWith(">"));
        assertTrackInfoOf(0);
    }

    @Test
    public void leavingAndComingBackKeepsThePlayingTrack() throws Exception {
        open().tapRow(1);
        app.away();
        // After coming back, the rows, the marker and the title still show row 1 playing.
        assertEquals(titles, plainRows());
        assertTrue(app.rows().get(1).startsWith(">"));
        assertEquals(titles.get(1), app.text("track_title"));
        app.tap("next");
        assertEquals(titles.get(2), app.text("track_title"));
        assertTrue(service().isPlaying());
        // The service's connection dropped while bound: leaving still releases the binding.
        shadowOf(app.app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app.app, AudioService.class));
        app.leave();
        // Leaving must still unbind, which leaves no recorded connections.
        assertTrue(shadowOf(app.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra names row 2, which should start playing as the screen opens.
        app.start(screen, Collections.singletonMap("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals(titles.get(2), app.text("track_title"));
    }

    private Intent sentIntent() {
        Intent sent = shadowOf(app.app).getNextStartedActivity();
        assertNotNull(sent);
        // A chooser wraps the send intent in EXTRA_INTENT, which is unwrapped so both forms are
        // checked the same way.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return sent;
    }
}
