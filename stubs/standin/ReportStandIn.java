package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-report host: POST /reports takes the JSON list of reports the app sends and
 * keeps each report, or refuses them all (HTTP 503) while told to.
 */
public class ReportStandIn {
    /** While true, every post is refused and nothing is kept. */
    public static volatile boolean refuse;

    private static final List<String> reports = new ArrayList<>();

    static void register(HttpServer server) {
        server.createContext("/reports", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (refuse) {
                    StandInServer.reply(exchange, 503, "{\"result\":\"refused\"}");
                    return;
                }
                JsonElement body = JsonParser.parseReader(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                synchronized (reports) {
                    for (JsonElement report : body.getAsJsonArray()) {
                        reports.add(report.toString());
                    }
                }
                StandInServer.reply(exchange, 200, "{\"result\":\"stored\"}");
            }
        });
    }

    /** The reports accepted so far, oldest first, each as its JSON text. */
    public static List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }
}
