// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): a small HTTPS server on localhost with the site finder (/sitefinder/) and the
// user's application context (/app/). Own code, written from the app's callers.
//
// Run alone: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dexec.args=8443]
// Certificate: PKCS12 keystore at -Dbackend.keystore (default target/backend.jks), password
// -Dbackend.keystore.password (default changeit), made by keytool at build time.
//
// Why an SSLServerSocket and not com.sun.net.httpserver.HttpsServer: HttpsServer rewrites response
// header names ("Set-Cookie" goes out as "Set-cookie"), and the app reads the login cookie with
// HttpURLConnection.getHeaderFields().get("Set-Cookie"), a case-sensitive map on the JVM, so it
// would never see its session. Here the headers are written exactly as given. One request per
// connection (Connection: close); bodies need a Content-Length.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class BackendServer {

    public static final String SITEFINDER = "/sitefinder/";
    public static final String APP = "/app/";

    /** Writes the answers: nulls kept, no HTML escaping. */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final int MAX_BODY = 10 * 1024 * 1024;

    /** Answers one action. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    private record Route(Handler handler, boolean needsSession) {
    }

    private final SSLServerSocket serverSocket;
    private final ExecutorService pool;
    private final Map<String, Map<String, Route>> routes = new HashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile Store store = Store.load();
    private volatile boolean stopped;

    private BackendServer(SSLServerSocket serverSocket, ExecutorService pool) {
        this.serverSocket = serverSocket;
        this.pool = pool;
        routes.put(SITEFINDER, new HashMap<>());
        routes.put(APP, new HashMap<>());
    }

    /** Starts the server on 127.0.0.1:port over HTTPS (port 0 picks a free one). */
    public static BackendServer start(int port) throws Exception {
        SSLServerSocket socket = (SSLServerSocket) sslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-replacement");
            t.setDaemon(true);
            return t;
        });
        BackendServer backend = new BackendServer(socket, pool);
        LoginActions.register(backend);
        AccountActions.register(backend);
        PunchActions.register(backend);
        ChatActions.register(backend);
        MiscActions.register(backend);
        ScheduleActions.register(backend);
        RequestActions.register(backend);
        MemoActions.register(backend);
        Thread acceptor = new Thread(backend::acceptLoop, "backend-replacement-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return backend;
    }

    private static SSLContext sslContext() throws Exception {
        Path path = Path.of(System.getProperty("backend.keystore", "target/backend.jks"));
        char[] password = System.getProperty("backend.keystore.password", "changeit").toCharArray();
        if (!Files.isReadable(path)) {
            throw new IllegalStateException("no keystore at " + path.toAbsolutePath()
                    + " (made by keytool at build time; set -Dbackend.keystore)");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** https://localhost:PORT/ */
    public String baseUrl() {
        return "https://localhost:" + port() + "/";
    }

    /** The site finder base URL: https://localhost:PORT/sitefinder/ */
    public String siteFinderUrl() {
        return baseUrl() + "sitefinder/";
    }

    /** The users' application context URL: https://localhost:PORT/app/ */
    public String appUrl() {
        return baseUrl() + "app/";
    }

    /** Reloads data.json into a fresh store (sessions dropped) and clears the request log. */
    public void reset() {
        store = Store.load();
        requests.clear();
    }

    public Store store() {
        return store;
    }

    /**
     * The requests served, in order, as "PATH +JSESSIONID" or "PATH -JSESSIONID" (whether a
     * JSESSIONID cookie came with it), e.g. "/app/saveDeviceToken/ +JSESSIONID".
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Whether this action (e.g. "saveDeviceToken", with or without the trailing slash) was called. */
    public boolean served(String context, String action) {
        String wanted = context + trimSlash(action);
        for (String entry : requests) {
            if (trimSlash(entry.substring(0, entry.lastIndexOf(' '))).equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an action. Its name is matched with and without a trailing slash; "name/" also matches
     * "name/a/b/" with params a, b when no longer name is registered. In /app/ a session is needed
     * when needsSession is true (no or unknown JSESSIONID: 401).
     */
    public void on(String context, String action, boolean needsSession, Handler handler) {
        routes.get(context).put(trimSlash(action), new Route(handler, needsSession && APP.equals(context)));
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> serveConnection(socket));
            } catch (Exception e) {
                if (!stopped) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serveConnection(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>())
                            .add(line.substring(colon + 1).trim());
                }
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            path = URLDecoder.decode(query < 0 ? path : path.substring(0, query), StandardCharsets.UTF_8);
            if (headers.containsKey("Transfer-Encoding")) {
                write(out, Reply.empty(411));
                return;
            }
            if ("100-continue".equalsIgnoreCase(first(headers, "Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            String length = first(headers, "Content-Length");
            int size = length == null ? 0 : Integer.parseInt(length.trim());
            if (size < 0 || size > MAX_BODY) {
                write(out, Reply.empty(413));
                return;
            }
            String body = new String(in.readNBytes(size), StandardCharsets.UTF_8);
            write(out, answer(path, headers, body));
        } catch (Exception e) {
            if (!stopped) {
                System.err.println("backend replacement: connection failed: " + e);
            }
        }
    }

    private Reply answer(String path, Map<String, List<String>> headers, String body) {
        String context = path.startsWith(SITEFINDER) ? SITEFINDER : path.startsWith(APP) ? APP : "";
        Call call = new Call(this, headers, context, path.substring(context.length()), body);
        requests.add(path + (call.sessionId() != null ? " +JSESSIONID" : " -JSESSIONID"));
        if (context.isEmpty()) {
            return Reply.fail("unknown context", path).withStatus(404);
        }
        Map<String, Route> byName = routes.get(context);
        String name = trimSlash(call.action());
        Route route = byName.get(name);
        if (route == null && name.contains("/")) {
            route = byName.get(name.substring(0, name.indexOf('/')));
            call.params = List.of(name.substring(name.indexOf('/') + 1).split("/"));
        }
        if (route == null) {
            return Reply.fail("unknown action", path).withStatus(404);
        }
        if (route.needsSession()) {
            call.user = store.sessionUser(call.sessionId());
            if (call.user == null) {
                return Reply.empty(401);
            }
        }
        try {
            return route.handler().handle(call);
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.fail("server error", e.getClass().getSimpleName()).withStatus(500);
        }
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        byte[] bytes = new byte[0];
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ')
                .append(reason(reply.status)).append("\r\n");
        if (reply.raw != null) {
            bytes = reply.raw;
        } else if (!reply.empty) {
            String json = GSON.toJson(reply.envelope());
            bytes = json.getBytes(StandardCharsets.UTF_8);
            head.append("Content-Type: application/json; charset=UTF-8\r\n");
        }
        reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("Content-Length: ").append(bytes.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 411 -> "Length Required";
            case 413 -> "Payload Too Large";
            case 500 -> "Internal Server Error";
            default -> "Status";
        };
    }

    /** One header line (CRLF or LF), or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String first(Map<String, List<String>> headers, String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        BackendServer backend = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend replacement on " + backend.baseUrl() + " (site finder " + backend.siteFinderUrl()
                + ", app " + backend.appUrl() + "); Ctrl-C stops it");
        new CountDownLatch(1).await();
    }
}
