package de.torterix.thienertcrew;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The school's site for the tests: the stand-in stubs/SchoolSite.java, started once, with the JVM's proxy pointed at it. */
final class Site {

    private static File folder;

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
            System.setProperty("http.proxyPort", started.substring(started.lastIndexOf(' ') + 1));
        }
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
}
