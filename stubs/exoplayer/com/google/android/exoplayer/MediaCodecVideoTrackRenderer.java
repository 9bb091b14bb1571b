/*
 * Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer: takes the surface to draw on and
 * reports the video size of the stream's format. Like its parent, it draws nothing.
 */
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

/**
 * The surface is only stored and never drawn on, and the size is reported once, with no rotation
 * and square pixels, instead of from the decoder's output format as in ExoPlayer 1.x.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    private final EventListener eventListener;
    private volatile Surface surface;

    public MediaCodecVideoTrackRenderer(SampleSource source, Handler eventHandler,
                                        EventListener eventListener) {
        super(source, eventHandler, eventListener);
        this.eventListener = eventListener;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }

    @Override
    protected void onOutputFormatChanged(MediaFormat outputFormat) {
        final int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        final int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
    }
}
