package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in server for the hosts that the code names (stubs/hosts.txt). It listens on this machine only
 * (system property stub.ip, port 80 for http and 443 for https, with the certificate made by tools/stub-net.sh)
 * and hands each request to the first route that claims its host and path. The build's hosts file points
 * the code's hosts here, so no URL in the code changes and no traffic leaves loopback.
 */
public final class StubServer {
    /** The routes, one entry per group of hosts; each route keeps its own state. */
    public static final List<Route> ROUTES = new CopyOnWriteArrayList<>(List.of(
            new AppRoutes(),
            new PpRequestsRoutes(),
            new Pp3cRoutes(),
            new AlogRoutes(),
            TapTrackRoutes.INSTANCE,
            new GciRoutes()));

    private static HttpServer http;
    private static HttpsServer https;

    private StubServer() {
    }

    /**
     * Starts the server with these routes; a later call returns at once. Robolectric loads these classes once per
     * sandbox, and each sandbox has its own routes and their state: a call from another sandbox stops the server that
     * one started and starts it anew with its own routes, so every test that calls this talks to the routes it sees.
     */
    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        Object other = System.getProperties().get("stub.server");
        if (other instanceof AutoCloseable) {
            ((AutoCloseable) other).close();
        }
        String ip = System.getProperty("stub.ip", "127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.http.port", 80)), 0);
        http.createContext("/", StubServer::dispatch);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("stub.https.port", 443)), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", StubServer::dispatch);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.getProperties().put("stub.server", (AutoCloseable) StubServer::stop);
    }

    private static synchronized void stop() {
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/server.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** A file of the stand-in's data folder (system property stub.data). */
    public static File dataFile(String name) {
        return new File(System.getProperty("stub.data", "stubs/data"), name);
    }

    public static byte[] readData(String name) throws IOException {
        return Files.readAllBytes(dataFile(name).toPath());
    }

    private static void dispatch(HttpExchange http) throws IOException {
        String host = http.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        Exchange exchange = new Exchange(http, host);
        try {
            for (Route route : ROUTES) {
                if (route.handles(host, exchange.path)) {
                    route.handle(exchange);
                    return;
                }
            }
            exchange.reply(404, "text/plain", "no route for " + host + exchange.path);
        } catch (Exception e) {
            exchange.reply(500, "text/plain", String.valueOf(e));
        } finally {
            http.close();
        }
    }
}
