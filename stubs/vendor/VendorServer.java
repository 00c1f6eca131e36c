/*
 * Stand-in for the vendor's server (apps.vendor.example in AppConstants), which can't be had here.
 * The app reaches it through the JVM's http.proxyHost and http.proxyPort, so it answers the
 * absolute-form request URIs that a proxy receives:
 *   GET /getserver.aspx        the media server's base URL (this server, as the request named it)
 *   GET /Notifications.aspx    "id|text|url" of the first notification after LastID, or nothing
 *   GET /Usage.aspx            records the query and answers OK
 *   GET /Menshavi/NNN.mp3      sooreh NNN's audio, a placeholder of silence, after a 4-byte
 *                              little-endian length header; other names get 404
 * Notifications come from a file of "id|text|url" lines (notifications.txt beside this file).
 * Run on its own: java stubs/vendor/VendorServer.java [port] [notifications file]
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    /** Seconds of silence sent as each sooreh's audio. */
    private static final int AUDIO_SECONDS = 300;
    private static final Pattern MEDIA = Pattern.compile("/Menshavi/(\\d{3})\\.mp3");

    private final HttpServer server;
    private final Path notifications;
    public final List<String> usage = Collections.synchronizedList(new ArrayList<>());

    public VendorServer(int port, Path notifications) throws IOException {
        this.notifications = notifications;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Matcher media = MEDIA.matcher(path);
        if (path.equals("/getserver.aspx"))
            send(exchange, 200, text("http://" + exchange.getRequestHeaders().getFirst("Host")));
        else if (path.equals("/Notifications.aspx"))
            send(exchange, 200, text(nextNotification(param(query, "LastID"))));
        else if (path.equals("/Usage.aspx")) {
            usage.add(query);
            send(exchange, 200, text("OK"));
        } else if (media.matches() && Integer.parseInt(media.group(1)) >= 1 && Integer.parseInt(media.group(1)) <= 114)
            send(exchange, 200, audio());
        else
            send(exchange, 404, text("Not found"));
    }

    private String nextNotification(String lastId) throws IOException {
        int last = lastId == null ? 0 : Integer.parseInt(lastId);
        for (String line : Files.readAllLines(notifications, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\\|", -1);
            if (parts.length == 3 && Integer.parseInt(parts[0].trim()) > last)
                return line;
        }
        return "";
    }

    private static String param(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return pair.substring(name.length() + 1);
        return null;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** 4-byte little-endian length, then silent MPEG-2 layer III frames (16 kHz mono, 36 ms each). */
    private static byte[] audio() {
        byte[] frame = new byte[36];
        frame[0] = (byte) 0xff; frame[1] = (byte) 0xf3; frame[2] = 0x18; frame[3] = (byte) 0xc0;
        int frames = AUDIO_SECONDS * 1000 / 36, length = frames * frame.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 4; i++)
            out.write(length >> (8 * i));
        for (int i = 0; i < frames; i++)
            out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/vendor/notifications.txt");
        VendorServer server = new VendorServer(port, file);
        System.out.println("Vendor server stand-in on 127.0.0.1:" + server.getPort()
                + "; run the app with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + server.getPort());
    }
}
