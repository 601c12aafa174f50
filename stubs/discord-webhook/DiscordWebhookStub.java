// Stand-in for a Discord webhook: prints each body posted to it, answers 204.
// java stubs/discord-webhook/DiscordWebhookStub.java [port]
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DiscordWebhookStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // Any path, method and body gets 204 here; Discord rejects invalid webhook payloads
            // with 400.
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Discord webhook stand-in on http://localhost:" + port + "/");
    }
}
