/*
 * Stand-in for the servers Sermode talks to: one HTTPS server on 127.0.0.1:443 that answers by
 * host name (the JVM reaches it through stubs/hosts; its certificate is made at build time by
 * build/certificate.sh). sermode-resources.example and resources.example: ResourceStub;
 * cloud-sync.example: AccountStub; api.notion.com and notion-login.example: NotionStub.
 * Everything is kept in memory for the life of the process. The JDK's HTTP client is also taught
 * PATCH, which Android's sends (see allowPatch).
 */
package org.dorvalix.sermode.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** One request as a host sees it. */
    public static final class Request {
        public final String method, path, query, authorization; public final byte[] body;
        Request(String method, String path, String query, String authorization, byte[] body) {
            this.method = method; this.path = path; this.query = query; this.authorization = authorization; this.body = body;
        }
        public String text() { return new String(body, StandardCharsets.UTF_8); }
        /** The query's parameters, decoded. */
        public Map<String, String> parameters() {
            Map<String, String> values = new HashMap<>();
            if (query != null) for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            return values;
        }
        /** The bearer token, or "". */
        public String token() { return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : ""; }
    }

    /** A host's answer: status, content type and body (a null body sends a 404). */
    public static final class Response {
        final int status; final String type; final byte[] body; final Map<String, String> headers = new HashMap<>();
        public Response(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Response json(int status, Object value) {
            return new Response(status, "application/json", value.toString().getBytes(StandardCharsets.UTF_8));
        }
        public Response header(String name, String value) { headers.put(name, value); return this; }
    }

    public interface Host { Response handle(Request request) throws Exception; }

    private static HttpsServer server;
    private static final Map<String, Host> HOSTS = new HashMap<>();

    /** The folder of the inputs the stand-ins build their data from (stubs/data). */
    public static Path data() { return Path.of(System.getProperty("stub.data", "stubs/data")); }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        allowPatch();
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        ResourceStub resources = new ResourceStub();
        HOSTS.put("sermode-resources.example", resources);
        HOSTS.put("resources.example", resources);
        HOSTS.put("cloud-sync.example", new AccountStub());
        NotionStub notion = new NotionStub();
        HOSTS.put("api.notion.com", notion.api);
        HOSTS.put("notion-login.example", notion.broker);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (java.net.BindException running) {
            // Started already from another class loader of this process (a test sandbox).
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", StubServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /**
     * Android's URLConnection sends PATCH (Notion's append and update calls use it); the JDK's
     * refuses any method outside its fixed list. This adds PATCH to that list for the process.
     */
    private static void allowPatch() throws Exception {
        Class.forName("java.net.HttpURLConnection");
        java.lang.reflect.Field list = java.net.HttpURLConnection.class.getDeclaredField("methods");
        java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        String[] methods = (String[]) unsafe.getObject(unsafe.staticFieldBase(list), unsafe.staticFieldOffset(list));
        if (java.util.Arrays.asList(methods).contains("PATCH")) return;
        String[] more = java.util.Arrays.copyOf(methods, methods.length + 1);
        more[methods.length] = "PATCH";
        unsafe.putObject(unsafe.staticFieldBase(list), unsafe.staticFieldOffset(list), more);
    }

    private static void serve(HttpExchange exchange) {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestBody().readAllBytes());
            Host target = HOSTS.get(host);
            Response response = target == null ? null : target.handle(request);
            if (response == null || response.body == null) response = Response.json(404, "{\"error\":\"not_found\"}");
            response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            exchange.getResponseHeaders().add("Content-Type", response.type);
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(response.body); }
        } catch (Exception error) {
            try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        }
    }
}
