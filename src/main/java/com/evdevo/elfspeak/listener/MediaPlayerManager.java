/*
 * Wraps one MediaPlayer at a time: play releases any previous player, prepares the new one
 * synchronously from a path and starts it. While it plays, a main-thread task reports the
 * percentage and position every second. Pause, stop, completion and error all cancel that task,
 * and playState records the last transition.
 */
package com.evdevo.elfspeak.listener;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/**
 * Plays one audio file at a time and reports progress while playing. Listeners set after play()
 * still reach the current player. playState: 1 playing, 2 paused, 0 stopped, -1 ended or failed.
 */
public class MediaPlayerManager {
    /**
     * Static, so every instance shares it; completion and error leave it unchanged.
     */
    public static int playState = -1;

    public interface ProgressListener {
        void onProgress(int percent, int position);
    }

    private MediaPlayer mediaPlayer;
    private ProgressListener progressListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the player is paused or released.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) return;
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            if (progressListener != null && duration > 0) {
                // At position 30000 ms of a 120000 ms track this reports 25; an unknown duration
                // of 0 or less reports nothing.
                progressListener.onProgress(position * 100 / duration, position);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public void setOnProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void play(String path) {
        // Releasing the previous player first also cancels its progress task.
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTask);
            if (completionListener != null) completionListener.onCompletion(mp);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            handler.removeCallbacks(progressTask);
            // Returns false when no error listener is set, in which case MediaPlayer goes on to
            // call the completion listener.
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        try {
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the source is ready; an IOException leaves
            // no player and sets playState to -1.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e("xxxxxx", "play: " + e.getMessage());
            mediaPlayer.release();
            mediaPlayer = null;
            playState = -1;
            return;
        }
        start();
    }

    public void start() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playState = 1;
            // Removing before posting keeps at most one progress chain, so repeated start calls
            // don't double the reports.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playState = 2;
            handler.removeCallbacks(progressTask);
        }
    }

    public void stop() {
        // Cancels the task even when no player exists; playState becomes 0 only if a player was
        // released.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playState = 0;
        }
    }
}
