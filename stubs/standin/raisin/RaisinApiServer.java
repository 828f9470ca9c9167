/*
 * STAND-IN for the Raisin deposit-account REST API that the Raisin branding talks to (bl.raisin in the settings),
 * kept in memory. It answers what RaisinApiEndpoint asks: GET /deposits (paged by limit/offset), /deposits/{id},
 * /businesses/{id}, GET /notifications/{subscription}/secrets and POST /notifications/{subscription}/missed-events
 * (each checked against the x-api-key). As the remote side it also sends the events to the program's webhook
 * (POST <webhook>?event=..., header rsb-secret): the stand-in's own forms under /standin/ open and close deposits
 * and book payments on them, and each change is sent as the matching event. An event the webhook does not take
 * (no 2xx answer) waits until missed-events is called.
 *
 * Start: java -cp <classes and libraries> standin.raisin.RaisinApiServer
 *   -Dstandin.raisin.port=9105 -Dstandin.raisin.apiKey=raisin-key -Dstandin.raisin.subscription=sub-1
 *   -Dstandin.raisin.webhook=http://localhost:9000/raisin/apiEndpoint
 * Point the program at it (keys of bl.raisin, e.g. as -D options of the program):
 *   bl.raisin.api_url=http://localhost:9105 bl.raisin.api_key=raisin-key bl.raisin.subscription_id=sub-1
 *   bl.raisin.tenant_name=<an existing tenant>
 * Then open http://localhost:9105/standin/ to open a deposit or book a payment.
 */
package standin.raisin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import standin.common.StandinHttp;

public class RaisinApiServer {

    static final class Deposit {
        final String id;
        final String iban;
        final String currency;
        final String holderId;
        String state = "APPROVED";
        BigDecimal balance;

        Deposit(String id, String iban, String currency, String holderId, BigDecimal balance) {
            this.id = id;
            this.iban = iban;
            this.currency = currency;
            this.holderId = holderId;
            this.balance = balance;
        }

        String toJson() {
            return "{\"id\":" + StandinHttp.json(id) + ",\"state\":" + StandinHttp.json(state) + ",\"iban\":"
                    + StandinHttp.json(iban) + ",\"currencyCode\":" + StandinHttp.json(currency) + ",\"accountHolderId\":"
                    + StandinHttp.json(holderId) + ",\"balance\":" + balance.toPlainString() + "}";
        }
    }

    private record Event(String name, String json) {
    }

    private final SecureRandom random = new SecureRandom();
    private final HttpClient http = HttpClient.newHttpClient();
    private final String apiKey;
    private final String subscription;
    private final String webhook;
    private final Map<String, Deposit> deposits = new LinkedHashMap<>();
    private final Map<String, String> businesses = new LinkedHashMap<>();
    private final List<Event> missed = new ArrayList<>();
    private String secret;

    public RaisinApiServer(String apiKey, String subscription, String webhook) {
        this.apiKey = apiKey;
        this.subscription = subscription;
        this.webhook = webhook;
        this.secret = UUID.randomUUID().toString();
    }

