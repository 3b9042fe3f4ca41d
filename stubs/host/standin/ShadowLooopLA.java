// Stands in for the native library looop_android behind com.daltedex.looop.LooopLA (a Robolectric shadow of its
// native methods): looop's local proxies on 127.0.0.1. startProxy(SIP) opens a UDP port that answers the
// product's edge probe (the STUN-like bind request EdgeSelector sends: 0x000e + transaction id -> 0x3eae + the same
// id); the SIP engine stand-in needs nothing more from it. startProxy(HTTP) opens a plain HTTP forward proxy
// (requests with an absolute URI, as java.net.Proxy sends them, go on to their host: the stand-ins here).
// One proxy per protocol: startProxy gives the running one or starts it; resumeProxy gives back a proxy that still
// runs (else starts another for its protocol); stopProxy closes it. The other natives (login, logout,
// accountUpdated, the status reports) have nothing to do here.
package standin;

import com.daltedex.looop.AbsLooopAssist;
import com.daltedex.looop.LooopLA;
import com.daltedex.looop.SockAddr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

@Implements(value = LooopLA.class, isInAndroidSdk = false)
public class ShadowLooopLA {
    /** The running proxy of each protocol: its address and what to close. */
    private static final Map<Integer, SockAddr> AT = new ConcurrentHashMap<>();
    private static final Map<Integer, AutoCloseable> IO = new ConcurrentHashMap<>();
    private static final Map<SockAddr, Integer> KINDS = new ConcurrentHashMap<>();      // every address handed out

    @Implementation
    protected static long initNative(AbsLooopAssist assist, String appId, String serial) {
        return 1;
    }

    @Implementation
    protected static void releaseNative() {
        AT.values().forEach(ShadowLooopLA::stopProxy);
    }

    /** The proxy of a protocol (SIP or HTTP), started if none runs. */
    @Implementation
    protected static synchronized SockAddr startProxy(int protocol) {
        SockAddr at = AT.get(protocol);
        if (at != null) return at;
        try {
            AutoCloseable io = protocol == LooopLA.LOOOP_PROTOCOL_HTTP ? httpProxy() : edgeResponder();
            int port = io instanceof DatagramSocket ? ((DatagramSocket) io).getLocalPort() : ((HttpProxy) io).server.getAddress().getPort();
            at = new SockAddr("127.0.0.1", port);
            IO.put(protocol, io);
            AT.put(protocol, at);
            KINDS.put(at, protocol);
            return at;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The same proxy while it runs, else a new one for its protocol. */
    @Implementation
    protected static synchronized SockAddr resumeProxy(SockAddr addr) {
        if (addr == null) return null;
        if (AT.containsValue(addr)) return addr;
        return startProxy(KINDS.getOrDefault(addr, LooopLA.LOOOP_PROTOCOL_SIP));
    }

    @Implementation
    protected static synchronized void stopProxy(SockAddr addr) {
        for (Map.Entry<Integer, SockAddr> e : AT.entrySet()) {
            if (!e.getValue().equals(addr)) continue;
            AT.remove(e.getKey());
            try {
                IO.remove(e.getKey()).close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    @Implementation
    protected static int getSignalStrength() { return LooopLA.SIGNAL_STRENGTH_GOOD; }

    @Implementation
    protected static boolean checkFile(String path) { return path != null && new File(path).isFile(); }

    private static DatagramSocket edgeResponder() throws IOException {
        DatagramSocket so = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        daemon("looop-sip-" + so.getLocalPort(), () -> {
            byte[] buf = new byte[1500];
            while (!so.isClosed()) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                so.receive(in);
                if (in.getLength() < 20 || buf[0] != 0 || buf[1] != 14) continue;
                byte[] out = new byte[20];
                out[0] = 0x3e;
                out[1] = (byte) 0xae;
                System.arraycopy(buf, 4, out, 4, 16);
                so.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
        });
        return so;
    }

    /** A forward proxy: the request line's absolute URI names where the request goes. */
    private static final class HttpProxy implements AutoCloseable {
        final HttpServer server;

        HttpProxy(HttpServer server) { this.server = server; }

        @Override
        public void close() { server.stop(0); }
    }

    private static HttpProxy httpProxy() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "looop-http");
            t.setDaemon(true);
            return t;
        }));
        s.createContext("/", ShadowLooopLA::forward);
        s.start();
        return new HttpProxy(s);
    }

    private static void forward(HttpExchange ex) throws IOException {
        try {
            String target = ex.getRequestURI().isAbsolute() ? ex.getRequestURI().toString()
                    : "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI();
            HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            ex.getRequestHeaders().forEach((k, v) -> {
                if (!k.equalsIgnoreCase("Host") && !k.toLowerCase().startsWith("proxy-")) c.setRequestProperty(k, String.join(",", v));
            });
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 0) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            int code = c.getResponseCode();
            byte[] answer;
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                answer = in == null ? new byte[0] : in.readAllBytes();
            }
            String type = c.getContentType();
            Site.send(ex, code, type == null ? "application/octet-stream" : type, answer);
        } catch (IOException e) {
            Site.send(ex, 502, "text/plain", "looop proxy: " + e);
        } finally {
            ex.close();
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(String name, Loop loop) {
        Thread t = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException closed) {
                // the proxy was stopped
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
