/*
 * Drives an ExoPlayer whose renderers a RendererBuilder supplies asynchronously, and passes its
 * events on to listeners. prepare cancels any running build, clears the old renderer and starts a
 * new build. The builder answers with onRenderers, which sends the stored surface and prepares the
 * ExoPlayer, or with onRenderersError. rendererBuildingState lets getPlaybackState report
 * PREPARING during a build. maybeReportPlayerState tells listeners only when the pair of
 * playWhenReady and state changes. The surface is kept in a field and resent whenever the
 * renderer, the surface or the backgrounded flag changes.
 */
package com.ericsson.saf.minilink.alignment.player;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers a RendererBuilder makes. Reports the player's states to its
 * listeners (PREPARING while the renderers are built), hands the surface to the video renderer and
 * forwards errors to the listeners and the InternalErrorListener. Call it on the main thread.
 */
public class VideoPlayer implements ExoPlayer.Listener, HlsSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, BandwidthMeter.EventListener {

    /** Builds the renderers, then calls onRenderers or onRenderersError on the main thread. */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayer player);

        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);
    }

    /** Errors the player recovers from or reports itself; for display and logging. */
    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onLoadError(int sourceId, IOException e);

        void onDrmSessionManagerError(Exception e);
    }

    public interface InfoListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
    }

    /**
     * The renderer array has one slot, and TYPE_VIDEO is its index. The ExoPlayer is created with
     * the same count.
     */
    public static final int RENDERER_COUNT = 1;
    public static final int TYPE_VIDEO = 0;

    /**
     * Only BUILDING changes what getPlaybackState returns. IDLE and BUILT both defer to the
     * ExoPlayer.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final Handler mainHandler;
    /**
     * Callbacks iterate over a snapshot, so a listener may remove itself from inside a callback.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    /**
     * The last pair told to listeners. It starts as IDLE and false, so nothing is reported until
     * one of the two changes.
     */
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private boolean lastReportedPlayWhenReady;
    private boolean backgrounded;
    private Surface surface;
    private TrackRenderer videoRenderer;
    private BandwidthMeter bandwidthMeter;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    public VideoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        player.addListener(this);
        // A Handler made with no looper binds to the constructing thread's looper, so the player
        // has to be created on the main thread.
        mainHandler = new Handler();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    /**
     * Stored first, so a surface given before the renderers exist is sent once onRenderers
     * arrives.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface();
    }

    /** While backgrounded the video renderer gets no surface to draw on. */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded != backgrounded) {
            this.backgrounded = backgrounded;
            pushSurface();
        }
    }

    public void prepare() {
        // Cancel before clearing state, so an older build cannot deliver its renderers into this
        // one. The report before buildRenderers lets listeners see PREPARING.
        rendererBuilder.cancel();
        videoRenderer = null;
        bandwidthMeter = null;
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        maybeReportPlayerState();
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the RendererBuilder with the renderers, indexed by TYPE_VIDEO. */
    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        // The surface message is queued ahead of prepare. The state becomes BUILT only afterwards,
        // and from then on getPlaybackState reads the ExoPlayer again.
        videoRenderer = renderers[TYPE_VIDEO];
        this.bandwidthMeter = bandwidthMeter;
        pushSurface();
        player.prepare(renderers);
        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    /** Called by the RendererBuilder when the renderers could not be built. */
    void onRenderersError(Exception e) {
        // The internal error listener hears first, then every listener. The final report switches
        // the shown state from PREPARING back to the ExoPlayer's own.
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        maybeReportPlayerState();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void release() {
        // Canceling stops a build in flight from calling onRenderers on a released player.
        rendererBuilder.cancel();
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        surface = null;
        player.release();
    }

    public int getPlaybackState() {
        // While a build runs, this reports PREPARING whatever the ExoPlayer says.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
            return ExoPlayer.STATE_PREPARING;
        }
        return player.getPlaybackState();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /** The bandwidth meter of the built renderers, or null before they are built. */
    public BandwidthMeter getBandwidthMeter() {
        return bandwidthMeter;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException exception) {
        // Resetting to IDLE stops getPlaybackState from masking the ExoPlayer's state as
        // PREPARING.
        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        for (Listener listener : listeners) {
            listener.onError(exception);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onDecoderInitializationError(e);
        }
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        if (internalErrorListener != null) {
            internalErrorListener.onLoadError(sourceId, e);
        }
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if (infoListener != null) {
            infoListener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
        }
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = getPlaybackState();
        // Example: after setPlayWhenReady(true) and prepare, (true, IDLE) becomes (true,
        // PREPARING) and each listener gets one call. A repeat with the same pair gives none.
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, playbackState);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }

    private void pushSurface() {
        // There is nothing to send before onRenderers. When backgrounded the renderer gets null,
        // while the field keeps the surface for later.
        if (videoRenderer != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                    backgrounded ? null : surface);
        }
    }
}
