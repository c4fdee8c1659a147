/*
 * Plays one source at a time, building a fresh MediaPlayer for each play. start releases the
 * current player, sets media or voice-call audio attributes on the new one and prepares it
 * asynchronously. Its callbacks compare the player they came from with the current one, so
 * callbacks from a replaced player do nothing. prepared and paused record the states in which
 * MediaPlayer calls are allowed, and release resets both. Listeners set by callers survive across
 * plays until reset.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one player the app plays voice clips and songs with (moments, discovery cards, chat voice,
 * the lark game). A new play stops whatever was playing; the listeners set on it are the
 * MediaPlayer's own, and callers set them again for every play since the player is shared.
 */
public class AudioPlayer {

    private static AudioPlayer instance;

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    private MediaPlayer player;
    private boolean prepared;
    private boolean paused;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    private AudioPlayer() {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Plays a local file through the speaker. */
    public void play(String path, boolean looping) {
        play(path, looping, true);
    }

    /** Plays a local file; without [speaker] it goes to the earpiece (voice call stream). */
    public void play(String path, boolean looping, boolean speaker) {
        start(path, looping, speaker);
    }

    /** Plays from a URL, streaming as it downloads. */
    public void playStream(String url, boolean looping) {
        start(url, looping, true);
    }

    private void start(String source, boolean looping, boolean speaker) {
        release();
        MediaPlayer mp = new MediaPlayer();
        // player is set before any callback can fire, so the identity checks below recognise this
        // play. For example, play A then B before A is prepared: A is released, and a late
        // callback from A sees p != player and returns.
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(speaker ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(speaker ? AudioAttributes.CONTENT_TYPE_MUSIC : AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mp.setLooping(looping);
        mp.setOnPreparedListener(p -> {
            if (p != player) {
                return;
            }
            prepared = true;
            p.start();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(p);
            }
        });
        mp.setOnCompletionListener(p -> {
            if (p != player) {
                return;
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(p);
            }
            // The caller's listener may have started another play, which replaced player; checking
            // again keeps that new player from being released.
            if (p == player) {
                release();
            }
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p != player) {
                return true;
            }
            // With no caller listener the error counts as handled, and returning true keeps
            // MediaPlayer from also calling the completion listener.
            boolean handled = onErrorListener == null || onErrorListener.onError(p, what, extra);
            if (p == player) {
                release();
            }
            return handled;
        });
        try {
            mp.setDataSource(source);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A source that cannot be set or prepared is reported as MEDIA_ERROR_UNKNOWN with
            // extra 0, and by then mp is released and player is null.
            release();
            if (onErrorListener != null) {
                onErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public boolean isPlaying() {
        try {
            // Only a prepared current player can count as playing, and an IllegalStateException
            // from it counts as not playing.
            return player != null && prepared && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPaused() {
        return player != null && paused;
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        // Restarting needs both a prepared player and an earlier pause, so resume never starts a
        // play that was stopped or never paused.
        if (player != null && prepared && paused) {
            player.start();
            paused = false;
        }
    }

    /** Stops playback; the listeners stay set. */
    public void stop() {
        release();
    }

    /** Stops playback and drops the listeners. */
    public void reset() {
        release();
        onPreparedListener = null;
        onCompletionListener = null;
        onErrorListener = null;
    }

    /** A call connected: the call has the audio now. */
    public void onCallStart() {
        reset();
    }

    public void release() {
        MediaPlayer mp = player;
        // The fields are cleared before mp is stopped, so any callback mp still delivers fails the
        // p != player check.
        player = null;
        prepared = false;
        paused = false;
        if (mp != null) {
            try {
                // stop can throw in some states, and the player is released either way.
                if (mp.isPlaying()) {
                    mp.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            mp.release();
        }
    }
}
