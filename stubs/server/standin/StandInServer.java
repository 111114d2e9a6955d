// Stand-in for the outside servers the app calls with fixed URLs (its backend, place search, route
// service, photo clouds, translation, RunKeeper): one in-process HTTPS server for tests and the start example.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * In-process HTTPS stand-in for the outside servers the app calls with fixed URLs.
 * Listens on 127.0.0.1:443 (system property standin.port); the JVM resolves the stand-in host names to
 * 127.0.0.1 through -Djdk.net.hosts.file and trusts the self-signed certificate through
 * -Djavax.net.ssl.trustStore (both set in surefire's argLine; files made by tools/standin-cert.sh).
 * Requests are dispatched by their Host header.
 */
public final class StandInServer implements AutoCloseable {
    public static final String BACKEND = "www.backend-host.example";
    public static final String NOMINATIM = "nominatim.openstreetmap.org";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    /** "host path?query" of every request served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the stand-in with the default hosts (backend, nominatim). */
    public static StandInServer start() throws Exception {
        String keystore = System.getProperty("standin.keystore", "target/standin/standin.p12");
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        int port = Integer.getInteger("standin.port", 443);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        // TLS from Conscrypt, never SunJSSE: Robolectric (ConscryptMode ON, the default) puts Conscrypt first in
        // the JVM's provider list, and SunJSSE's server side then dies in sun.security.ssl.NamedGroup.<clinit>
        // (Conscrypt's AlgorithmParameters.EC rejects ECFieldF2m) - for the rest of the JVM.
        // conscrypt-openjdk-uber (a Robolectric dependency) ships linux x86_64 and aarch64 natives.
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt == null) conscrypt = new org.conscrypt.OpenSSLProvider();
        SSLContext ssl = SSLContext.getInstance("TLS", conscrypt);
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.net.BindException e) {
            throw new IllegalStateException("stand-in cannot listen on 127.0.0.1:" + port
                + " (ports below 1024 need root; is another build's stand-in running?)", e);
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        StandInServer s = new StandInServer(https, executor);
        https.createContext("/", s::dispatch);
        // one handler class per outside host (each doing the real work on its input, in memory);
        // register new ones here, one line each
        // STAND-IN HOSTS
        new RunKeeperStandIn().addTo(s);
        s.host(BackendStandIn.HOST, new BackendStandIn());
        s.host(TranslateStandIn.HOST, new TranslateStandIn());
        s.host(DonationStandIn.HOST, new DonationStandIn());
        s.host(NOMINATIM, new NominatimStandIn());
        s.host(RouteStandIn.HOST, new RouteStandIn());
        new FlickrStandIn().addTo(s);
        new GooglePhotosStandIn().addTo(s);
        new MailRUStandIn().addTo(s);
        s.host(VKStandIn.HOST, new VKStandIn());
        https.start();
        return s;
    }

    /** Adds or replaces the handler for one host name. */
    public StandInServer host(String name, HttpHandler handler) {
        hosts.put(name.toLowerCase(Locale.ROOT), handler);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        requests.add(host + " " + ex.getRequestURI());
        HttpHandler h = hosts.get(host);
        try {
            if (h == null) send(ex, 502, "text/plain", "stand-in has no host " + host);
            else h.handle(ex);
        } finally {
            ex.close();
        }
    }

    public static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
