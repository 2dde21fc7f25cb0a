/*
 * Stand-in for the wallpaper feed server (http://wallpapers.example/parallax/...), which can't be
 * had here: a small HTTP file server that serves the files under one folder. stubs/hosts, given to
 * the JVM as jdk.net.hosts.file, points wallpapers.example at 127.0.0.1, where this listens on
 * port 80, since the app's URLs name no port.
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

    private final HttpServer server;

    /** Serves root's files on 127.0.0.1:80; a path outside root or to no file answers 404. */
    public FeedServer(File root) throws IOException {
        this(root, true);
    }

    /** Without sendLength, files are sent chunked, with no content length. */
    public FeedServer(File root, boolean sendLength) throws IOException {
        String base = root.getCanonicalPath() + File.separator;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            File file = new File(base + exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(base) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                // Images are sent as plain bytes: on the JVM, URLConnection.getContent() would turn
                // an image/* body into an AWT ImageProducer rather than a stream.
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, sendLength ? body.length : 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
