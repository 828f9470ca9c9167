/*
 * STAND-IN for the source of the euro reference exchange rates (the daily XML of the European Central Bank), which
 * the program's exchange-rate update reads. It serves GET /eurofxref-daily.xml in that layout (a Cube with the day
 * and one Cube per currency and rate), built on every request from the file rates.csv in its data folder: one line
 * "CUR;rate" per currency (units per euro), "#" starts a comment, the file's modification day is the rate day.
 *
 * Start: java -cp <classes> -Dstandin.exchangerates.port=9113 -Dstandin.exchangerates.dir=<folder> standin.exchangerates.ExchangeRateServer
 * The program is pointed at it with the setting de.garvovio.banking.exchangeRates.url=http://localhost:9113/eurofxref-daily.xml
 */
package standin.exchangerates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;

import standin.common.StandinHttp;

public class ExchangeRateServer {

    private final File folder;

    public ExchangeRateServer(File folder) {
        this.folder = folder;
    }

    /** The rates of rates.csv as the daily reference-rate XML; an unreadable line is an error. */
    String document() throws IOException {
        File rates = new File(folder, "rates.csv");
        StringBuilder cubes = new StringBuilder();
        for (String line : Files.readAllLines(rates.toPath(), StandardCharsets.UTF_8)) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] p = l.split(";");
            if (p.length != 2 || !p[0].trim().matches("[A-Z]{3}")) {
                throw new IOException("Invalid line in rates.csv: " + line);
            }
            BigDecimal rate = new BigDecimal(p[1].trim());
            cubes.append("\t\t\t<Cube currency='").append(p[0].trim()).append("' rate='").append(rate.toPlainString()).append("'/>\n");
        }
        String day = Instant.ofEpochMilli(rates.lastModified()).atZone(ZoneId.of("Europe/Berlin")).toLocalDate().toString();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n"
                + "\t<gesmes:subject>Reference rates</gesmes:subject>\n"
                + "\t<Cube>\n\t\t<Cube time='" + day + "'>\n" + cubes + "\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n";
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            StandinHttp.send(ex, 200, "text/xml; charset=UTF-8", document());
        } catch (IOException | RuntimeException e) {
            StandinHttp.send(ex, 500, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = StandinHttp.intProperty("standin.exchangerates.port", 9113);
        File dir = new File(System.getProperty("standin.exchangerates.dir", "."));
        ExchangeRateServer server = new ExchangeRateServer(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/eurofxref-daily.xml", server::handle);
        http.start();
        System.out.println("Exchange rate stand-in on http://localhost:" + port + "/eurofxref-daily.xml, data " + dir.getAbsolutePath());
    }
}
