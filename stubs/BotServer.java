// Stand-in for the bot's HTTP API server: prints each POST under /bot/api/ and checks its token.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class BotServer {
    public static void main(String[] args) throws Exception {
        var server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/bot/api/", exchange -> {
            var ok = ("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            System.out.println(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8") + (ok ? "" : " refused"));
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
    }
}
