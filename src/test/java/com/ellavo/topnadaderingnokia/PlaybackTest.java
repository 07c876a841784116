/*
 * Binds SoundboardService through its ServiceBinder, gives it a playlist built from resource
 * arrays and sends it the start actions the screens send. It checks playback state, notification
 * text and the broadcasts raised. A receiver records each broadcast as the last segment of its
 * action plus its state or error message. ShadowMediaPlayer makes every sound one second long, so
 * advancing the main looper's clock drives positions and completions.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** SoundboardService and SetRingtoneService driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String EXTRA = "com.ellavo.topnadaderingnokia.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindWithScreen01sPlaylist() {
        // The device's part: every sound lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction("com.ellavo.topnadaderingnokia.broadcast." + name);
        for (String name : new String[] {"RINGTONE_SET", "ERROR"})
            filter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService." + name);
        // The broadcasts carry the default category, so the filter must list it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // The greedy pattern strips everything up to the last dot, so an action ending in
                // broadcast.STATE_CHANGED with state Playing is kept as "STATE_CHANGED:Playing"; a
                // message is appended only when there is no state.
                broadcasts.add(intent.getAction().replaceFirst(".*\\.", "")
                        + (state != null ? ":" + state : message != null ? ":" + message : ""));
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio265401/playlist_747826_417767_265401";
        playlist = expander.withResources(app, R.array.Audio265401_track_files, R.array.Audio265401_track_titles,
                R.array.Audio265401_track_descriptions, R.array.Audio265401_track_types).build();

        Intent bind = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, app,
                SoundboardService.class).putExtra(EXTRA + "PLAYER_TYPE", 1);
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class, bind).create();
        // The binder returned by onBind carries the service instance, which the tests then call
        // directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
        service.playerType = 1;
        service.setAutoPlay(false);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves out TRACK_INDEX, for actions that work on the current sound.
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // onStartCommand is called directly on the bound instance, and the main looper is idled so
        // posted state changes and broadcasts land before any assert.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        // The index is set on the playlist, the playlist is handed over again, and the index is
        // also sent as TRACK_INDEX with PLAY.
        playlist.setCurrentIndex(index);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    private void elapse(int millis) {
        // idleFor advances the looper clock, which the shadow player uses for position and
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title(int index) {
        return playlist.getItem(index).title;
    }

    @Test
    public void playPauseStopSkipAndRewind() {
        assertFalse(service.isActive());
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(title(1), service.getCurrentItem().title);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(title(1) + " (playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(title(1), service.getNowPlayingText());
        assertTrue(broadcasts.contains("STATE_CHANGED:Playing"));

        elapse(600);
        assertTrue(service.getCurrentPosition() >= 500);
        // After 600 ms the position is at least 500, and a second PLAY of the same index starts
        // the sound over.
        play(1);
        assertTrue("a second PLAY starts the sound again", service.getCurrentPosition() < 100);

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        elapse(300);
        assertEquals(position, service.getCurrentPosition());

        send(service.getSkipAction(), -1);
        assertEquals(title(2), service.getCurrentItem().title);
        // Skip moved from index 1 to 2, and two rewinds bring it back to index 0, still playing.
        send(service.getRewindAction(), -1);
        send(service.getRewindAction(), -1);
        assertEquals(title(0), service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        Uri stream = Uri.parse("http://localhost/stream.wav");
        // A URL action with the stream as its data plays it as a stream, and the now-playing text
        // becomes the URL.
        service.onStartCommand(new Intent("com.ellavo.topnadaderingnokia.soundboard.action.URL", stream), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(stream.toString(), service.getNowPlayingText());

        // Stop clears the current item, and position -1 with the no_track text marks that nothing
        // is loaded.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        int last = playlist.size() - 1;
        play(last);
        // 1100 ms passes the one-second end of the last sound.
        elapse(1100);
        assertTrue("repeat off stops after the last sound", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(last);
        elapse(1100);
        assertTrue(service.isPlaying());
        assertEquals(title(0), service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the sound that ends plays again; after switching to OFF, the next sound
        // follows, going from 0 to 1.
        elapse(1000);
        assertTrue(service.isPlaying());
        assertEquals(title(0), service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(1000);
        assertEquals(title(1), service.getCurrentItem().title);
    }

    @Test
    public void aSoundThatCannotBeOpenedSendsError() {
        // An asset path that does not exist makes opening the sound fail.
        playlist.getItem(0).uri = "missing.wav";
        broadcasts.clear();
        play(0);
        assertTrue(service.isStopped());
        // The last broadcast must be an ERROR carrying a message; the assert message shows what
        // arrived instead.
        assertTrue(broadcasts.get(broadcasts.size() - 1), broadcasts.get(broadcasts.size() - 1).startsWith("ERROR:"));
    }

    private List<String> setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", type);
        // startService only records the intent, and the service is then built from that recorded
        // intent.
        app.startService(intent);
        ServiceController<SetRingtoneService> ringtoneService = Robolectric.buildService(SetRingtoneService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // IntentService handles its intent on its own looper, read from its mServiceLooper field;
        // idling that looper runs onHandleIntent, then idling the main looper delivers the
        // broadcast.
        shadowOf((Looper) ReflectionHelpers.getField(ringtoneService.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned and the list cleared, so each call sees only its own broadcasts.
        List<String> result = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return result;
    }

    @Test
    public void setRingtoneServiceMakesTheSoundTheDefault() {
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Items 0, 1 and 2 are set as ringtone, notification sound and alarm, each checked against
        // its own system setting.
        for (int i = 0; i < types.length; i++) {
            assertEquals(List.of("RINGTONE_SET"), setRingtone(playlist.getItem(i), types[i]));
            // The setting must hold a media store content URI.
            assertTrue(Settings.System.getString(app.getContentResolver(), settings[i]).startsWith("content://media/"));
        }
        // A missing asset makes the copy fail, so only ERROR is sent.
        playlist.getItem(0).uri = "missing.wav";
        assertEquals(List.of("ERROR"), setRingtone(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE));
    }
}
