/*
 * Stand-in for the app's media server (the web host of the audio tracks and the Shoutcast v1 radio
 * server of the live stream). Not part of the app; plain JDK, loopback only.
 *
 *   GET /tracks/track1.wav, /tracks/track2.wav   small WAV tones made here, with RIFF INFO tags
 *                                                (title, artist, album, year), audio/wav
 *   GET /live     endless live stream: silent MPEG-1 Layer III frames (128 kbit/s, mono) sent in
 *                 real time, chunked, audio/mpeg; every open request counts as a listener
 *   GET /7.html   the stream's Shoutcast v1 status page: <body>current,status,peak,max,unique,
 *                 bitrate,title</body>, computed from the open /live connections
 *   anything else 404
 *
 * Command line: java stubs/server/MediaServer.java [port]      (port 8089 when none is given)
 * Tests:        MediaServer server = MediaServer.start(0); ... server.baseUrl() ...; server.stop();
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {
    public static final int DEFAULT_PORT = 8089;
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, byte[]> tracks = new LinkedHashMap<>();
    /** Open /live connections per client address; its keys are the unique listeners. */
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;
    private volatile String streamTitle = "Mivorio Radio - Morning Show";

    private MediaServer(int port) throws IOException {
        tracks.put("track1.wav", wav(440, 2, "Morning Tone", "Mivorio Studio", "Stand-in Tones", "2024"));
        tracks.put("track2.wav", wav(660, 3, "Evening Tone", "Mivorio Studio", "Stand-in Tones", "2025"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "MediaServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/tracks/", this::track);
        server.createContext("/live", this::live);
        server.createContext("/7.html", this::status);
        server.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
    }

    /** Starts a server on the port (0: any free port) of the loopback address. */
    public static MediaServer start(int port) throws IOException {
        MediaServer mediaServer = new MediaServer(port);
        mediaServer.server.start();
        return mediaServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized int openStreams() {
        return current;
    }

    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void track(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
        byte[] body = tracks.get(name);
        if (body == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/wav", body);
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + streamTitle;
        }
        String page = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private void live(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            current++;
            peak = Math.max(peak, current);
            listeners.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            // 144 * 128000 / 44100 bytes a frame, 1152 samples (26 ms) each: header, then silence
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0xC4;
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                current--;
                if (listeners.merge(address, -1, Integer::sum) == 0) {
                    listeners.remove(address);
                }
            }
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A mono 8-bit 8 kHz WAV file of a sine tone, tagged in a LIST/INFO chunk. */
    static byte[] wav(int frequency, int seconds, String title, String artist, String album, String year) {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.writeBytes("INFO".getBytes(StandardCharsets.US_ASCII));
        String[][] tags = {{"INAM", title}, {"IART", artist}, {"IPRD", album}, {"ICRD", year}};
        for (String[] tag : tags) {
            byte[] text = (tag[1] + "\0").getBytes(StandardCharsets.US_ASCII);
            chunk(info, tag[0], text);
        }
        int rate = 8000;
        byte[] samples = new byte[rate * seconds];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / rate));
        }
        ByteArrayOutputStream format = new ByteArrayOutputStream();
        le(format, 1, 2);        // PCM
        le(format, 1, 2);        // mono
        le(format, rate, 4);
        le(format, rate, 4);     // bytes a second
        le(format, 1, 2);        // block align
        le(format, 8, 2);        // bits a sample
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("WAVE".getBytes(StandardCharsets.US_ASCII));
        chunk(body, "fmt ", format.toByteArray());
        chunk(body, "LIST", info.toByteArray());
        chunk(body, "data", samples);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        chunk(file, "RIFF", body.toByteArray());
        return file.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
        le(out, data.length, 4);
        out.writeBytes(data);
        if (data.length % 2 != 0) {
            out.write(0);
        }
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        MediaServer mediaServer = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("MediaServer at " + mediaServer.baseUrl() + "  (/tracks/track1.wav, /tracks/track2.wav, /live, /7.html)");
    }
}
