/*
 * Stand-in for ExoPlayer 1.x's HlsSampleSource: keeps a few seconds of segments loaded ahead of
 * the playback position, reports each failed load and gives up after a few in a row.
 */
package com.google.android.exoplayer.hls;

import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * Segments are counted only by their durations and never read for samples, and the format comes
 * from the variant's CODECS string and resolution; prepare blocks, polling every 50 ms until a
 * segment is loaded, whereas ExoPlayer 1.x's prepare returns at once and is called again.
 */
public class HlsSampleSource implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private static final long BUFFER_AHEAD_US = 2000000;
    private static final int MAX_FAILED_LOADS = 3;
    private static final long PREPARE_POLL_MS = 50;

    private final HlsChunkSource chunkSource;
    private final HlsPlaylist.Variant variant;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private volatile long bufferedPositionUs;
    private int failedLoads;

    public HlsSampleSource(HlsChunkSource chunkSource, HlsPlaylist.Variant variant,
                           Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
        this.variant = variant;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public void prepare() throws IOException {
        while (bufferedPositionUs == 0 && !chunkSource.isEnded()) {
            continueBuffering(0);
            if (bufferedPositionUs == 0) {
                try {
                    Thread.sleep(PREPARE_POLL_MS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    @Override
    public void continueBuffering(long positionUs) throws IOException {
        if (bufferedPositionUs - positionUs >= BUFFER_AHEAD_US || chunkSource.isEnded()) {
            return;
        }
        try {
            HlsPlaylist.Segment segment = chunkSource.loadNextSegment();
            if (segment != null) {
                failedLoads = 0;
                bufferedPositionUs += segment.durationUs;
            }
        } catch (BehindLiveWindowException e) {
            throw e;
        } catch (final IOException e) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadError(eventSourceId, e);
                }
            });
            if (++failedLoads >= MAX_FAILED_LOADS) {
                throw e;
            }
        }
    }

    @Override
    public long getBufferedPositionUs() {
        return bufferedPositionUs;
    }

    @Override
    public boolean isEnded(long positionUs) {
        return chunkSource.isEnded() && positionUs >= bufferedPositionUs;
    }

    @Override
    public MediaFormat getFormat() {
        String codecs = variant.codecs == null ? "" : variant.codecs;
        String mimeType = codecs.startsWith("hvc1") || codecs.startsWith("hev1") ? "video/hevc" : "video/avc";
        return MediaFormat.createVideoFormat(mimeType, variant.width, variant.height);
    }
}
