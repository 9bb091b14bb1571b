/*
 * Keeps the last eight player events as text lines, newest at the top, and shows them in a text
 * view. Each listener callback formats one line and hands it to print, which drops the oldest line
 * when needed.
 */
package com.ericsson.saf.minilink.alignment.player;

import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlayer;

import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Writes the player's states, errors, video size and bandwidth samples into a text view, the
 * newest line first.
 */
public class PlayerDebugPrinter implements VideoPlayer.Listener, VideoPlayer.InfoListener {

    private static final int MAX_LINES = 8;

    private final TextView textView;
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public PlayerDebugPrinter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // playWhenReady alone picks "playing" or "paused", whatever the playback state is.
        print("state: " + stateName(playbackState) + (playWhenReady ? ", playing" : ", paused"));
    }

    @Override
    public void onError(Exception e) {
        print("error: " + e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        print(String.format(Locale.US, "video size: %dx%d", width, height));
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        // Integer division gives kb/s, so an estimate of 2,500,000 bit/s prints as 2500.
        print(String.format(Locale.US, "bandwidth: %d bytes in %d ms, estimate %d kb/s",
                bytes, elapsedMs, bitrateEstimate / 1000));
    }

    /**
     * Any value not listed here prints as "?".
     */
    private static String stateName(int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                return "IDLE";
            case ExoPlayer.STATE_PREPARING:
                return "PREPARING";
            case ExoPlayer.STATE_BUFFERING:
                return "BUFFERING";
            case ExoPlayer.STATE_READY:
                return "READY";
            case ExoPlayer.STATE_ENDED:
                return "ENDED";
            default:
                return "?";
        }
    }

    private void print(String line) {
        lines.addFirst(line);
        // With MAX_LINES at 8, the ninth line pushes out the oldest, so the deque never holds more
        // than eight. The view text is rebuilt from the whole deque on each call.
        if (lines.size() > MAX_LINES) {
            lines.removeLast();
        }
        textView.setText(TextUtils.join("\n", lines));
    }
}
