/*
 * Runs every screen as a user reaches it from the launcher and checks what it shows and does. The
 * tests cover its sound list, playback buttons, repeat mode, long-press and options menus,
 * track-info dialog, rotation and the Up button. Setup clicks the screen's row in the launcher and
 * builds the activity from the intent the launcher started. A shared ServiceHost delivers every
 * started service intent to the real services and holds the one player the tests inspect. Each
 * helper that performs a user action calls host.run afterwards, so the services' answers reach the
 * screen before the next assertion.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each screen as Android starts it from the launcher, with the real services and Robolectric as host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @Parameters(name = "Audio2654{0}")
    public static List<Object[]> screens() {
        // The parameters are screen numbers: a simple name such as Audio265401 loses its first
        // nine characters, leaving 01.
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Activity000.SCREENS)
            screens.add(new Object[] {screen.getSimpleName().substring(9)});
        return screens;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final String number;
    private ServiceHost host;
    private ActivityController<?> controller;
    private String[] titles;

    public ScreenTest(String number) {
        this.number = number;
    }

    @Before
    public void startFromTheLauncher() throws Exception {
        // Reports external storage as mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host is built first so the screens bind to its player when they start.
        host = new ServiceHost(app);
        titles = app.getResources().getStringArray(app.getResources()
                .getIdentifier("Audio2654" + number + "_track_titles", "array", app.getPackageName()));
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        // Lets the launcher finish its posted work so its list has rows before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row to click is the screen's position in Activity000.SCREENS. Class.forName throws
        // if the number names no class.
        int row = Arrays.asList(Activity000.SCREENS).indexOf(
                Class.forName(getClass().getPackage().getName() + ".Audio2654" + number));
        rows.performItemClick(rows.getChildAt(row), row, row);
        // The screen is built from the exact intent the launcher started, not from a fresh one.
        Intent opened = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(AndromoActivity.class), opened).setup().visible();
        // Delivers what the screen started during setup, so its list is filled before each test.
        host.run();
    }

    @After
    public void resetTheDevice() {
        // Resets the file-descriptor transform that the info tests install, so it does not carry
        // into the next test.
        DataSource.reset();
    }

    private AndromoActivity screen() {
        return (AndromoActivity) controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    private void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        screen().findViewById(id).performClick();
        host.run();
    }

    private void clickMenu(int id) throws Exception {
        shadowOf(screen()).clickMenuItem(id);
        host.run();
    }

    /**
     * Builds a fresh menu and runs the screen's own create and prepare steps on it, so the tick
     * reflects the state the screen would display.
     */
    private boolean optionsMenuTicks(int id) {
        Menu menu = new MenuBuilder(screen());
        screen().onCreateOptionsMenu(menu);
        screen().onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private ContextMenu longPress(int row) {
        ContextMenu menu = new ContextMenuBuilder(screen());
        // The row view fills the menu through its own context-menu creation, as on a long press.
        list().getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private void select(MenuItem item) throws Exception {
        screen().onContextItemSelected(item);
        host.run();
    }

    private void assertPlaying(int row) {
        assertTrue(host.player.isPlaying());
        // The player is the host's single service, so its current title shows which row is
        // playing.
        assertEquals(titles[row], host.player.getCurrentItem().title);
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsItsSoundsAndTheRowsAndButtonsPlayThem() throws Exception {
        List<String> shown = new ArrayList<>();
        // Counts only the rows laid out as children, so the comparison holds only while every
        // title fits on screen.
        for (int i = 0; i < list().getChildCount(); i++)
            shown.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertEquals(Arrays.asList(titles), shown);

        tapRow(1);
        assertPlaying(1);
        click(R.id.pause);
        assertTrue(host.player.isPaused());
        click(R.id.play);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.stop);
        assertTrue(host.player.isStopped());
    }

    @Test
    public void repeatCyclesWithItsToastIsKeptAndTheMenuSetsIt() throws Exception {
        // Starting from off, the repeat button cycles to one track and then to all tracks, each
        // with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), lastToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), lastToast());
        assertTrue(optionsMenuTicks(R.id.repeat_mode_all));

        // The screen is destroyed and rebuilt. The next click then turns repeat off, which shows
        // that the all-tracks mode survived in the player.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen().getClass()).setup().visible();
        host.run();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), lastToast());

        // The options menu sets the mode on the player directly, here to one track.
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
    }

    @Test
    public void longPressSetsTheSoundAndShares() throws Exception {
        ContextMenu menu = longPress(0);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            offered.add(menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
        // Items are expected in groups 1 to 4: ringtone, notification, alarm and share.
        assertEquals(Arrays.asList("1 " + app.getString(R.string.audio_context_menu_ringtone),
                "2 " + app.getString(R.string.audio_context_menu_notification_sound),
                "3 " + app.getString(R.string.audio_context_menu_alarm_sound),
                "4 " + app.getString(R.string.audio_context_menu_share)), offered);

        // Without the storage permission, the first choice only requests it. After the grant, the
        // same choice stores a media content URI as the ringtone.
        select(menu.getItem(0));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(menu.getItem(0));
        assertTrue(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE)
                .startsWith("content://media/"));

        select(menu.getItem(3));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        // Item ids carry the row index, so id titles.length is one past the last row and must end
        // in the error toast.
        select(new ContextMenuBuilder(screen()).add(1, titles.length, 0, "no such row"));
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), lastToast());
    }

    @Test
    public void optionsStopGoToCurrentAndRefresh() throws Exception {
        tapRow(0);
        // With playback stopped there is no current track to go to.
        clickMenu(R.id.stop);
        assertTrue(host.player.isStopped());
        clickMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), lastToast());

        // Clicked without host.run so the started EXPAND intent can be peeked, which leaves it
        // queued, before the host delivers it.
        shadowOf(screen()).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        host.run();
        assertEquals(titles.length, list().getAdapter().getItemCount());
        // Once the refreshed list has been saved, the manager's preferences hold STATUS SAVED.
        assertEquals("SAVED", app.getSharedPreferences("com.ellavo.topnadaderingnokia.Audio2654" + number
                + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void returningToTheScreenReloadsTheSavedList() throws Exception {
        controller.pause().stop();
        // Delivers anything started while stopping, before the screen comes back.
        host.run();
        controller.restart();
        // Restarting starts a LOAD request, which the next run delivers.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.LOAD"));
        host.run();
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeTheServiceAnswersUnbinds() throws Exception {
        controller.pause().stop();
        // No host.run comes between restart and destroy, so the LOAD is never answered. The screen
        // must still leave no bound connection behind.
        controller.restart().stop().destroy();
        assertEquals(Arrays.asList(), shadowOf(app).getBoundServiceConnections());
    }

    private Dialog showTrackInfo(int row) throws Exception {
        // Every file descriptor the retriever opens maps to the key asset, so the tags registered
        // under that key reach whichever track is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nokia");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        // Group 6 is the info item, and the item id is the row.
        select(new ContextMenuBuilder(screen()).add(6, row, 0, "info"));
        // The tags are read off the main thread. The loop therefore sleeps and idles the main
        // looper, for up to ten seconds, until the latest dialog has the title view.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null) {
            assertTrue("no info dialog", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheTitleTagsAndDescription() throws Exception {
        Dialog info = showTrackInfo(1);
        assertTrue(info.isShowing());
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals("Nokia", text(info, R.id.artist_text));
        assertEquals("1994", text(info, R.id.year_text));
        assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier("Audio2654" + number
                + "_track_descriptions", "array", app.getPackageName()))[1], text(info, R.id.description_text));
    }

    @Test
    public void rotatingKeepsPlaybackAndTheDialog() throws Exception {
        tapRow(0);
        showTrackInfo(0);
        // Turning the display and recreating the activity stands for a rotation. Playback must
        // continue in the host's player, and the info dialog must be shown again.
        shadowOf(((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        assertPlaying(0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info, R.id.title_text));
    }

    @Test
    public void rotatingWhileTheInfoIsReadStillShowsIt() throws Exception {
        Semaphore read = new Semaphore(0);
        // The transform blocks on the semaphore, so the tag lookup cannot finish while the screen
        // is recreated.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            read.acquireUninterruptibly();
            return "asset";
        });
        screen().onContextItemSelected(new ContextMenuBuilder(screen()).add(6, 1, 0, "info"));
        // Id of the dialog shown while the tags are read, passed to onPrepareDialog below.
        int gettingInfo = shadowOf(screen()).getLastShownDialogId();
        try {
            controller.recreate();
            // As Android restores the progress dialog, before the list is loaded again
            ReflectionHelpers.callInstanceMethod(screen(), "onPrepareDialog", ClassParameter.from(int.class, gettingInfo),
                    ClassParameter.from(Dialog.class, ShadowDialog.getLatestDialog()));
            host.run();
            assertEquals(titles[1], text(ShadowDialog.getLatestDialog(), R.id.title_text));
        } finally {
            // Released in finally so the blocked lookup thread is freed even when an assertion
            // fails.
            read.release();
        }
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        ActionBar bar = ((android.support.v7.app.AppCompatActivity) screen()).getSupportActionBar();
        assertNotNull(bar);
        // The action bar must show the Up arrow. Up must then start the launcher and finish this
        // screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen()).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen().isFinishing());
    }
}
