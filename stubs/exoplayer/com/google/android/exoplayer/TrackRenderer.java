/*
 * Stand-in for ExoPlayer 1.x's TrackRenderer: what the playback engine asks of each renderer.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** Loads what playback needs before it can start. Runs on the playback thread. */
    protected abstract void prepare() throws ExoPlaybackException;

    /** Loads and renders what the given position needs. Runs on the playback thread. */
    protected abstract void doSomeWork(long positionUs) throws ExoPlaybackException;

    protected abstract boolean isReady(long positionUs);

    protected abstract boolean isEnded(long positionUs);

    protected void release() {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
    }
}
