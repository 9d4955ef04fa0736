// Replacement server standing in for the app's backend: HTTPS transport, request parsing, JSON
// writing and file serving. The endpoints are in Api, the state in Store.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves HTTPS on a random local port with a key pair generated by keytool at construction,
 * turning each request's query plus form or multipart body into parameter and file maps. Each
 * request is first offered to Api.file, whose bytes are sent as-is; otherwise Api.answer's Row is
 * written as ASCII-only JSON, with null giving 404 and a RuntimeException giving Row("proc", -1).
 * Both Api calls hold the Store's lock, so requests on the pooled daemon threads reach its state
 * one at a time. HttpsURLConnection in this JVM accepts the self-signed certificate only after
 * trustInThisJvm is called.
 */
public class AppServer {
    public final Store store = new Store();
    private final HttpsServer server;
    private final Certificate certificate;
    private final Api api;

    private AppServer() throws Exception {
        char[] pass = "changeit".toCharArray();
        File dir = Files.createTempDirectory("appserver").toFile(), file = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, pass);
        }
        file.delete();
        dir.delete();
        certificate = keys.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        api = new Api(store, url());
    }

    public static AppServer start() {
        try {
            AppServer s = new AppServer();
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes HttpsURLConnection in this JVM trust this server's certificate. */
    public void trustInThisJvm() {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
            trusted.load(null, null);
            trusted.setCertificateEntry("server", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public void reset() {
        store.reset();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), params, files);
            else readForm(new String(body, StandardCharsets.ISO_8859_1), params);
            byte[] file;
            synchronized (store) {
                file = api.file(path, params);
            }
            if (file != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, file);
                return;
            }
            Store.Row answer;
            synchronized (store) {
                try {
                    answer = api.answer(path, params, files);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    answer = new Store.Row("proc", -1);
                }
            }
            if (answer == null) {
                send(exchange, 404, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            send(exchange, 200, json(answer).getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into params (UTF-8), parts with a filename into files; the first of a name wins. */
    private static void readMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("(\r\n)?--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) files.putIfAbsent(name, content);
            else params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    /** JSON text with every non-ASCII character escaped, so any charset reads it alike. */
    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        if (value == null) sb.append("null");
        else if (value instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            for (Object o : (Collection<?>) value) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            sb.append(']');
        } else if (value instanceof Double) {
            double d = (Double) value;
            sb.append(d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
        } else if (value instanceof Number || value instanceof Boolean) sb.append(value);
        else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
        return sb.toString();
    }
}
