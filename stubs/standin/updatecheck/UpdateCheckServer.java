/*
 * STAND-IN for the server that tells the program whether a newer version exists (the daily update check). GET
 * /update?version=<running version> answers "version=<newest>", "update=true|false" (whether the newest is newer
 * than the running one, compared number by number) and "url=<download>" as properties text. Newest version and
 * download come from the file version.properties in its data folder (keys version and url), read per request.
 *
 * Start: java -cp <classes> -Dstandin.updatecheck.port=9112 -Dstandin.updatecheck.dir=<folder> standin.updatecheck.UpdateCheckServer
 * The program is pointed at it with the setting de.garvovio.banking.update.url=http://localhost:9112/update
 */
package standin.updatecheck;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import standin.common.StandinHttp;

public class UpdateCheckServer {

    private final File folder;

    public UpdateCheckServer(File folder) {
        this.folder = folder;
    }

    /** Compares dotted versions number by number; missing parts count as 0, non-digits are ignored. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static long number(String s) {
        String digits = s.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    void handle(HttpExchange ex) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(folder, "version.properties"))) {
            p.load(in);
        } catch (IOException e) {
            StandinHttp.send(ex, 500, "text/plain", "version.properties: " + e.getMessage());
            return;
        }
        String newest = p.getProperty("version", "0");
        String running = StandinHttp.query(ex).getOrDefault("version", "0");
        String body = "version=" + newest + "\nupdate=" + (compare(newest, running) > 0) + "\nurl=" + p.getProperty("url", "") + "\n";
        StandinHttp.send(ex, 200, "text/plain; charset=UTF-8", body);
    }

    public static void main(String[] args) throws IOException {
        int port = StandinHttp.intProperty("standin.updatecheck.port", 9112);
        File dir = new File(System.getProperty("standin.updatecheck.dir", "."));
        UpdateCheckServer server = new UpdateCheckServer(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/update", server::handle);
        http.start();
        System.out.println("Update check stand-in on http://localhost:" + port + "/update, data " + dir.getAbsolutePath());
    }
}
