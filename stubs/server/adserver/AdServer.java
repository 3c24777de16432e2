/*
 * Stand-in for the ad server that the app polls, which is not to be had here. Written for this
 * project: it serves the files of one folder on 127.0.0.1.
 *   POST /listFiles                -> {"success":true,"result":["/file/NAME", ...]}
 *                                     ({"success":false} when the folder cannot be read)
 *   GET  /file/NAME                -> the file's bytes
 *   POST /deleteFile?fileName=NAME -> deletes the file from the folder
 * Start: java stubs/server/adserver/AdServer.java PORT FOLDER
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class AdServer {
    private final HttpServer server;
    private final File folder;

    public AdServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/listFiles", this::list);
        server.createContext("/file/", this::send);
        server.createContext("/deleteFile", this::delete);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ad server on 127.0.0.1:" + adServer.port() + " serving " + adServer.folder.getAbsolutePath());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        String[] names = folder.list((dir, name) -> new File(dir, name).isFile());
        if (names == null) {
            answer(exchange, 200, "{\"success\":false}");
            return;
        }
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("{\"success\":true,\"result\":[");
        for (int i = 0; i < names.length; i++) {
            json.append(i == 0 ? "" : ",").append("\"/file/")
                    .append(names[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        answer(exchange, 200, json.append("]}").toString());
    }

    private void send(HttpExchange exchange) throws IOException {
        File file = fileNamed(exchange.getRequestURI().getPath().substring("/file/".length()));
        if (file == null || !file.isFile()) {
            answer(exchange, 404, "no such file");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private void delete(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        File file = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("fileName=")) {
                file = fileNamed(URLDecoder.decode(pair.substring("fileName=".length()), "UTF-8"));
            }
        }
        answer(exchange, 200, "{\"success\":" + (file != null && file.delete()) + "}");
    }

    /** A name with a path separator in it is refused: only the folder's own files are served. */
    private File fileNamed(String name) {
        return name.isEmpty() || name.contains("/") || name.equals("..") ? null : new File(folder, name);
    }

    private void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
