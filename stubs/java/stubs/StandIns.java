package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers outside the app, which can't be had here: one server on 127.0.0.1,
 * where stubs/hosts sends the host names the app's code names, on port 80 for HTTP and on port 443
 * for HTTPS (with the key that the build makes and the tests' JVM trusts). It answers each host
 * the way the app's code expects:
 * - test2.vendor.example: receives and keeps the crash reports that ACRAPostSender sends, and, as
 *   the licence server, refuses every user (CheckUser answers code 2).
 * - lic.vendor.example: the licence download, refused whatever it is sent.
 * - test2.cards-sync.example: the notes' sync server (SyncServer).
 * - test2.geo-server.example (over HTTPS alone): serves the cities database that the build makes from
 *   stubs/geo_mingli.sqlite.sql, gzipped, to the holder of the day's token; its update date is
 *   the file's.
 */
public final class StandIns {

    /** The crash reports received, as the JSON text each came as. */
    public static final List<String> CRASH_REPORTS = Collections.synchronizedList(new ArrayList<String>());

    /** Made by the build from stubs/geo_mingli.sqlite.sql. */
    private static final String CITIES_DATABASE = "target/stubs/geo_mingli.sqlite";

    private static final SyncServer SYNC = new SyncServer();

    /** Made by the build: the key and certificate of the hosts the app reaches over HTTPS. */
    private static final String KEY_STORE = "target/stubs/stand-ins.p12";

    private static HttpServer sServer;

    private StandIns() {
    }

    public static synchronized void start() throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer server : new HttpServer[]{sServer, https}) {
                server.createContext("/", StandIns::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
        }
    }

    private static SSLContext tls() throws IOException {
        char[] password = "stand-ins".toCharArray();
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (host.equals("test2.geo-server.example") && exchange instanceof HttpsExchange && query.contains("script=getCitiesBase")) {
                serveCities(exchange, query.contains("get_date=1"), body);
            } else if (host.equals("test2.cards-sync.example")) {
                JSONObject answer = SYNC.answer(new JSONObject(new String(
                        readAll(new InflaterInputStream(new ByteArrayInputStream(body))), "UTF-8")));
                reply(exchange, answer == null ? 401 : 200, "application/x-gzip", answer == null ? new byte[0] : gzip(answer.toString().getBytes("UTF-8")));
            } else if (host.equals("test2.vendor.example") && query.contains("script=CheckUser")) {
                reply(exchange, 200, "application/json", "{\"code\":2,\"text\":\"Лицензия для этого устройства не найдена.\"}".getBytes("UTF-8"));
            } else if (host.equals("lic.vendor.example")) {
                reply(exchange, 403, "text/plain", new byte[0]);
            } else if (host.equals("test2.vendor.example") && query.contains("script=CrashReport")) {
                CRASH_REPORTS.add(new String(body, "UTF-8"));
                reply(exchange, 200, "text/plain", new byte[0]);
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            reply(exchange, 400, "text/plain", new byte[0]);

        } finally {
            exchange.close();
        }
    }

    private static void serveCities(HttpExchange exchange, boolean dateOnly, byte[] body) throws IOException {
        String request = new String(readAll(new InflaterInputStream(new ByteArrayInputStream(body))), "UTF-8");
        long today = System.currentTimeMillis() / 86400000L * 86400L;
        if (!request.contains(md5(String.valueOf(today)))) {
            reply(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        File file = new File(CITIES_DATABASE);
        exchange.getResponseHeaders().set("UpdateDate", String.valueOf(file.lastModified() / 1000));
        if (dateOnly) {
            reply(exchange, 200, "text/plain", new byte[0]);
            return;
        }
        byte[] database = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("RawFileSize", String.valueOf(database.length));
        reply(exchange, 200, "application/x-gzip", gzip(database));
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(data);
        }
        return gzip.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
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
