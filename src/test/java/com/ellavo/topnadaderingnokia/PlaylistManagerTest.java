/*
 * Drives each numbered playlist manager service the way its screen does and checks the broadcasts
 * it answers with. Each parameter pairs a manager with the screen whose track arrays and playlist
 * file it uses. The constructor finds, by signature, the manager's static getter and setter for
 * its shared Playlist slot. expandRequest puts a playlist shell into that slot before the EXPAND
 * intent is sent. run then delivers the intents through the service's worker looper and collects
 * the broadcasts, and the tests read the slot afterwards to see what the service expanded or
 * loaded.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Each playlist manager driven as its screen drives it: startService intents, broadcasts, static slot. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra key, both in the requests and in the STATUS extra that broadcasts
     * carry.
     */
    private static final String EXTRA = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.";

    /** Manager number and the screen whose arrays it expands (10 and 11 have no screen of their own). */
    @Parameters(name = "Audio2654{0}_PlaylistManager")
    public static List<Object[]> managers() {
        // Managers 09 and 10 both map to screen 09, so they share its arrays and the file
        // Audio265409_playlist.json. Manager 11 likewise uses screen 12's arrays and file.
        return Arrays.asList(new Object[][] {{"01", "01"}, {"02", "02"}, {"03", "03"}, {"04", "04"}, {"07", "07"},
                {"08", "08"}, {"09", "09"}, {"10", "09"}, {"11", "12"}, {"12", "12"}, {"13", "13"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String number;
    private final String screen;
    private final String filename;
    private final Class<? extends Service> manager;
    private Method getSlot;
    private Method setSlot;

    public PlaylistManagerTest(String number, String screen) throws Exception {
        this.number = number;
        this.screen = screen;
        // Example: number 10 with screen 09 gives Audio265409_playlist.json.
        this.filename = "Audio2654" + screen + "_playlist.json";
        manager = Class.forName(getClass().getPackage().getName() + ".Audio2654" + number + "_PlaylistManager")
                .asSubclass(Service.class);
        // Methods are matched by signature, not by name. A static method with no parameters that
        // returns Playlist is taken as the slot getter, and a static one taking exactly one
        // Playlist is the setter. If several match, the last one seen wins.
        for (Method method : manager.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()))
                continue;
            if (method.getReturnType() == Playlist.class && method.getParameterCount() == 0)
                getSlot = method;
            else if (Arrays.equals(method.getParameterTypes(), new Class<?>[] {Playlist.class}))
                setSlot = method;
        }
        // If no getter or setter was found, the field is still null here and the constructor
        // throws NullPointerException. setAccessible lets non-public slot methods be invoked.
        getSlot.setAccessible(true);
        setSlot.setAccessible(true);
    }

    private int array(String kind) {
        // Resolves the screen's array resource by name, for example Audio265401_track_titles for
        // kind titles. Android returns 0 when no such resource exists.
        return app.getResources().getIdentifier("Audio2654" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent request(String action) {
        // An explicit intent for this manager class. Every request carries the playlist file name,
        // so all actions within one test read and write the same file.
        return new Intent("com.ellavo.topnadaderingnokia.Audio2654" + number + ".PlaylistManager.action." + action,
                null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** The screen's expandPlaylist(): the playlist shell goes into the static slot, the arrays into the intent. */
    private Intent expandRequest() throws Exception {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.id = "Audio2654" + screen + "/playlist_747826_417767_2654" + screen;
        shell.expandMode = Playlist.ExpandMode.MANUAL;
        shell.ownerClassName = "com.ellavo.topnadaderingnokia.Audio2654" + screen;
        // The slot must be filled before the intent is delivered, since the service expands the
        // playlist it finds there. One test empties the slot between these two steps to get
        // ERROR_EXPANDING.
        setSlot.invoke(null, shell.build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the service as a screen does, runs the intents on its worker and returns what the screen's receiver got. */
    private List<String> run(Intent... intents) {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // Keeps the part of the action after its last dot, plus the STATUS extra when
                // present. For example, a PLAYLIST_NOT_LOADED broadcast with status STALE becomes
                // PLAYLIST_NOT_LOADED:STALE.
                received.add(broadcast.getAction().replaceFirst(".*\\.", "") + (status == null ? "" : ":" + status));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction("com.ellavo.topnadaderingnokia.Audio2654" + number + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so no broadcast sent while the intents run can
        // be missed.
        app.registerReceiver(receiver, filter);
        ServiceController<? extends Service> service = Robolectric.buildService(manager).create();
        for (Intent intent : intents) {
            // Going through startService puts the intent in the shadow's started-service queue,
            // and it is taken back out from there. The service therefore gets the same intent
            // Android would hand it. Every command uses start id 1.
            app.startService(intent);
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        }
        // Starting a command only queues work on the service's worker looper. Idling that looper
        // runs the intents in the order given, and this must happen before destroy, which quits
        // the looper.
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        service.destroy();
        // Broadcasts are delivered on the main looper, so it is idled before the receiver is
        // removed.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        return received;
    }

    private Playlist slot() throws Exception {
        return (Playlist) getSlot.invoke(null);
    }

    /**
     * Each track must match the screen's files and titles arrays by position and be an asset, and
     * it must exist: opening folder/uri throws if the asset is missing.
     */
    private void assertScreenTracks(Playlist playlist) throws Exception {
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        assertEquals(files.length, playlist.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(files[i], item.uri);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset());
            app.getAssets().open(playlist.folder + "/" + item.uri).close();
        }
    }

    @Test
    public void expandSaveAndLoadTheScreensTracks() throws Exception {
        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, expanded first and then
        // saved.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandRequest()));
        Playlist expanded = slot();
        assertEquals("Audio2654" + screen, expanded.folder);
        assertScreenTracks(expanded);

        File file = app.getFileStreamPath(filename);
        // Deleting the file shows that SAVE writes it anew. The current index set next must
        // survive both the save and the load.
        assertTrue(file.delete());
        expanded.setCurrentIndex(1);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE")));
        assertTrue(file.exists());

        // Emptying the slot makes LOAD build a new playlist from the file instead of reusing the
        // expanded one.
        setSlot.invoke(null, (Playlist) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(request("LOAD")));
        Playlist loaded = slot();
        assertScreenTracks(loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(expanded.ownerClassName, loaded.ownerClassName);
    }

    @Test
    public void missingOrStaleFileIsNotLoadedAndNoPlaylistIsNotExpanded() throws Exception {
        // No expand has written the file yet in this test, so LOAD reports NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(request("LOAD")));

        run(expandRequest());
        // The file the expand just wrote is at least 20 ms old when loaded with a 10 ms maximum
        // age, so it is reported STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"),
                run(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // Opened in append mode so that opening does not empty the file. Truncating to 10 bytes
        // then leaves a cut-off file, which LOAD reports as ERROR_LOADING.
        try (FileOutputStream cutShort = new FileOutputStream(app.getFileStreamPath(filename), true)) {
            cutShort.getChannel().truncate(10);
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(request("LOAD")));

        // The intent is built while a shell is in the slot, then the slot is emptied, so the
        // service finds nothing to expand.
        Intent expand = expandRequest();
        setSlot.invoke(null, (Playlist) null);
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(expand));
    }

    @Test
    public void expandAfterACancelEndsCancelled() throws Exception {
        // Both intents are queued before the worker runs. CANCEL sends no broadcast of its own,
        // and the EXPAND after it ends as cancelled.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(request("CANCEL"), expandRequest()));
    }
}
