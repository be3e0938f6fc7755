/*
 * One handler on the root context serves every request: it splits the raw query into decoded
 * name=value pairs. Submissions append to a list under that list's lock, and a top request sorts a
 * copy taken under the same lock, so a reply being built is never reordered by a later submission.
 */
package scoreboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score board server (http://www.scoreboard.example/backend/), which cannot be had here.
 * It keeps in memory the name and score of each scoresubmission.asp request and answers globalhighscore.asp?...&top=N
 * with the best N, highest first, as name~~score~~name~~score. The game reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests are routed by path.
 */
public final class ScoreBoard implements HttpHandler {

    private final List<String[]> scores = new ArrayList<String[]>();
    private HttpServer server;

    public static ScoreBoard start(int port) throws IOException {
        ScoreBoard board = new ScoreBoard();
        board.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        board.server.createContext("/", board);
        board.server.start();
        return board;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body;
        int status = 200;
        if (path.endsWith("/scoresubmission.asp")) {
            synchronized (scores) {
                scores.add(new String[] {query.get("name"), String.valueOf(Integer.parseInt(query.get("score")))});
            }
            body = "OK";
        } else if (path.endsWith("/globalhighscore.asp")) {
            body = top(Integer.parseInt(query.get("top")));
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String top(int count) {
        List<String[]> best;
        synchronized (scores) {
            best = new ArrayList<String[]>(scores);
        }
        Collections.sort(best, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Integer.parseInt(b[1]) - Integer.parseInt(a[1]);
            }
        });
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < best.size() && i < count; i++) {
            text.append(i == 0 ? "" : "~~").append(best.get(i)[0]).append("~~").append(best.get(i)[1]);
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        ScoreBoard board = start(Integer.parseInt(args[0]));
        System.out.println("Score board stand-in on 127.0.0.1:" + board.port());
    }
}
