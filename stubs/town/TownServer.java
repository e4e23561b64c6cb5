/*
 * Stand-in for the town's servers (api.service-host.example, api.town-services.example), run as
 * `java stubs/town/TownServer.java <data folder> <keystore> <loopback address>` on port 443 by serve.sh beside it.
 * It answers from the files of its data folder, read at each request:
 *   GET   /app/api/configurations?configuration=NAME      configurations/NAME.json, 404 for an unknown name
 *   POST  /push/api/configurations/APP/registrations      keeps the registration, 201
 *   PATCH /push/api/configurations/APP/registrations/UUID 200 for a known device, 404 otherwise
 *   GET   /garbage/api/configurations/CONF/addresses/TOUR/notifications?garbages[]=..
 *         the coming collections of garbage/CONF/TOUR.tsv (date, waste type, title, text) of those types
 *   GET   any other path                                   the file at that path (icons, beacon lists)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts one HTTPS server whose single context sends every request to handle, which chooses an
 * endpoint from the path and method and passes it to register, collections or plain file serving.
 * Answers go out through reply, which send also calls, so each one is logged with its status. The
 * data folder is set once in main and shared by all handlers. file resolves names against that
 * folder on every request, so nothing is cached. Runtime failures, such as a missing parameter or
 * field, become 404.
 */
public class TownServer {

    private static final Pattern REGISTRATION = Pattern.compile("/push/api/configurations/([^/]+)/registrations(?:/([^/]+))?");
    private static final Pattern GARBAGE = Pattern.compile("/garbage/api/configurations/([^/]+)/addresses/([^/]+)/notifications");

    private static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        // The same password opens the JKS keystore named by args[1] and its private key.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source make the context use the platform defaults, so
        // only the server key is supplied.
        ssl.init(keys.getKeyManagers(), null, null);

        // Backlog 0 leaves the queue length to the system default, and args[2] chooses the local
        // address to bind.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[2], 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The root context receives every path. With no executor set, the JDK server runs handlers
        // on the thread made by start, one request at a time.
        server.createContext("/", TownServer::handle);
        server.start();
        System.out.println("Town stand-in listening on " + args[2] + ":443, data in " + data);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // getPath is already percent-decoded while the query stays raw, because parameters decodes
        // each name and value itself.
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        Matcher registration = REGISTRATION.matcher(path);
        Matcher garbage = GARBAGE.matcher(path);
        try {
            // Order matters: the exact configurations path comes first, then registrations for
            // non-GET methods only, so a GET there falls through to file serving, then garbage
            // notifications, then any file.
            if (path.equals("/app/api/configurations")) {
                // With no configuration parameter, get(0) throws and the catch below answers 404.
                send(exchange, file("configurations/" + parameters(query, "configuration").get(0) + ".json"), "application/json");
            } else if (registration.matches() && !method.equals("GET")) {
                register(exchange, method, registration.group(1), registration.group(2));
            } else if (garbage.matches()) {
                collections(exchange, garbage.group(1), garbage.group(2), parameters(query, "garbages[]"));
            } else {
                // Dropping the leading slash makes the path resolve inside the data folder;
                // anything not ending in .png is labelled JSON.
                send(exchange, file(path.substring(1)), path.endsWith(".png") ? "image/png" : "application/json");
            }
        } catch (RuntimeException e) {
            // Runtime failures, including IllegalArgumentException from field, answer 404;
            // IOExceptions propagate to the server.
            send(exchange, null, null);
        }
    }

    /** POST creates the device's registration; PATCH updates a known one. */
    private static void register(HttpExchange exchange, String method, String app, String uuid) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (method.equals("POST")) {
            // For POST the UUID in the body names the file, and any UUID in the path is ignored.
            uuid = field(body, "deviceUuid");
        }
        Path stored = data.resolve("registrations/" + app + "/" + uuid + ".json");
        if (method.equals("PATCH")) {
            if (!Files.exists(stored)) {
                send(exchange, null, null);
                return;
            }
            String token = field(body, "deviceToken");
            // Only the first deviceToken value in the stored text is replaced, so the other stored
            // fields survive; the merged text is written and echoed back.
            body = Files.readString(stored).replaceFirst("\"deviceToken\"\\s*:\\s*\"[^\"]*\"", "\"deviceToken\":\"" + token + "\"");
        }
        // Creates the app's folder on its first registration.
        Files.createDirectories(stored.getParent());
        Files.writeString(stored, body);
        reply(exchange, method.equals("POST") ? 201 : 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** The coming collections of a tour, for the asked waste types, in date order. */
    private static void collections(HttpExchange exchange, String configuration, String tour, List<String> garbages) throws IOException {
        byte[] calendar = file("garbage/" + configuration + "/" + tour + ".tsv");
        if (calendar == null) {
            send(exchange, null, null);
            return;
        }
        // Dates are compared as text against now in this format. A cell holding only today's day
        // is a prefix of now and compares lower, so it is left out, while full timestamps later
        // today are kept.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        StringBuilder json = new StringBuilder("[");
        // Sorting whole lines orders them by their leading date cell as long as every date has the
        // same fixed-width format.
        new String(calendar, StandardCharsets.UTF_8).lines().sorted().forEach(line -> {
            String[] cells = line.split("\t");
            // Lines without exactly four tab-separated cells are skipped. With no garbages[]
            // parameter nothing matches, which gives [].
            if (cells.length == 4 && cells[0].compareTo(now) > 0 && garbages.contains(cells[1])) {
                // A comma goes before every entry but the first, because until then the builder
                // holds only the opening bracket.
                json.append(json.length() > 1 ? "," : "").append("{\"title\":").append(quote(cells[2]))
                        .append(",\"text\":").append(quote(cells[3])).append(",\"date\":").append(quote(cells[0])).append("}");
            }
        });
        reply(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static byte[] file(String name) throws IOException {
        Path path = data.resolve(name).normalize();
        // A name that normalizes outside the data folder, a directory and a missing file all give
        // null, which callers answer with 404.
        return path.startsWith(data) && Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
    }

    private static List<String> parameters(String query, String name) {
        List<String> values = new ArrayList<>();
        // Pairs are split at the first equals sign only, so values may contain more; pairs with
        // none are dropped. Names are decoded too, so garbages%5B%5D matches garbages[], and a
        // repeated name yields every value in query order.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                values.add(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String field(String json, String name) {
        // Takes the first "name":"value" pair, with the value running up to the next double quote.
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("No " + name);
        }
        return matcher.group(1);
    }

    private static String quote(String text) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslashes just added for the quotes.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            // The type argument is not used here, because a missing resource always answers with
            // this JSON error.
            reply(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        } else {
            reply(exchange, 200, body, type);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        // logged before the answer goes out, so that whoever got the answer finds the line
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0, as from an empty data file, tells HttpExchange to use chunked encoding;
        // closing the body stream ends the exchange.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
