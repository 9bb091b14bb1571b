/*
 * Stand-in for ExoPlayer 1.x's HlsChunkSource: walks the media playlist segment by segment,
 * refreshes a live playlist when it has no next segment yet, and fails with
 * BehindLiveWindowException when the next segment has left the live window.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;

import java.io.IOException;

public class HlsChunkSource {

    private final DefaultHttpDataSource dataSource;
    private final HlsPlaylistParser parser;
    private final String playlistUrl;
    private HlsPlaylist playlist;
    private long lastRefreshNanos = System.nanoTime();
    private int nextSequence;
    private boolean ended;

    public HlsChunkSource(DefaultHttpDataSource dataSource, HlsPlaylistParser parser,
                          String playlistUrl, HlsPlaylist playlist) {
        this.dataSource = dataSource;
        this.parser = parser;
        this.playlistUrl = playlistUrl;
        this.playlist = playlist;
        this.nextSequence = playlist.mediaSequence;
    }

    /** Loads the next segment; null when a live playlist has none yet or the stream has ended. */
    public HlsPlaylist.Segment loadNextSegment() throws IOException {
        int index = nextSequence - playlist.mediaSequence;
        if (index >= playlist.segments.size()) {
            if (!playlist.live) {
                ended = true;
                return null;
            }
            if (System.nanoTime() - lastRefreshNanos < playlist.targetDurationSecs * 500000000L) {
                return null;
            }
            refresh();
            index = nextSequence - playlist.mediaSequence;
            if (index >= playlist.segments.size()) {
                return null;
            }
        }
        if (index < 0) {
            throw new BehindLiveWindowException();
        }
        HlsPlaylist.Segment segment = playlist.segments.get(index);
        dataSource.load(segment.url);
        nextSequence++;
        return segment;
    }

    public boolean isEnded() {
        return ended;
    }

    private void refresh() throws IOException {
        lastRefreshNanos = System.nanoTime();
        try {
            playlist = parser.parse(playlistUrl, dataSource.load(playlistUrl));
        } catch (UnsupportedDrmException e) {
            throw new IOException(e);
        }
    }
}
