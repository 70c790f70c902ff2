package speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the speed test server, which the app's code does not name: a small HTTP server
 * (JDK only) on 127.0.0.1 that answers latency requests (GET /latency), streams the asked number
 * of bytes (GET /download?bytes=N) and reads whole uploads, answering with their size
 * (POST /upload). With --refuse-upload it answers every upload with 403. It also stands in for
 * the public IP lookup (GET /ip): a plain-text body with the client's address as this server sees it.
 * Run it as its own program: java stubs/server/speedtest/SpeedTestServer.java [port] [--refuse-upload]
 * It prints its base URL, which the app's speed test setting then points at (and, with /ip added,
 * its public IP setting).
 */
public class SpeedTestServer {

    private static final int CHUNK = 64 * 1024;

    private final HttpServer server;

    public SpeedTestServer(int port, final boolean refuseUpload) throws IOException {
        // Small answers go out at once, not after the delayed ACK that Nagle's algorithm waits for.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/latency", exchange -> answer(exchange, 200, "pong".getBytes("UTF-8")));
        server.createContext("/download", SpeedTestServer::download);
        server.createContext("/ip", exchange ->
                answer(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8")));
        server.createContext("/upload", exchange -> {
            if (refuseUpload) {
                answer(exchange, 403, "uploads refused".getBytes("UTF-8"));
            } else {
                upload(exchange);
            }
        });
    }

    public SpeedTestServer start() {
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        long bytes = query != null && query.startsWith("bytes=") ? Long.parseLong(query.substring(6)) : CHUNK;
        exchange.sendResponseHeaders(200, bytes);
        byte[] chunk = new byte[CHUNK];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long left = bytes; left > 0; left -= chunk.length) {
                out.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        } catch (IOException e) {
            // The client stops reading when its download time is up.
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        long total = 0;
        byte[] chunk = new byte[CHUNK];
        try (InputStream in = exchange.getRequestBody()) {
            for (int read; (read = in.read(chunk)) != -1; ) {
                total += read;
            }
        }
        answer(exchange, 200, String.valueOf(total).getBytes("UTF-8"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 0;
        boolean refuseUpload = args.length > 0 && "--refuse-upload".equals(args[args.length - 1]);
        SpeedTestServer server = new SpeedTestServer(port, refuseUpload).start();
        System.out.println(server.getUrl());
    }
}
