// Stand-in for the app's backend (replacement server, in memory): starts it on 127.0.0.1 ports 80 and 443.
package albumserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The app's replacement backend: HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 for every host
 * name, routing on the path alone, over in-memory data ({@link #store()}).
 */
public final class ReplacementServer {

    /** System property holding the running servers, so another class loader reuses their ports. */
    private static final String RUNNING = "albumserver.running";
    private static Store store;

    private ReplacementServer() {
    }

    /**
     * Starts the server once per JVM. Called from another class loader (e.g. another Robolectric
     * sandbox), it does not bind again: the running servers then serve this loader's data.
     */
    public static synchronized void ensureStarted() {
        if (store != null) {
            return;
        }
        Properties props = System.getProperties();
        synchronized (props) {
            Store data = new Store();
            Http http = new Http(data);
            PassportApi.register(http);
            BabyApi.register(http);
            BabyApi.registerEdit(http);
            UploadApi.register(http);
            AlbumApi.register(http);
            TagApi.register(http);
            try {
                HttpServer[] servers = (HttpServer[]) props.get(RUNNING);
                boolean fresh = servers == null;
                if (fresh) {
                    servers = new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https()};
                } else {
                    for (HttpServer server : servers) {
                        server.removeContext("/");
                    }
                }
                for (HttpServer server : servers) {
                    server.createContext("/", http);
                    if (fresh) {
                        server.setExecutor(Executors.newCachedThreadPool());
                        server.start();
                    }
                }
                props.put(RUNNING, servers);
            } catch (Exception e) {
                throw new IllegalStateException("replacement server could not start", e);
            }
            store = data;
        }
    }

    /** The server's data; synchronize on it while the app may be using the server. */
    public static synchronized Store store() {
        ensureStarted();
        return store;
    }

    /** Whether no request is being answered and none has ended in the last {@code millis}. */
    public static boolean isQuiet(long millis) {
        return Http.ACTIVE.get() == 0 && System.currentTimeMillis() - Http.lastAnswered >= millis;
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Replacement server on http://127.0.0.1:80 and https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    private static HttpsServer https() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("albumserver.keystore", "target/stub-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }
}