    public static void main(String[] args) throws IOException {
        int port = StandinHttp.intProperty("standin.raisin.port", 9105);
        RaisinApiServer server = new RaisinApiServer(System.getProperty("standin.raisin.apiKey", "raisin-key"),
                System.getProperty("standin.raisin.subscription", "sub-1"),
                System.getProperty("standin.raisin.webhook", "http://localhost:9000/raisin/apiEndpoint"));
        server.start(port);
        System.out.println("Raisin API stand-in on http://localhost:" + port + " (forms at /standin/), events to "
                + server.webhook);
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/deposits", this::deposits);
        server.createContext("/businesses/", this::business);
        server.createContext("/notifications/", this::notifications);
        server.createContext("/standin/", this::control);
        // An event is sent while its form request is open, and the program calls the API back meanwhile.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
            StandinHttp.sendJson(ex, 403, "{\"code\":\"FORBIDDEN\",\"message\":\"invalid x-api-key\"}");
            return false;
        }
        return true;
    }

    private static void notFound(HttpExchange ex) throws IOException {
        StandinHttp.sendJson(ex, 404, "{\"code\":\"NOT_FOUND\",\"message\":" + StandinHttp.json(ex.getRequestURI().getPath()) + "}");
    }

    private synchronized void deposits(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals("/deposits") || path.equals("/deposits/")) {
            Map<String, String> q = StandinHttp.query(ex);
            int limit = Integer.parseInt(q.getOrDefault("limit", "200"));
            int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            List<String> page = deposits.values().stream().skip(offset).limit(limit).map(Deposit::toJson).toList();
            StandinHttp.sendJson(ex, 200, "[" + String.join(",", page) + "]");
            return;
        }
        Deposit deposit = deposits.get(path.substring("/deposits/".length()));
        if (deposit == null) {
            notFound(ex);
        } else {
            StandinHttp.sendJson(ex, 200, deposit.toJson());
        }
    }

    private synchronized void business(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String id = ex.getRequestURI().getPath().substring("/businesses/".length());
        String name = businesses.get(id);
        if (name == null) {
            notFound(ex);
        } else {
            StandinHttp.sendJson(ex, 200, "{\"id\":" + StandinHttp.json(id) + ",\"name\":" + StandinHttp.json(name) + "}");
        }
    }

    private void notifications(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            return;
        }
        String path = ex.getRequestURI().getPath();
        String prefix = "/notifications/" + subscription + "/";
        if (path.equals(prefix + "secrets") && "GET".equals(ex.getRequestMethod())) {
            StandinHttp.sendJson(ex, 200, "{\"secretKey\":" + StandinHttp.json(secret()) + "}");
        } else if (path.equals(prefix + "missed-events") && "POST".equals(ex.getRequestMethod())) {
            if (ex.getRequestHeaders().getFirst("idempotency-key") == null) {
                StandinHttp.sendJson(ex, 400, "{\"code\":\"BAD_REQUEST\",\"message\":\"idempotency-key missing\"}");
                return;
            }
            List<Event> resend;
            synchronized (this) {
                resend = new ArrayList<>(missed);
                missed.clear();
            }
            resend.forEach(this::deliver);
            StandinHttp.sendJson(ex, 202, "{\"resent\":" + resend.size() + "}");
        } else {
            notFound(ex);
        }
    }

    private synchronized String secret() {
        return secret;
    }

    /** Sends one event to the program's webhook; an event not taken is kept for missed-events. */
    private void deliver(Event event) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhook + "?event=" + StandinHttp.encode(event.name())))
                    .header("Content-Type", "application/json").header("rsb-secret", secret())
                    .header("x-amzn-requestid", UUID.randomUUID().toString())
                    .POST(HttpRequest.BodyPublishers.ofString(event.json())).build();
            int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            System.out.println("event " + event.name() + " -> " + status);
            if (status / 100 == 2) {
                return;
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("event " + event.name() + " not delivered: " + e);
        }
        synchronized (this) {
            missed.add(event);
        }
    }

    /** The stand-in's own forms: the remote side's actions that raise events. */
    private void control(HttpExchange ex) throws IOException {
        String action = ex.getRequestURI().getPath().substring("/standin/".length());
        if ("GET".equals(ex.getRequestMethod())) {
            StandinHttp.send(ex, 200, "text/html;charset=UTF-8", page());
            return;
        }
        Map<String, String> p = StandinHttp.params(ex);
        Event event;
        try {
            event = switch (action) {
                case "deposit" -> openDeposit(p);
                case "close" -> closeDeposit(p.get("depositId"));
                case "transaction" -> book(p);
                case "rotate-secret" -> {
                    synchronized (this) {
                        secret = UUID.randomUUID().toString();
                    }
                    yield null;
                }
                default -> throw new IllegalArgumentException("unknown action " + action);
            };
        } catch (RuntimeException e) {
            StandinHttp.send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
            return;
        }
        if (event != null) {
            deliver(event);
        }
        StandinHttp.redirect(ex, "/standin/");
    }

    private synchronized Event openDeposit(Map<String, String> p) {
        String iban = p.getOrDefault("iban", "").replace(" ", "");
        if (iban.isEmpty()) {
            throw new IllegalArgumentException("iban missing");
        }
        String holderId = UUID.randomUUID().toString();
        businesses.put(holderId, p.getOrDefault("holder", "Deposit holder"));
        Deposit deposit = new Deposit(UUID.randomUUID().toString(), iban, p.getOrDefault("currency", "EUR"), holderId,
                new BigDecimal(p.getOrDefault("balance", "0")));
        deposits.put(deposit.id, deposit);
        return new Event("depositAccountApproved", "{\"id\":" + StandinHttp.json(deposit.id) + "}");
    }

    private synchronized Event closeDeposit(String id) {
        Deposit deposit = existing(id);
        deposit.state = "CLOSED";
        return new Event("depositAccountClosed", "{\"id\":" + StandinHttp.json(deposit.id) + "}");
    }

    /** Books a payment: incoming adds, outgoing takes off; a cancellation reverses the amount. */
    private synchronized Event book(Map<String, String> p) {
        Deposit deposit = existing(p.get("depositId"));
        boolean incoming = !"OUTGOING".equals(p.get("direction"));
        boolean cancellation = p.containsKey("cancellation");
        BigDecimal amount = new BigDecimal(p.getOrDefault("amount", "0")).abs();
        if (!incoming ^ cancellation) {
            amount = amount.negate();
        }
        deposit.balance = deposit.balance.add(amount);
        String type = (incoming ? "INCOMING_PAYMENT" : "OUTGOING_PAYMENT") + (cancellation ? "_CANCELLATION" : "");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String json = "{\"id\":" + StandinHttp.json(UUID.randomUUID().toString()) + ",\"amount\":" + amount.toPlainString()
                + ",\"balance\":" + deposit.balance.toPlainString() + ",\"iban\":" + StandinHttp.json(deposit.iban)
                + ",\"depositId\":" + StandinHttp.json(deposit.id) + ",\"type\":" + StandinHttp.json(type)
                + ",\"creationDate\":" + StandinHttp.json(now.toString()) + ",\"bookingDate\":" + StandinHttp.json(now.toString())
                + ",\"valueDate\":" + StandinHttp.json(LocalDate.now().toString()) + ",\"currencyCode\":"
                + StandinHttp.json(deposit.currency) + ",\"endToEndId\":" + StandinHttp.json("E2E" + random.nextInt(1_000_000))
                + ",\"purpose\":" + StandinHttp.json(p.getOrDefault("purpose", ""))
                + ",\"counterpartyName\":" + StandinHttp.json(p.getOrDefault("counterpartyName", "Counterparty"))
                + ",\"counterpartyIban\":" + StandinHttp.json(p.getOrDefault("counterpartyIban", ""))
                + ",\"counterpartyBic\":" + StandinHttp.json(p.getOrDefault("counterpartyBic", "")) + "}";
        String event = "depositAccount" + (cancellation ? "CancellationOf" : "") + (incoming ? "IncomingPayment" : "OutgoingPayment");
        return new Event(event, json);
    }

    private Deposit existing(String id) {
        Deposit deposit = id == null ? null : deposits.get(id);
        if (deposit == null) {
            throw new IllegalArgumentException("unknown deposit " + id);
        }
        return deposit;
    }

    private synchronized String page() {
        StringBuilder b = new StringBuilder("<html><body><h3>Raisin API stand-in</h3><table border=1>"
                + "<tr><th>deposit</th><th>IBAN</th><th>holder</th><th>state</th><th>balance</th></tr>");
        for (Deposit d : deposits.values()) {
            b.append("<tr><td>").append(d.id).append("</td><td>").append(d.iban).append("</td><td>")
             .append(StandinHttp.html(businesses.get(d.holderId))).append("</td><td>").append(d.state).append("</td><td>")
             .append(d.balance.toPlainString()).append(' ').append(d.currency).append("</td></tr>");
        }
        b.append("</table><p>").append(missed.size()).append(" event(s) waiting for missed-events</p>")
         .append("<form method=post action=/standin/deposit>Open deposit: IBAN <input name=iban> holder <input name=holder>")
         .append(" currency <input name=currency value=EUR size=3> balance <input name=balance value=0> <button>open</button></form>")
         .append("<form method=post action=/standin/transaction>Book: deposit <input name=depositId> amount <input name=amount>")
         .append(" <select name=direction><option>INCOMING</option><option>OUTGOING</option></select>")
         .append(" cancellation <input type=checkbox name=cancellation> purpose <input name=purpose>")
         .append(" counterparty <input name=counterpartyName> IBAN <input name=counterpartyIban> <button>book</button></form>")
         .append("<form method=post action=/standin/close>Close deposit <input name=depositId> <button>close</button></form>")
         .append("<form method=post action=/standin/rotate-secret><button>rotate webhook secret</button></form></body></html>");
        return b.toString();
    }
}
