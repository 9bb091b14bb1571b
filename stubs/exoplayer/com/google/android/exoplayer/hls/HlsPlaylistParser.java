/*
 * Stand-in for ExoPlayer 1.x's HlsPlaylistParser: reads the tags of a master or media playlist
 * that this app's camera serves.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.drm.UnsupportedDrmException;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the tags matched below are read and all others are skipped, so a URI line with no pending
 * #EXT-X-STREAM-INF or #EXTINF before it adds nothing.
 */
public class HlsPlaylistParser {

    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    private static final Pattern CODECS = Pattern.compile("CODECS=\"([^\"]*)\"");
    private static final Pattern METHOD = Pattern.compile("METHOD=([A-Z0-9-]+)");

    /** Parses a playlist loaded from url; relative URIs in it are resolved against url. */
    public HlsPlaylist parse(String url, byte[] data) throws IOException, UnsupportedDrmException {
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + url);
        }
        HlsPlaylist playlist = new HlsPlaylist();
        URL base = new URL(url);
        String streamInf = null;
        long segmentDurationUs = -1;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = line;
            } else if (line.startsWith("#EXTINF:")) {
                String duration = line.substring("#EXTINF:".length()).split(",")[0];
                segmentDurationUs = (long) (Double.parseDouble(duration) * 1000000);
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                playlist.mediaSequence = Integer.parseInt(line.substring("#EXT-X-MEDIA-SEQUENCE:".length()));
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                playlist.targetDurationSecs = Integer.parseInt(line.substring("#EXT-X-TARGETDURATION:".length()));
            } else if (line.equals("#EXT-X-ENDLIST")) {
                playlist.live = false;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Matcher method = METHOD.matcher(line);
                // Any key method other than NONE ends parsing with UnsupportedDrmException,
                // whereas ExoPlayer 1.x reads AES-128 keys and plays those segments.
                if (method.find() && !method.group(1).equals("NONE")) {
                    throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
                }
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                String uri = new URL(base, line).toString();
                if (streamInf != null) {
                    Matcher resolution = RESOLUTION.matcher(streamInf);
                    Matcher codecs = CODECS.matcher(streamInf);
                    boolean sized = resolution.find();
                    playlist.variants.add(new HlsPlaylist.Variant(uri,
                            sized ? Integer.parseInt(resolution.group(1)) : 0,
                            sized ? Integer.parseInt(resolution.group(2)) : 0,
                            codecs.find() ? codecs.group(1) : null));
                    streamInf = null;
                } else if (segmentDurationUs >= 0) {
                    playlist.segments.add(new HlsPlaylist.Segment(uri, segmentDurationUs));
                    segmentDurationUs = -1;
                }
            }
        }
        return playlist;
    }
}
