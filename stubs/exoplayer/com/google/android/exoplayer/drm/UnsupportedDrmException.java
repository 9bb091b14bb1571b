/*
 * Stand-in for ExoPlayer 1.x's UnsupportedDrmException: the stream is protected by a scheme this
 * player does not support.
 */
package com.google.android.exoplayer.drm;

public class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("Unsupported protection, reason " + reason);
        this.reason = reason;
    }
}
