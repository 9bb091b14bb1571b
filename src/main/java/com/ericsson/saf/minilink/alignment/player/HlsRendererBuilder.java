/*
 * Loads an HLS playlist on a worker thread and gives a VideoPlayer one video renderer on its main
 * handler. Each buildRenderers call starts a thread running a new AsyncRendererBuilder, which
 * reads the playlist and then posts onRenderers or onRenderersError back to the main thread.
 * cancel flags the current builder so that whatever it posts later is dropped.
 */
package com.ericsson.saf.minilink.alignment.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

/**
 * Builds the video renderer over an HLS stream: loads the playlist at url on a background thread
 * (and its first variant's playlist when url is a master playlist), then hands the renderer to
 * the player. A playlist that can't be loaded is reported as a renderer initialization error.
 */
public class HlsRendererBuilder implements VideoPlayer.RendererBuilder {

    private final String userAgent;
    private final String url;
    /**
     * The latest builder. cancel flags it and clears the reference, so a repeated cancel does
     * nothing.
     */
    private AsyncRendererBuilder currentAsyncBuilder;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(VideoPlayer player) {
        currentAsyncBuilder = new AsyncRendererBuilder(player);
        new Thread(currentAsyncBuilder, "HlsRendererBuilder").start();
    }

    @Override
    public void cancel() {
        if (currentAsyncBuilder != null) {
            currentAsyncBuilder.canceled = true;
            currentAsyncBuilder = null;
        }
    }

    private final class AsyncRendererBuilder implements Runnable {

        private final VideoPlayer player;
        /**
         * Set by cancel. Both posted runnables check it before touching the player, so a build
         * that finishes after a new prepare or a release has no effect.
         */
        private volatile boolean canceled;

        AsyncRendererBuilder(VideoPlayer player) {
            this.player = player;
        }

        @Override
        public void run() {
            final Handler mainHandler = player.getMainHandler();
            // Bandwidth samples reach the player through the main handler, and the same meter is
            // passed to onRenderers.
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, player);
            final DefaultHttpDataSource dataSource = new DefaultHttpDataSource(userAgent, bandwidthMeter);
            final HlsPlaylistParser parser = new HlsPlaylistParser();
            try {
                HlsPlaylist playlist = parser.parse(url, dataSource.load(url));
                // For a media playlist, url itself serves as the variant. A master playlist is
                // replaced by its first variant's playlist. An empty variant list throws here and
                // ends in the catch below.
                HlsPlaylist.Variant variant = new HlsPlaylist.Variant(url, 0, 0, null);
                if (playlist.isMaster()) {
                    variant = playlist.variants.get(0);
                    playlist = parser.parse(variant.url, dataSource.load(variant.url));
                }
                final HlsChunkSource chunkSource = new HlsChunkSource(dataSource, parser, variant.url, playlist);
                // variant is reassigned above, so the anonymous runnable needs this final copy.
                final HlsPlaylist.Variant format = variant;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (canceled) {
                            return;
                        }
                        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, format,
                                mainHandler, player, VideoPlayer.TYPE_VIDEO);
                        TrackRenderer[] renderers = new TrackRenderer[VideoPlayer.RENDERER_COUNT];
                        renderers[VideoPlayer.TYPE_VIDEO] =
                                new MediaCodecVideoTrackRenderer(sampleSource, mainHandler, player);
                        player.onRenderers(renderers, bandwidthMeter);
                    }
                });
            } catch (final Exception e) {
                // Load and parse failures reach the player on the main thread unless the build was
                // canceled.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!canceled) {
                            player.onRenderersError(e);
                        }
                    }
                });
            }
        }
    }
}
