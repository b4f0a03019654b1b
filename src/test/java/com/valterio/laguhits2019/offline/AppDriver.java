/*
 * Test harness built on Robolectric shadows. Before any screen exists, the constructor sets up
 * storage, the app-ops mode and fake media data for each bundled MP3; start then binds the
 * declared non-intent services and launches a screen. Each user step ends in settle, which drains
 * the main looper and runs queued service starts against the one cached instance per service
 * class, so service state carries across steps. The reading methods turn views, dialogs, toasts,
 * sent intents and changed default sounds into text. describe consumes the started-activity queue
 * and remembers default sounds, so each call reports only what is new since the previous call.
 */
package com.valterio.laguhits2019.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the host's part for the app under Robolectric: starts a screen from its launcher intent,
 * runs the app's services as Android would (one instance per service, bound and started), answers
 * for the media hardware with each bundled track's real length and tags, applies a user's steps
 * and tells what the screen shows.
 */
final class AppDriver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, created lazily by instance and shared by binding and by
     * settle's start delivery.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<? extends Activity> controller;
    /**
     * Reassigned by recreate, so view look-ups use the current instance.
     */
    Activity activity;
    /**
     * Counts onStartCommand deliveries, so each start gets a new, increasing id as the system
     * would give.
     */
    private int startId;
    /**
     * SOUND_TYPES and SOUND_NAMES are parallel: index i names, in describe's output, the type at
     * index i.
     */
    private static final int[] SOUND_TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] SOUND_NAMES = {"ringtone", "notification sound", "alarm sound"};
    /**
     * Last default-sound uri seen per type, so that describe reports a type only when its uri
     * differs from the previous call.
     */
    private final Map<Integer, Uri> defaultSounds = new HashMap<>();

    AppDriver() {
        // Background work of AsyncTasks runs at once, its results on the next idle of the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Mounted storage makes Storage.isAvailable true and lets public-directory writes go
        // ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new user has not let the app modify system settings.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        // Has to run before any screen starts, so that players and retrievers find the bundled
        // tracks' lengths and tags.
        answerForMediaHardware();
    }

    /** Starts a screen (simple class name, or the first launcher entry when null) with extras. */
    AppDriver start(String screen, Map<String, Integer> extras) throws Exception {
        // Binders are registered before the activity is built, so that bindService calls made
        // during its start-up find them.
        bindDeclaredServices();
        Intent launch;
        // Null or empty picks the package's launcher intent; otherwise the simple name is resolved
        // inside the app package.
        if (screen == null || screen.isEmpty()) {
            launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app.getPackageName(), app.getPackageName() + "." + screen);
        }
        for (Map.Entry<String, Integer> e : extras.entrySet()) {
            // Every extra is put as an int value.
            launch.putExtra(e.getKey(), e.getValue().intValue());
        }
        // The class comes from the intent's component, so a launcher intent and a named screen
        // take the same path; a class that is not an Activity fails here.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the screen is fully shown
        // before settle first idles.
        controller = Robolectric.buildActivity(cls, launch).setup();
        activity = controller.get();
        settle();
        return this;
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    // ---- services

    private void bindDeclaredServices() throws Exception {
        // Service declarations come from the manifest that Robolectric loads for the app.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo s : info.services) {
            Class<? extends Service> c;
            try {
                c = Class.forName(s.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue; // not in the build
            }
            if (IntentService.class.isAssignableFrom(c)) {
                continue; // started, never bound
            }
            // Creating and binding here also fixes the instance that settle later starts, so bound
            // and started clients reach the same object.
            IBinder binder = instance(c).onBind(new Intent(app, c));
            if (c == AudioService.class) {
                // The service the screens bind, whatever their intent's action.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, c), binder);
            } else if (binder != null) {
                // Other services are registered only for their own explicit intent, and only when
                // onBind returned a binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c), new ComponentName(app, c), binder);
            }
        }
    }

    Service instance(Class<? extends Service> c) {
        // computeIfAbsent keeps one service per class, so onCreate runs only on first use.
        return services.computeIfAbsent(c, k -> Robolectric.buildService(c).create().get());
    }

    /** Runs what the main looper has due and every started service intent, until all is quiet. */
    void settle() throws Exception {
        // Capped at 50 rounds, so a service that keeps starting services cannot loop forever; each
        // round idles the looper first, so posted work that starts a service is seen.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // An implicit start intent names no class to run, so it is skipped.
            if (intent.getComponent() == null) {
                continue;
            }
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service s = instance(c);
            if (s instanceof IntentService) {
                // onHandleIntent is protected, so it is invoked by reflection on the caller's
                // thread instead of the service's worker thread, which keeps the run synchronous.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(s, intent);
            } else {
                // Other services get onStartCommand with flags 0 and the next start id.
                s.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** Lets time pass (playback, the progress loop, the blinker). */
    void waitFor(long millis) throws Exception {
        // idleFor advances the paused looper's clock and runs each message due within that span;
        // settle then handles any service starts this queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    // ---- media hardware: each bundled MP3's length and ID3 tags, read from the file

    private void answerForMediaHardware() {
        // An asset's file descriptor is the package's own file; its offset names the track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try {
            // Robolectric lists every asset by its full path.
            for (String path : app.getAssets().list("")) {
                // Only MP3 assets get media info; other assets stay unknown to the player shadow.
                if (path.endsWith(".mp3")) {
                    register(path);
                }
            }
        } catch (Exception e) {
            // Any failure here aborts construction, so a broken asset shows up at once.
            throw new IllegalStateException(e);
        }
    }

    private void register(String path) throws Exception {
        byte[] data;
        // The whole file is read into memory once and used for both the length and the tags.
        try (InputStream in = app.getAssets().open(path)) {
            data = in.readAllBytes();
        }
        AssetFileDescriptor afd = app.getAssets().openFd(path);
        // The key is built from the asset's descriptor and offset, matching what the descriptor
        // transform produces when the app opens the same asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closing the descriptor does not disturb the key, since the transform uses only the
        // offset.
        afd.close();
        // The second MediaInfo argument is the preparation delay, 0 here so prepare completes at
        // once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(Mp3.durationMillis(data), 0));
        Map<String, String> tags = Mp3.tags(data);
        // Frames TIT2, TPE1, TALB and TYER feed title, artist, album and year; addTag skips a
        // frame the file lacks.
        addTag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TIT2"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("TPE1"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("TALB"));
        addTag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("TYER"));
        // The length is also offered as metadata text, equal to what the player shadow reports.
        addTag(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Mp3.durationMillis(data)));
    }

    private static void addTag(DataSource source, int key, String value) {
        if (value != null) {
            ShadowMediaMetadataRetriever.addMetadata(source, key, value);
        }
    }

    /** Reads what a player needs from an MP3: its ID3v2 text frames and its length. */
    static final class Mp3 {
        /**
         * BITRATES is indexed by the header's four bitrate bits and RATES by its two sample-rate
         * bits, each index clamped to the last entry.
         */
        private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] RATES = {44100, 48000, 32000};

        static int tagSize(byte[] d) {
            // Data without the three-byte ID3 marker or a full 10-byte header counts as untagged,
            // so frame scanning starts at offset 0.
            if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3') {
                return 0;
            }
            // Size bytes carry seven bits each, as ID3v2 defines, plus the 10-byte header; e.g.
            // size bytes 0,0,2,1 give 2*128+1 = 257, so the tag ends at 267.
            return 10 + ((d[6] & 127) << 21 | (d[7] & 127) << 14 | (d[8] & 127) << 7 | (d[9] & 127));
        }

        static Map<String, String> tags(byte[] d) {
            Map<String, String> tags = new HashMap<>();
            int end = tagSize(d);
            // Each frame has a 10-byte header (four id bytes, a big-endian four-byte size, two
            // flag bytes); the loop stops once fewer than 10 bytes of the tag remain.
            for (int p = 10; p + 10 <= end; ) {
                String id = new String(d, p, 4, StandardCharsets.ISO_8859_1);
                int size = (d[p + 4] & 255) << 24 | (d[p + 5] & 255) << 16 | (d[p + 6] & 255) << 8 | (d[p + 7] & 255);
                // A zero size or a zero first id byte marks the padding after the last frame.
                if (size <= 0 || id.charAt(0) == 0) {
                    break;
                }
                // Only text frames with an encoding byte plus at least one data byte are read; an
                // encoding byte of 1 selects UTF-16, anything else ISO-8859-1.
                if (id.startsWith("T") && size > 1) {
                    boolean utf16 = d[p + 10] == 1;
                    // Text starts after the encoding byte, so size - 1 bytes are decoded; trim
                    // drops surrounding spaces and a trailing NUL terminator.
                    tags.put(id, new String(d, p + 11, size - 1, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1).trim());
                }
                // The next frame starts after this frame's header and body.
                p += 10 + size;
            }
            return tags;
        }

        /** MPEG-1 Layer III frames counted from after the tag: 1152 samples each. */
        static int durationMillis(byte[] d) {
            // Starts at 44100, so a file with no frames returns 0 rather than dividing by zero.
            long samples = 0;
            int rate = 44100;
            // Scanning starts right after the tag; a byte that does not begin a frame sync (0xFF
            // then three set high bits) advances the position by one.
            for (int p = tagSize(d); p + 4 <= d.length; ) {
                if ((d[p] & 255) != 0xFF || (d[p + 1] & 0xE0) != 0xE0) {
                    p++;
                    continue;
                }
                // The mask after each shift discards the sign bits a Java byte brings along.
                int bitrate = BITRATES[Math.min((d[p + 2] >> 4) & 15, 14)] * 1000;
                rate = RATES[Math.min((d[p + 2] >> 2) & 3, 2)];
                int padding = (d[p + 2] >> 1) & 1;
                // A bitrate index of 0 ends the scan, since no frame length can be computed from
                // it.
                if (bitrate == 0) {
                    break;
                }
                samples += 1152;
                // Frame length is 144 * bitrate / rate plus padding; e.g. 128 kbps at 44100 Hz
                // gives 18432000 / 44100 = 417 bytes, or 418 with padding.
                p += 144 * bitrate / rate + padding;
            }
            // Uses the last frame's rate; e.g. 1000 frames at 44100 Hz give 1152000 * 1000 / 44100
            // = 26122 ms.
            return (int) (samples * 1000 / rate);
        }
    }

    // ---- the user's steps

    View view(String idName) {
        // The id is looked up by resource name, so steps can name layout ids as plain strings.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = activity.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view #" + idName);
        }
        return v;
    }

    void tap(String idName) throws Exception {
        view(idName).performClick();
        settle();
    }

    View row(int index) throws Exception {
        RecyclerView list = (RecyclerView) view("recycler");
        // Measuring and laying out at a fixed 1080x1920 creates the view holders; only rows that
        // fit in that area can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + index);
        }
        return holder.itemView;
    }

    void tapRow(int index) throws Exception {
        row(index).performClick();
        settle();
    }

    /** Long-presses a row and chooses the context-menu entry with this title. */
    void contextMenu(int index, String title) throws Exception {
        // ContextMenuBuilder is internal to the platform, so it is built by reflection on the
        // current activity.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        // Fills the menu the way a long press on the row would.
        row(index).createContextMenu(menu);
        MenuItem item = find(menu, title);
        // Routing through onMenuItemSelected with the context-menu feature reaches the activity's
        // onContextItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        settle();
    }

    /** The titles of a row's context menu. */
    List<String> contextMenuTitles(int index) throws Exception {
        // Builds the same reflective menu as contextMenu, but only reads it.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        row(index).createContextMenu(menu);
        return titles(menu);
    }

    Menu optionsMenu() {
        // A fresh menu goes through both create and prepare, so entries hidden or changed in
        // onPrepareOptionsMenu appear as the user would see them.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an options-menu entry by its title ("Shuffle/On" for a submenu entry). */
    void menu(String title) throws Exception {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(optionsMenu(), title));
        settle();
    }

    static List<String> titles(Menu menu) {
        List<String> out = new ArrayList<>();
        // Hidden items are dropped with their submenus; a visible submenu parent is listed by its
        // own title, then each entry as parent/entry.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                out.add(String.valueOf(item.getTitle()));
                if (item.hasSubMenu()) {
                    for (String sub : titles(item.getSubMenu())) {
                        out.add(item.getTitle() + "/" + sub);
                    }
                }
            }
        }
        return out;
    }

    static MenuItem find(Menu menu, String title) {
        // Splits only at the first slash, so A/B/C looks up A, then B/C inside A's submenu.
        String[] path = title.split("/", 2);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item with a matching title is taken, whether visible or not.
            if (path[0].equals(String.valueOf(item.getTitle()))) {
                return path.length == 1 ? item : find(item.getSubMenu(), path[1]);
            }
        }
        throw new IllegalArgumentException("no menu entry " + title + " in " + titles(menu));
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; a dismissed latest dialog reads as none.
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses a button of the open dialog: positive, negative or cancel (back). */
    void dialogButton(String which) throws Exception {
        Dialog d = dialog();
        if (d == null) {
            throw new IllegalStateException("no dialog is open");
        }
        if ("cancel".equals(which)) {
            d.cancel();
        } else {
            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; any value other
            // than positive or cancel presses the negative button.
            int button = "positive".equals(which) ? -1 : -2;
            // Support and framework AlertDialogs are both handled; any other dialog type fails the
            // cast.
            Button b = d instanceof android.support.v7.app.AlertDialog
                    ? ((android.support.v7.app.AlertDialog) d).getButton(button)
                    : ((android.app.AlertDialog) d).getButton(button);
            b.performClick();
        }
        settle();
    }

    /** Drags the seek bar as a user would. */
    void seek(int millis) throws Exception {
        SeekBar bar = (SeekBar) view("seekbar");
        // setProgressInternal is called with fromUser true and no animation, so the bar's listener
        // sees a user change, as with a drag.
        Method set = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, millis, true, false);
        settle();
    }

    /**
     * Answers the last permission request as Android does: the answer comes back as the request's
     * result, which ends the request, and after a refusal a rationale is due.
     */
    void permission(boolean grant) throws Exception {
        // Takes the first queued request whose action is the system permission request, consuming
        // any entries queued before it.
        ShadowActivity.IntentForResult request = startedForResult(true);
        if (request == null) {
            throw new IllegalStateException("no permission was requested");
        }
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all granted or all denied.
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // A denial sets the rationale flag for each name and a grant clears it.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], !grant);
        }
        if (grant) {
            // Grants are also recorded on the application, so later permission checks agree with
            // the answer.
            shadowOf(app).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer goes back to the activity as the result for the request intent, with
        // RESULT_OK and the names and results as extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        settle();
    }

    /** Comes back from the screen last started for a result; grant says what the user allowed there. */
    void comeBack(boolean grant) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult(false);
        if (started == null) {
            throw new IllegalStateException("no screen was started for a result");
        }
        // Only a grant on the manage-write-settings screen changes state: the app-ops mode flips
        // to allowed, as if the user turned the switch on.
        if (grant && android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.intent.getAction())) {
            writeSettings(AppOpsManager.MODE_ALLOWED);
        }
        // RESULT_OK with no data is sent whatever grant is; grant acts only through the settings
        // mode.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        settle();
    }

    // The next screen started for a result that is, or is not, the system's permission request.
    private ShadowActivity.IntentForResult startedForResult(boolean permissionRequest) {
        ShadowActivity.IntentForResult started;
        // Consumes entries until one of the wanted kind turns up; e.g. with a settings screen and
        // then a permission request queued, asking for the request drops the settings entry.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && permissionRequest != PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        return started;
    }

    /** The user leaves the screen (Home) and comes back to it; the services live on. */
    void away() throws Exception {
        leave();
        returnToScreen();
    }

    void leave() throws Exception {
        // pause then stop mirrors pressing Home; the activity is kept, not destroyed.
        controller.pause().stop();
        settle();
    }

    void returnToScreen() throws Exception {
        // restart then resume brings the same activity instance back to the front.
        controller.restart().resume();
        settle();
    }

    void recreate() throws Exception {
        // recreate destroys the activity and builds a new one, so the field is refreshed; the
        // services in the map are untouched.
        controller.recreate();
        activity = controller.get();
        settle();
    }

    // ---- what the screen shows

    String text(String idName) {
        View v = view(idName);
        // A hidden or gone view reads as empty text, matching what the user sees.
        return v.getVisibility() == View.VISIBLE ? String.valueOf(((TextView) v).getText()) : "";
    }

    boolean shown(String idName) {
        return view(idName).getVisibility() == View.VISIBLE;
    }

    List<String> rows() throws Exception {
        List<String> out = new ArrayList<>();
        RecyclerView list = (RecyclerView) view("recycler");
        // Each adapter position goes through row, so an item outside the 1080x1920 layout throws
        // rather than being skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(i);
            ImageView marker = (ImageView) row.findViewById(android.R.id.icon);
            // A visible icon marks the row with "> "; other rows get two spaces so the titles line
            // up.
            String mark = marker != null && marker.getVisibility() == View.VISIBLE ? "> " : "  ";
            out.add(mark + ((TextView) row.findViewById(android.R.id.text1)).getText());
        }
        return out;
    }

    String dialogText() {
        Dialog d = dialog();
        if (d == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        collect(d.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View v, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button labels are left out and empty text views add nothing, so only the dialog's
        // readable text remains.
        if (v instanceof TextView && !(v instanceof Button) && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows, as a person would read it. */
    String describe() throws Exception {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getSimpleName()).append(" \"").append(activity.getTitle()).append("\" ==\n");
        for (String row : rows()) {
            out.append("  ").append(row).append('\n');
        }
        // Play state is read from which button is visible: a shown pause button means playback is
        // running.
        out.append("now playing: \"").append(text("track_title")).append("\"  ")
                .append(text("time_current")).append(" / ").append(text("time_total"))
                .append(shown("pause") ? "  [pause]" : "  [play]").append('\n');
        String dialog = dialogText();
        if (dialog != null) {
            out.append("dialog:\n  ").append(dialog.replace("\n", "\n  ")).append('\n');
        }
        // The latest toast stays readable, so it appears in each later describe until a newer
        // toast replaces it.
        if (toast() != null) {
            out.append("toast: ").append(toast()).append('\n');
        }
        Intent sent;
        // Drains the started-activity queue, so each sent intent is reported once.
        while ((sent = shadowOf(app).getNextStartedActivity()) != null) {
            out.append("sent: ").append(sent.getAction());
            if (sent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                out.append(" \"").append(sent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            }
            if (sent.getData() != null) {
                out.append(' ').append(sent.getData());
            }
            out.append('\n');
        }
        // A default sound that changed, named by its copy's own tags, as the system's settings show it.
        for (int i = 0; i < SOUND_TYPES.length; i++) {
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, SOUND_TYPES[i]);
            // put returns the previous uri, so a type is reported only when first seen or when its
            // uri changed.
            if (tone != null && !tone.equals(defaultSounds.put(SOUND_TYPES[i], tone))) {
                try (InputStream in = app.getContentResolver().openInputStream(tone)) {
                    // The copy is read back through the content resolver and named by its TIT2
                    // frame.
                    out.append("system: ").append(SOUND_NAMES[i]).append(" = ").append(Mp3.tags(in.readAllBytes()).get("TIT2")).append('\n');
                }
            }
        }
        return out.toString();
    }
}
