/*
 * Stand-in for the game's score server, which cannot be had here. Run it with
 * `java stubs/ScoreServer.java <port>` and start the game with the JVM settings
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so that the game's request reaches it.
 * It listens on 127.0.0.1 only, prints the `a` value of each GET /score.php on a line of its own,
 * as it came (it does not decode it), and answers with how many entries it has received so far.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        AtomicInteger received = new AtomicInteger();
        server.createContext("/score.php", exchange -> {
            String entry = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("a=")) {
                    entry = parameter.substring(2);
                }
            }
            if (!"GET".equals(exchange.getRequestMethod()) || entry == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            System.out.println(entry);
            byte[] reply = ("received " + received.incrementAndGet()).getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
    }
}
