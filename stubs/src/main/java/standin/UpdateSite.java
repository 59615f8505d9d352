// Stand-in for the plugins' update site (stubs/): the public file API can't be had here, so the
// stand-in server serves one on a free loopback port and sets the system property
// aztb.updater.url to it. Every file in updates/<projectId>/ under the server's working folder is
// a published file; its name without the extension is the file's name ("SoundCommands v1.3.jar"
// is "SoundCommands v1.3"); files are listed oldest first by modification time, then by name.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UpdateSite {
    private final File folder;
    private final HttpServer http;
    private final String base;

    /** Starts serving updates/ under the folder and points aztb.updater.url at it. */
    public UpdateSite(File folder) throws IOException {
        this.folder = new File(folder, "updates");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/servermods/files", this::list);
        http.createContext("/files/", this::download);
        http.start();
        System.setProperty("aztb.updater.url", base);
    }

    public void stop() {
        http.stop(0);
    }

    /** /servermods/files?projectIds=ID: the project's files as a JSON array, newest last. */
    @SuppressWarnings("unchecked")
    private void list(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String id = query == null ? "" : query.replaceAll(".*projectIds=([^&]*).*", "$1");
        JSONArray files = new JSONArray();
        for (File f : projectFiles(id)) {
            String name = f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName();
            // Each entry carries only name and downloadUrl, unlike the public servermods API,
            // whose entries also give fields such as releaseType and gameVersion; code reading
            // those fields finds them absent here.
            JSONObject o = new JSONObject();
            o.put("name", name);
            o.put("downloadUrl", base + "/files/" + id + "/" + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            files.add(o);
        }
        reply(ex, 200, files.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private File[] projectFiles(String id) {
        File[] files = new File(folder, id).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        return files;
    }

    /** /files/ID/NAME: the file's bytes. */
    private void download(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getRawPath().split("/");
        if (parts.length == 4) {
            String name = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            for (File f : projectFiles(parts[2])) {
                if (f.getName().equals(name)) {
                    reply(ex, 200, Files.readAllBytes(f.toPath()));
                    return;
                }
            }
        }
        reply(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
