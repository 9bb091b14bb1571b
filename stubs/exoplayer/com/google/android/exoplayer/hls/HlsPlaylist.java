/*
 * Stand-in for ExoPlayer 1.x's HLS playlists: a master playlist (its variants) or a media
 * playlist (its segments).
 */
package com.google.android.exoplayer.hls;

import java.util.ArrayList;
import java.util.List;

public class HlsPlaylist {

    public static class Variant {
        public final String url;
        public final int width;
        public final int height;
        public final String codecs;

        public Variant(String url, int width, int height, String codecs) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.codecs = codecs;
        }
    }

    public static class Segment {
        public final String url;
        public final long durationUs;

        Segment(String url, long durationUs) {
            this.url = url;
            this.durationUs = durationUs;
        }
    }

    public final List<Variant> variants = new ArrayList<>();
    public final List<Segment> segments = new ArrayList<>();
    public int mediaSequence;
    public int targetDurationSecs;
    /** False once the playlist carries #EXT-X-ENDLIST. */
    public boolean live = true;

    public boolean isMaster() {
        return !variants.isEmpty();
    }
}
