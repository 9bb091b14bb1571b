/*
 * Stand-in for ExoPlayer 1.x's SampleSource: the media a renderer reads, loaded ahead of the
 * playback position.
 */
package com.google.android.exoplayer;

import android.media.MediaFormat;

import java.io.IOException;

public interface SampleSource {

    /** Loads the first media. */
    void prepare() throws IOException;

    /** Loads more media when too little is buffered ahead of the position. */
    void continueBuffering(long positionUs) throws IOException;

    /** How far media is loaded, in microseconds from the start of playback. */
    long getBufferedPositionUs();

    boolean isEnded(long positionUs);

    MediaFormat getFormat();
}
