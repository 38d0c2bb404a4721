/*
 * Stand-in for the server of recommended music folders, on a loopback port: GET /music-folder
 * answers the folder list as JSON in RemoteFolder's fields (title = the folder's path, fileName =
 * its name and icon file, url = the icon here, md5, size = its place), with its version in the
 * MUSIC-VERSION header, or [] when the client already has that version; GET /icons/NAME serves the
 * icon files of a folder.
 */
package host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FolderServer {
    private final HttpServer server;
    private final File iconDir;
    private final Map<String, String> folders = new LinkedHashMap<>();
    private volatile String version = "1";

    /** Serves the icons of iconDir; recommend adds the folders. */
    public FolderServer(File iconDir) throws IOException {
        this.iconDir = iconDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/music-folder", this::list);
        server.createContext("/icons/", this::icon);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music-folder";
    }

    /** Recommends just this folder, shown under the name of its icon file: a new version of the list. */
    public synchronized void recommend(String folderPath, String iconName) {
        folders.clear();
        folders.put(folderPath, iconName);
        version = String.valueOf(Integer.parseInt(version) + 1);
    }

    public void stop() {
        server.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        String body = "[]";
        if (!version.equals(exchange.getRequestHeaders().getFirst("MUSIC-VERSION"))) {
            List<Map<String, Object>> list = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<String, String> folder : folders.entrySet()) {
                    File icon = new File(iconDir, folder.getValue());
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("title", folder.getKey());
                    item.put("url", url().replace("/music-folder", "/icons/") + folder.getValue());
                    item.put("fileName", folder.getValue());
                    item.put("md5", md5(icon));
                    item.put("size", list.size());
                    list.add(item);
                }
            }
            body = new Gson().toJson(list);
        }
        exchange.getResponseHeaders().add("MUSIC-VERSION", version);
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/icons/".length());
        File file = new File(iconDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
