/*
 * STAND-IN for the download source of the bank directory (bank codes and BICs), which the program's daily BIC list
 * update fetches. It serves the files of its data folder: GET /<name> answers with the file and its Last-Modified
 * time, and with 304 when the request's If-Modified-Since is not older than the file, so the program only loads a
 * changed list; GET / lists the file names, one per line.
 *
 * Start: java -cp <classes> -Dstandin.biclist.port=9111 -Dstandin.biclist.dir=<folder> standin.biclist.BicListServer
 * The program is pointed at it with the setting de.garvovio.banking.bicList.url=http://localhost:9111/bics.csv
 * Example data: stubs/standin/biclist/data/bics.csv, the list the program reads (";"-separated, headline
 * BIC;NAME;SCT;SDD;COR1;B2B, one bank per line, "1" for an offered scheme).
 */
package standin.biclist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;

import standin.common.StandinHttp;

public class BicListServer {

    private final File folder;

    public BicListServer(File folder) {
        this.folder = folder;
    }

    void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        if (name.isEmpty()) {
            String[] names = Optional.ofNullable(folder.list()).orElse(new String[0]);
            Arrays.sort(names);
            StandinHttp.send(ex, 200, "text/plain; charset=UTF-8", String.join("\n", names) + "\n");
            return;
        }
        File file = new File(folder, name);
        if (name.contains("/") || name.contains("..") || !file.isFile()) {
            StandinHttp.send(ex, 404, "text/plain", "no such file: " + name);
            return;
        }
        long modified = file.lastModified() / 1000 * 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                long sinceMillis = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                if (modified <= sinceMillis) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
            } catch (RuntimeException e) {
                // an unreadable date is ignored, the file is sent
            }
        }
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        StandinHttp.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    public static void main(String[] args) throws IOException {
        int port = StandinHttp.intProperty("standin.biclist.port", 9111);
        File dir = new File(System.getProperty("standin.biclist.dir", "."));
        BicListServer server = new BicListServer(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("BIC list stand-in on http://localhost:" + port + "/, data " + dir.getAbsolutePath());
    }
}
