/*
 * A playback service built on AudioService that maps intent action strings to playback operations.
 * onStartCommand sends each recognized action to its matching operation, and an unrecognized
 * action or a null intent does nothing. Once the player is prepared, the state becomes Playing,
 * the notification shows the song title with a playing label, and playback starts. The playback
 * lifecycle hooks, the event hook and loadSource are empty here.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    @SuppressWarnings("SameReturnValue")
    final int getAudioType() {
        return 1;
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The steps run in order: mark Playing, update the notification, then start. For a song
        // titled Bell, the text is Bell followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);

        String text = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(text);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.URL".equals(action)) {
                playFromUrl(intent);
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.ellavo.topnadaderingnokia.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // The service is not recreated after the system kills it, so a pending action is dropped
        // rather than redelivered.
        return START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing starts again from the beginning
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.isCommandSupported(PlayerControl.PlayerCommand.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    @SuppressWarnings("unused")
    final void resetState() {
        // Music-stream focus is requested only when the state is not already FOCUSED and a focus
        // helper exists. focusState changes only if the request succeeds, so a denied request
        // leaves it as it was and a later call tries again.
        if (focusState != FocusState.FOCUSED && audioFocus != null) {
            if (audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    protected final void onPlaybackEvent(@SuppressWarnings("SameParameterValue") String event, long data) {
    }

    @Override
    protected final void loadSource(@SuppressWarnings("SameParameterValue") String source) {
    }

    /**
     * The action getters return the same strings onStartCommand compares against, so intents built
     * from them reach the matching branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.ellavo.topnadaderingnokia.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.ellavo.topnadaderingnokia.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.ellavo.topnadaderingnokia.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.ellavo.topnadaderingnokia.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.ellavo.topnadaderingnokia.soundboard.action.REWIND";
    }



    @Override
    @SuppressWarnings("SameReturnValue")
    final int getAudioKind() {
        return 2;
    }
}
