package com.ericsson.saf.minilink.alignment.player;

/**
 * A stream the player can open: its name, URI and content type (2 is HLS). The content id is the
 * name; no provider is known for the camera's own stream.
 */
public class VideoSource {
    public final String name;
    public final String uri;
    public final int type;
    public final String contentId;
    public final String provider;

    public VideoSource(String name, String uri, int type) {
        this.name = name;
        this.uri = uri;
        this.type = type;
        this.contentId = name;
        this.provider = null;
    }
}
