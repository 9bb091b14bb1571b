/*
 * Stand-in for the action camera, a device these machines lack: a small HTTP server on this
 * machine at the port the build's http.proxyPort names, so the app's fixed camera URLs reach it
 * through the proxy setting. It has a Wi-Fi password and a power state:
 * GET camera/cv answers 410 asleep, 200 awake; GET bacpac/PW?t=<password>&p=%01 wakes it (200)
 * or refuses a wrong password (403); GET live/amba.m3u8 serves the live HLS stream while awake:
 * a master playlist declaring the RESOLUTION, its media playlist with a new segment every target
 * duration in a window of a few segments, and those segments. endStream() ends the playlist with
 * #EXT-X-ENDLIST, jumpLiveWindow() moves the live window ahead and protect() declares the
 * segments encrypted with SAMPLE-AES.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class CameraStandIn implements AutoCloseable {

    public static final String RESOLUTION = "640x360";
    private static final int WINDOW = 3;
    private static final int SEGMENT_BYTES = 64 * 1024;

    private final HttpServer server;
    private final String password;
    private final int targetDurationSecs;
    private final long startNanos = System.nanoTime();
    private volatile boolean awake;
    private volatile int sequenceOffset;
    private volatile int endedAt = -1;
    private volatile boolean protectedStream;

    public CameraStandIn(String password, boolean awake, int targetDurationSecs) throws IOException {
        this.password = password;
        this.awake = awake;
        this.targetDurationSecs = targetDurationSecs;
        int port = Integer.parseInt(System.getProperty("http.proxyPort"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public boolean isAwake() {
        return awake;
    }

    /** Ends the live stream: the media playlist gets #EXT-X-ENDLIST and no more segments. */
    public void endStream() {
        endedAt = produced();
    }

    /** Moves the live window ahead by the given number of segments. */
    public void jumpLiveWindow(int segments) {
        sequenceOffset += segments;
    }

    /** Declares the stream's segments encrypted with SAMPLE-AES. */
    public void protect() {
        protectedStream = true;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private int produced() {
        if (endedAt >= 0) {
            return endedAt;
        }
        return WINDOW + (int) ((System.nanoTime() - startNanos) / (targetDurationSecs * 1000000000L));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/camera/cv")) {
            reply(exchange, awake ? 200 : 410, "");
        } else if (path.equals("/bacpac/PW")) {
            boolean match = password.equals(parameter(query, "t"));
            if (match) {
                awake = true;
            }
            reply(exchange, match ? 200 : 403, "");
        } else if (!awake) {
            reply(exchange, 410, "");
        } else if (path.equals("/live/amba.m3u8")) {
            reply(exchange, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=" + RESOLUTION
                    + ",CODECS=\"avc1.42e01e\"\namba_hls.m3u8\n");
        } else if (path.equals("/live/amba_hls.m3u8")) {
            reply(exchange, 200, mediaPlaylist());
        } else if (path.matches("/live/segment_\\d+\\.ts")) {
            byte[] segment = new byte[SEGMENT_BYTES];
            Arrays.fill(segment, (byte) 0x47);
            reply(exchange, 200, segment);
        } else {
            reply(exchange, 404, "");
        }
    }

    private String mediaPlaylist() {
        int produced = produced();
        int first = sequenceOffset + produced - WINDOW;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(targetDurationSecs).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (protectedStream) {
            playlist.append("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"key.bin\"\n");
        }
        for (int sequence = first; sequence < first + WINDOW; sequence++) {
            playlist.append("#EXTINF:").append(targetDurationSecs).append(".0,\nsegment_")
                    .append(sequence).append(".ts\n");
        }
        if (endedAt >= 0) {
            playlist.append("#EXT-X-ENDLIST\n");
        }
        return playlist.toString();
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
