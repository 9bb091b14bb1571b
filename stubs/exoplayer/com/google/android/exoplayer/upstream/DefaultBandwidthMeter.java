/*
 * Stand-in for ExoPlayer 1.x's DefaultBandwidthMeter: estimates the bitrate from the bytes and
 * time of every transfer so far, and reports each transfer as a sample.
 */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public class DefaultBandwidthMeter implements BandwidthMeter {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long totalBytes;
    private long totalNanos;
    private long bitrateEstimate = NO_ESTIMATE;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    /** Adds one finished transfer of the given bytes that took the given time. */
    public void onTransfer(final long bytes, long elapsedNanos) {
        final long estimate;
        synchronized (this) {
            totalBytes += bytes;
            totalNanos += Math.max(elapsedNanos, 1);
            estimate = totalBytes * 8 * 1000000000L / totalNanos;
            bitrateEstimate = estimate;
        }
        final int elapsedMs = (int) (elapsedNanos / 1000000);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onBandwidthSample(elapsedMs, bytes, estimate);
            }
        });
    }
}
