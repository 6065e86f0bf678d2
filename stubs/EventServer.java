// Stand-in for the event-trace server, not the real one: it checks the Basic credentials of each
// POST /event/{appId}/{instanceId}, prints one line per event (app id, instance id, JSON body) and
// answers 200, or 401 when the credentials are missing, wrong or of another app.
// Run: java stubs/EventServer.java PORT APPID:SECRET ...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class EventServer {

    public static void main(String[] args) throws IOException {
        List<String> credentials = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/event/", exchange -> handle(exchange, credentials));
        server.start();
        System.out.println("event server on port " + args[0]);
    }

    private static void handle(HttpExchange exchange, List<String> credentials) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String pair = basicCredentials(exchange);
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 4) {
            status = 404;
        } else if (!credentials.contains(pair) || !pair.startsWith(path[2] + ":")) {
            status = 401;
        } else {
            System.out.println(path[2] + " " + path[3] + " " + body);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // The "appId:secret" of the Basic Authorization header, or null.
    private static String basicCredentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
    }
}
