// Stand-in for the game's score server, which is not rebuilt: a small HTTP server on this machine
// for runs and tests. It records each /backend/scoresubmission.asp request and answers
// /backend/scorecard.asp with the recorded entries, one "name score" line each, best first.
// The MIDlet keeps its URLs and reaches this server as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so request lines carry the full URL.
// Start: java stubs/ScoreServer.java [PORT]   (default 8099)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer
{
    private static final List<Map<String, String>> entries = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/scoresubmission.asp", ScoreServer::submit);
        server.createContext("/backend/scorecard.asp", ScoreServer::scorecard);
        server.start();
        System.out.println("score server listening on 127.0.0.1:" + port);
    }

    private static void submit(HttpExchange exchange) throws IOException
    {
        Map<String, String> entry = query(exchange);
        synchronized (entries)
        {
            entries.add(entry);
        }
        System.out.println("recorded " + entry + " from " + exchange.getRequestURI());
        answer(exchange, "OK\n");
    }

    private static void scorecard(HttpExchange exchange) throws IOException
    {
        List<Map<String, String>> sorted;
        synchronized (entries)
        {
            sorted = new ArrayList<>(entries);
        }
        sorted.sort((a, b) -> Long.compare(score(b), score(a)));
        StringBuilder text = new StringBuilder();
        for (Map<String, String> entry : sorted)
            text.append(entry.get("name")).append(' ').append(score(entry)).append('\n');
        answer(exchange, text.toString());
    }

    private static long score(Map<String, String> entry)
    {
        try
        {
            return Long.parseLong(entry.get("score"));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException
    {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
