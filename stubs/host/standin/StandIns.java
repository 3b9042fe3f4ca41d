// Stands in for the servers the code calls over the network, all on this machine (127.0.0.1):
// the game server (port 8989), WeChat's OAuth endpoints and the crane's activation (https, port 443),
// the doll server with its claw machines, the baker server, the looop config downloads and the group service
// with its invite codes (http, port 80).
// The host names the code names are pointed here by stubs/host/hosts (-Djdk.net.hosts.file); the https certificate is
// target/standin.jks, made by keytool at build time and trusted through -Djavax.net.ssl.trustStore.
package standin;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    public static final int GAME_PORT = 8989;
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    /** The certificate's key store: the same file the JVM trusts (-Djavax.net.ssl.trustStore), made by keytool. */
    static final String KEYSTORE = System.getProperty("javax.net.ssl.trustStore", "target/standin.jks");
    static final char[] PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();

    /**
     * The listening servers, by port, once per JVM. Robolectric loads this class again in each sandbox;
     * the copy loaded by the system class loader holds the servers (JDK types only, so every copy can use
     * them), and each sandbox's copy attaches its own {@link Site}s, with their state, when it starts.
     */
    static final Map<Integer, HttpServer> SERVERS = new HashMap<>();

    private static final Map<Integer, Site> sites = new HashMap<>();
    private static GameServer game;
    private static WeChatOAuth weChat;
    private static Activation activation;
    private static BakerServer baker;
    private static DollServer doll;

    private StandIns() {
    }

    /** Starts the stand-ins (once per JVM, daemon threads); later calls only make sure this copy serves. */
    public static synchronized void start() {
        if (game == null) {
            game = new GameServer();
            weChat = new WeChatOAuth();
            game.registerOn(http(GAME_PORT));
            GameSocket.serve(game);
            weChat.registerOn(https(HTTPS_PORT));
            activation = new Activation();
            baker = new BakerServer();
            doll = new DollServer(activation, baker, game.roomIds());
            activation.registerOn(https(HTTPS_PORT));
            baker.registerOn(http(HTTP_PORT));
            doll.registerOn(http(HTTP_PORT));
            new LooopConfig(activation).registerOn(http(HTTP_PORT));
            new GroupService(baker).registerOn(http(HTTP_PORT));
            MediaServer.start(http(HTTP_PORT)); UploadServer.start(http(HTTP_PORT));   // async voice; bug reports
        }
        for (Site s : sites.values()) s.attach(server(s.port()));
        doll.plugIn();
    }

    public static synchronized Activation activation() {
        start();
        return activation;
    }

    public static synchronized BakerServer baker() {
        start();
        return baker;
    }

    public static synchronized DollServer dollServer() {
        start();
        return doll;
    }

    public static synchronized GameServer gameServer() {
        start();
        return game;
    }

    public static synchronized WeChatOAuth weChat() {
        start();
        return weChat;
    }

    /** The plain-http site on {@code port} (started on first use), for registering more stand-ins. */
    public static synchronized Site http(int port) {
        return site(port, false);
    }

    /** The https site on {@code port} (started on first use), for registering more stand-ins. */
    public static synchronized Site https(int port) {
        return site(port, true);
    }

    private static Site site(int port, boolean tls) {
        Site s = sites.get(port);
        if (s == null) {
            s = new Site(port);
            sites.put(port, s);
            HttpServer server = server(port);
            if (server == null) server = listen(port, tls);
            if (tls != server instanceof HttpsServer) throw new IllegalStateException("port " + port + " is already " + (tls ? "http" : "https"));
            s.attach(server);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, HttpServer> jvmServers() {
        try {
            Class<?> c = Class.forName(StandIns.class.getName(), true, ClassLoader.getSystemClassLoader());
            java.lang.reflect.Field f = c.getDeclaredField("SERVERS");
            f.setAccessible(true);          // another class loader's copy is another runtime package
            return (Map<Integer, HttpServer>) f.get(null);
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return SERVERS;
        }
    }

    private static HttpServer server(int port) {
        Map<Integer, HttpServer> all = jvmServers();
        synchronized (all) {
            return all.get(port);
        }
    }

    private static HttpServer listen(int port, boolean tls) {
        Map<Integer, HttpServer> all = jvmServers();
        synchronized (all) {
            HttpServer[] made = new HttpServer[1];
            Exception[] failed = new Exception[1];
            // started from a daemon thread, so that the server's dispatcher thread is a daemon too
            Thread t = new Thread(() -> {
                try {
                    InetSocketAddress at = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port);
                    HttpServer s;
                    if (tls) {
                        HttpsServer hs = HttpsServer.create(at, 64);
                        hs.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                        s = hs;
                    } else {
                        s = HttpServer.create(at, 64);
                    }
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread w = new Thread(r, "standin-" + port);
                        w.setDaemon(true);
                        return w;
                    }));
                    s.start();
                    made[0] = s;
                } catch (Exception e) {
                    failed[0] = e;
                }
            }, "standin-start-" + port);
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (made[0] == null) throw new IllegalStateException("stand-in can't listen on 127.0.0.1:" + port, failed[0]);
            all.put(port, made[0]);
            return made[0];
        }
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        // the TLS provider in force: under Robolectric that is Conscrypt, and the JDK's own TLS can't start
        // any more once Conscrypt is the first provider; an engine made now settles the provider's set-up
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }

    /** Runs the stand-ins on their own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-ins: game server http://127.0.0.1:" + GAME_PORT + ", https 127.0.0.1:" + HTTPS_PORT
                + ", http 127.0.0.1:" + HTTP_PORT);
        Thread.currentThread().join();
    }
}
