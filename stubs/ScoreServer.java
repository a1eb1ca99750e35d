/*
 * Stand-in for the score server the game submits its best score to (the real one can't be had).
 * A small HTTP server on this machine: POST the request text "MAXX/R/<name>/Foosball/<score>" to
 * /score; a well-formed one is kept, printed and answered "INF/Wynik zostal wprowadzony.",
 * anything else gets an error line. Run: java stubs/ScoreServer.java [port]  (default 8099).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer
{

    private static final Pattern SUBMISSION = Pattern.compile("MAXX/R/([^/]+)/Foosball/(\\d+)");

    /** The accepted submissions, as "name score". */
    public static final List<String> scores = new Vector<String>();

    public static void main(String[] args) throws IOException
    {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("score server on http://localhost:" + port + "/score");
    }

    /** Starts the server on the port (0: any free one) and returns the port. */
    public static int start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", ScoreServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        InputStream input = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for(int n; (n = input.read(buffer)) > 0; )
            body.write(buffer, 0, n);
        String request = new String(body.toByteArray(), "UTF-8").trim();
        Matcher matcher = SUBMISSION.matcher(request);
        String reply;
        if("POST".equals(exchange.getRequestMethod()) && matcher.matches())
        {
            scores.add(matcher.group(1) + " " + matcher.group(2));
            System.out.println("score received: " + matcher.group(1) + " " + matcher.group(2));
            reply = "INF/Wynik zostal wprowadzony.";
        } else
        {
            System.out.println("rejected: " + request);
            reply = "ERR/Niepoprawne zgloszenie.";
        }
        byte[] bytes = (reply + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream output = exchange.getResponseBody();
        output.write(bytes);
        output.close();
    }
}
