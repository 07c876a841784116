/*
 * Owns one MediaPlayer at a time, wrapped in a PlayerControl, and runs a small state machine of
 * Stopped, Preparing, Playing and Paused. Play, skip, rewind and completion all funnel through
 * playIndex, which moves the playlist's cursor and calls prepare; prepare releases the old player,
 * builds a new one and prepares it asynchronously. Every state change goes out as a STATE_CHANGED
 * broadcast, and errors release the player and fall back to Stopped. Subclasses supply the action
 * names and hooks, and playlist commands do nothing until setPlaylist has been called.
 */
package com.ellavo.topnadaderingnokia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import java.io.IOException;

/**
 * Plays the sounds of a playlist from the app's assets: the screens hand it their playlist and
 * drive it with the subclass's action intents, and it tells them what it does by broadcasts.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    private static final String BROADCAST = "com.ellavo.topnadaderingnokia.broadcast.";
    private static final String EXTRA = "com.ellavo.topnadaderingnokia.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Only setPlaybackState assigns it, so each change is also broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Set to FOCUSED by startPlayback when the request is granted, and back to NO_FOCUS on
     * abandonFocus or a permanent loss.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    /**
     * Null when no sound is loaded; prepare replaces it and releasePlayer clears it.
     */
    PlayerControl player;
    AudioFocusHelper audioFocus;
    int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * These answer getRepeatMode and getShuffleMode only while playlist is null; with a playlist,
     * the getters read its fields.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /** The player and the commands it takes for the sound it holds. */
    class PlayerControl {
        enum PlayerCommand { SEEK_TO }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        AudioItem item;
        boolean seekable;

        boolean isCommandSupported(PlayerCommand command) {
            return seekable;
        }

        void seekTo(int position) {
            mediaPlayer.seekTo(position);
            // Broadcasts the requested position right away rather than waiting for the seek to
            // finish.
            sendBroadcast(newBroadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
            onPlaybackEvent("POSITION_CHANGED", position);
        }
    }

    /** Asks the audio manager for focus on a stream. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            focusState = FocusState.NO_FOCUS;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Only a permanent loss is handled; focusState is cleared first so that the next
            // startPlayback asks for focus again.
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NO_FOCUS;
                pause(false);
            }
        }
    }

    abstract int getAudioType();

    abstract int getAudioKind();

    protected abstract void onPlaybackStarted();

    protected abstract void onPlaybackStopped();

    protected abstract void onPlaybackPaused();

    protected abstract void onPlaybackCompleted();

    protected abstract void onPlaybackEvent(String event, long data);

    protected abstract void loadSource(String source);

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; it starts the current sound only with auto-play on. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play off the playlist is only stored, and a later play intent starts it; the
        // index check keeps an empty playlist from playing.
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
            playIndex(playlist.getCurrentIndex());
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Plays the sound at the TRACK_INDEX extra, or the playlist's current one. The sound that the
     * player already holds goes on from where it is.
     */
    void play(Intent intent) {
        if (playlist == null)
            return;
        // For example, an intent with TRACK_INDEX 3 picks item 3; without the extra the playlist's
        // current index is used, and an invalid index makes the call do nothing.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            return;
        // When the player already holds the same sound and is playing or paused, only the cursor
        // moves and a paused sound resumes where it was; a sound still preparing, or a different
        // one, is loaded afresh.
        if (player != null && AudioItem.areSame(player.item, playlist.getItem(index))
                && (isPlaying() || isPaused())) {
            playlist.setCurrentIndex(index);
            if (isPaused())
                startPlayback();
        } else {
            playIndex(index);
        }
    }

    /** Plays the stream at the intent's URL under an item of its own, which names it. */
    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            return;
        AudioItem stream = new AudioItem();
        stream.title = url;
        stream.uri = url;
        stream.trackType = AudioItem.TrackType.LIVE;
        // No folder, as the item is LIVE and prepare hands its URL straight to the player; the
        // playlist and its cursor are left untouched.
        prepare(stream, null);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            startPlayback();
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(false);
    }

    /** Pauses the sound; a pause the user asks for also gives the audio focus back. */
    void pause(boolean releaseFocus) {
        if (playbackState != PlaybackState.Playing)
            return;
        player.mediaPlayer.pause();
        if (releaseFocus)
            audioFocus.abandonFocus();
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    void stop() {
        if (playbackState == PlaybackState.Stopped)
            return;
        // The NOW_PLAYING_TEXT_CHANGED broadcast lets screens show the no-track text, since
        // getCurrentItem now returns null.
        releasePlayer();
        audioFocus.abandonFocus();
        setPlaybackState(PlaybackState.Stopped);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
        onPlaybackStopped();
    }

    /** Plays the next sound. */
    void skip() {
        // advance returns false when there is no next track to move to, and then the current sound
        // keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            playIndex(playlist.getCurrentIndex());
    }

    /** Plays the previous sound. */
    void rewind() {
        if (playlist != null && playlist.previous())
            playIndex(playlist.getCurrentIndex());
    }

    /** Only SoundboardService's override does anything here. */
    void resetState() {
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        sendBroadcast(newBroadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", getAudioType()));
    }

    String getSongTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    /** Shows the text in the service's notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; creating the same channel again on each
        // update does not add a duplicate.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text).build());
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    /** Starts the prepared or paused player. */
    void startPlayback() {
        // Focus is requested only when not already held, and playback starts even if the request
        // is denied.
        if (focusState != FocusState.FOCUSED && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.FOCUSED;
        player.mediaPlayer.start();
        // Resuming a paused sound and starting a prepared one both end in Playing; the broadcast
        // is skipped when already playing.
        if (playbackState != PlaybackState.Playing)
            setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
    }

    /** At the end of a sound the playlist's repeat and shuffle modes choose the next one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // When the playlist cannot advance, the service stops, which releases the player and
        // clears the notification.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
            playIndex(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        sendError("Playback error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The sound that the player holds, or null when stopped. */
    AudioItem getCurrentItem() {
        return playbackState == PlaybackState.Stopped || player == null ? null : player.item;
    }

    /** The position in the sound in milliseconds, or -1 when nothing is playing or paused. */
    int getCurrentPosition() {
        // Preparing is excluded because the player has no valid position until it is prepared; for
        // example, a sound paused at 12.5 seconds gives 12500.
        return isActive() && playbackState != PlaybackState.Preparing
                ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The position that a reloaded playlist carries over. */
    int getResumeState() {
        // Maps -1 to 0, so a stopped or preparing player resumes from the start.
        return Math.max(getCurrentPosition(), 0);
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the service has a current sound, playing or paused. */
    boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /** True while the current sound is streamed rather than played from the assets. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Files and live streams both count as streaming; only assets do not.
        return item != null && !item.isAsset();
    }

    /** The title of the current sound, or the no-track text when there is none. */
    String getNowPlayingText() {
        return getCurrentItem() != null ? getSongTitle() : getString(R.string.no_track);
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        // Stored here and on the current playlist; setPlaylist does not copy the stored value onto
        // a new playlist.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    private void playIndex(int index) {
        // The cursor moves before the TRACK_CHANGED broadcast, so receivers that read the playlist
        // see the new index.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        prepare(item, playlist.folder);
    }

    /** Loads a sound, an asset under the folder or a stream's URL, and prepares it to play. */
    private void prepare(AudioItem item, String folder) {
        String source = item.uri;
        boolean asset = item.isAsset();
        // The old player is released before the new one is built, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        player = new PlayerControl();
        player.item = item;
        MediaPlayer mediaPlayer = player.mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        loadSource(source);
        try {
            if (asset) {
                // For example, folder audio and uri ring.mp3 open audio/ring.mp3; a null or empty
                // folder opens the uri as given.
                String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player keeps its own reference once setDataSource returns, so the descriptor
                // can be closed right away.
                descriptor.close();
            } else {
                mediaPlayer.setDataSource(source);
            }
            // Only assets allow seeking; files and live streams report no seek support.
            player.seekable = asset;
            setPlaybackState(PlaybackState.Preparing);
            // Async, so the asset or stream loads off the main thread; the OnPreparedListener set
            // above is called when it is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure here releases the half-built player, sets Stopped and broadcasts ERROR
            // with the exception text.
            sendError(e.toString());
        }
    }

    private void sendError(String message) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            // Dropping the reference after release is what getCurrentItem relies on to report no
            // item.
            player.mediaPlayer.release();
            player = null;
        }
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent();
        // Every broadcast shares the package prefix and the default category, so receivers
        // register for the full name, for example the prefix plus STATE_CHANGED.
        intent.setAction(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
