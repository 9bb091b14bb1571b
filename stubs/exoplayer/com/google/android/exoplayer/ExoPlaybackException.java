/*
 * Stand-in for ExoPlayer 1.x's ExoPlaybackException: a fatal playback error, with its cause.
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
