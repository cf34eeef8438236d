package de.torterix.thienertcrew;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The school's site for the tests: the stand-in stubs/SchoolSite.java, started once, with the JVM's proxy pointed at it. */
final class Site {

    private static File folder;
    private static String port;
    private static ServerSocket dropping;

    private Site() {
    }

    /** Starts the stand-in the first time; every time, empties the folder it serves. */
    static void start() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("school-site").toFile();
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/SchoolSite.java", folder.getPath(), "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            Thread drain = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            port = started.substring(started.lastIndexOf(' ') + 1);
        }
        if (dropping != null) {
            dropping.close();
            dropping = null;
        }
        System.setProperty("http.proxyPort", port);
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(folder.toPath())).forEach(p -> p.toFile().delete());
        }
    }

    /** Puts a file on the site, at http://HOST/PATH for "HOST/PATH". */
    static void put(String hostAndPath, String content) throws IOException {
        File file = new File(folder, hostAndPath);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /** Until the next start(): every file is announced with its length, but the connection drops after a few bytes. */
    static void dropMidDownload() throws IOException {
        dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket server = dropping;
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = server.accept()) {
                        new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n%PDF-1.4".getBytes());
                        Thread.sleep(200); // the app has the headers and the first bytes; then the line breaks
                        client.setSoLinger(true, 0);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        answer.setDaemon(true);
        answer.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
    }
}
