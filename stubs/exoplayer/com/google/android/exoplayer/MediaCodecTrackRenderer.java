/*
 * Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer. Decoding is the device's part: this
 * renderer looks the decoder up among the device's codecs, then consumes the media its source
 * loads as playback goes on, and draws nothing.
 */
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {

        /** The MIME type that needed a decoder. */
        public final String mimeType;
        public final boolean secureDecoderRequired;
        /** The decoder that failed, or null when none was found. */
        public final String decoderName;

        public DecoderInitializationException(String mimeType, Throwable cause,
                                              boolean secureDecoderRequired, String decoderName) {
            super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);
    }

    protected final SampleSource source;
    protected final Handler eventHandler;
    private final EventListener eventListener;
    protected MediaFormat format;

    public MediaCodecTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this.source = source;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected void prepare() throws ExoPlaybackException {
        try {
            source.prepare();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
        format = source.getFormat();
        String mimeType = format.getString(MediaFormat.KEY_MIME);
        DecoderInitializationException error;
        try {
            String decoderName = MediaCodecUtil.getDecoderName(mimeType);
            if (decoderName != null) {
                onOutputFormatChanged(format);
                return;
            }
            error = new DecoderInitializationException(mimeType, null, false, null);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            error = new DecoderInitializationException(mimeType, e, false, null);
        }
        final DecoderInitializationException reported = error;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                eventListener.onDecoderInitializationError(reported);
            }
        });
        throw new ExoPlaybackException(error);
    }

    /** Called once the decoder is found, with the format it will output. */
    protected abstract void onOutputFormatChanged(MediaFormat outputFormat);

    @Override
    protected void doSomeWork(long positionUs) throws ExoPlaybackException {
        try {
            source.continueBuffering(positionUs);
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }

    @Override
    protected boolean isReady(long positionUs) {
        return source.getBufferedPositionUs() > positionUs;
    }

    @Override
    protected boolean isEnded(long positionUs) {
        return source.isEnded(positionUs);
    }
}
