package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers outside the app, which can't be had here: one HTTP server on
 * 127.0.0.1:80, where stubs/hosts sends the host names the app's code names. It answers each
 * host the way the app's code expects:
 * - test2.vendor.example: receives and keeps the crash reports that ACRAPostSender sends.
 */
public final class StandIns {

    /** The crash reports received, as the JSON text each came as. */
    public static final List<String> CRASH_REPORTS = Collections.synchronizedList(new ArrayList<String>());

    private static HttpServer sServer;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            sServer.createContext("/", StandIns::handle);
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (host.equals("test2.vendor.example") && query.contains("script=CrashReport")) {
                CRASH_REPORTS.add(new String(body, "UTF-8"));
                reply(exchange, 200, "text/plain", new byte[0]);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
