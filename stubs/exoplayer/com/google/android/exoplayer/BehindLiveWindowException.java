/*
 * Stand-in for ExoPlayer 1.x's BehindLiveWindowException: the next segment has left the live
 * window.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public class BehindLiveWindowException extends IOException {

    public BehindLiveWindowException() {
        super("The next segment has left the live window");
    }
}
