/*
 * Stand-in for the school's web servers (www.klassenseite.example, school.example), which can't be
 * had here. Not part of the app: it serves the files of a folder over HTTP as a proxy would see them,
 * http://HOST/PATH from FOLDER/HOST/PATH, with Content-Length, and 404 where there is no such file.
 * The app reaches it through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 *
 * Start: java stubs/SchoolSite.java FOLDER PORT   (PORT 0 takes a free one; the port is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class SchoolSite {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.out.println("SchoolSite serving " + folder.getAbsolutePath() + " on port " + server.getAddress().getPort());
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").split(":")[0];
        File file = new File(new File(folder, host), uri.getPath());
        System.out.println(exchange.getRequestMethod() + " http://" + host + uri.getPath() + (file.isFile() ? " 200" : " 404"));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
