// Stands in for the product's upload server (http://upload.example, reached through looop's HTTP proxy), which
// takes bug reports: POST /upload_bug_report?platform=... with a zip archive as body keeps the archive's files
// (name -> content) and answers 200; a body that is not a zip with at least one file gets 400. While out of service
// (setDown) every request gets 503.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UploadServer {
    public static final String HOST = "upload.example";
    private static UploadServer instance;
    private final List<Map<String, byte[]>> reports = new CopyOnWriteArrayList<>();
    private volatile boolean down;

    /** This sandbox's upload server (started with the other stand-ins). */
    public static synchronized UploadServer get() {
        if (instance == null) StandIns.start();
        return instance;
    }

    static synchronized void start(Site site) {
        instance = new UploadServer();
        site.register(HOST, "/upload_bug_report", instance::bugReport);
    }

    /** Out of service (true) or back (false). */
    public void setDown(boolean down) { this.down = down; }

    /** The bug reports taken so far: each the files of its archive. */
    public List<Map<String, byte[]>> reports() { return new ArrayList<>(reports); }

    private void bugReport(HttpExchange ex) throws IOException {
        if (down) {
            Site.send(ex, 503, "text/plain", "out of service");
            return;
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) files.put(e.getName(), zip.readAllBytes());
            }
        } catch (IOException e) {
            files.clear();
        }
        if (files.isEmpty()) {
            Site.send(ex, 400, "text/plain", "a zip archive of the report's files is expected");
            return;
        }
        reports.add(files);
        Site.send(ex, 200, "text/plain", "ok");
    }
}
