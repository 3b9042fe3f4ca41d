// Stands in for the product's media server (http://media.host.example, reached through looop's HTTP proxy), where
// async voice is stored: POST /<room>/new (an offline voice) or /<room>/<sentence> (a room's sentence) with the
// audio as body stores it and answers {"download-url":"http://media.host.example/<room>/<id>"}; GET of that path
// (with any query, e.g. "?sf=8000&sa=16&codec=ilbc") gives the audio back, 404 for an unknown one, 400 for an empty
// upload. While out of service (setDown) every request gets 503.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static standin.Site.obj;

public final class MediaServer {
    public static final String HOST = "media.host.example";
    private static MediaServer instance;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();     // path -> audio
    private volatile boolean down;

    /** This sandbox's media server (started with the other stand-ins). */
    public static synchronized MediaServer get() {
        if (instance == null) StandIns.start();
        return instance;
    }

    static synchronized void start(Site site) {
        instance = new MediaServer();
        site.register(HOST, "/", instance::handle);
    }

    /** Out of service (true) or back (false). */
    public void setDown(boolean down) { this.down = down; }

    /** Another client's upload: stores the audio and gives its download url. */
    public String put(byte[] audio) {
        String path = "/0/" + UUID.randomUUID();
        files.put(path, audio.clone());
        return "http://" + HOST + path;
    }

    /** The audio at a download url (its query ignored), or null: what another client downloads. */
    public byte[] audio(String url) {
        byte[] a = files.get(URI.create(url).getPath());
        return a == null ? null : a.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (down) {
            Site.send(ex, 503, "text/plain", "out of service");
        } else if ("POST".equals(ex.getRequestMethod())) {
            String[] parts = path.split("/");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (parts.length != 3 || body.length == 0) {
                Site.send(ex, 400, "text/plain", "POST /<room>/new or /<room>/<sentence> with the audio");
                return;
            }
            String stored = "/" + parts[1] + "/" + ("new".equals(parts[2]) ? UUID.randomUUID().toString() : parts[2]);
            files.put(stored, body);
            Site.json(ex, obj("download-url", "http://" + HOST + stored));
        } else {
            byte[] audio = files.get(path);
            if (audio == null) Site.send(ex, 404, "text/plain", "no such voice");
            else Site.send(ex, 200, "application/octet-stream", audio);
        }
    }
}
