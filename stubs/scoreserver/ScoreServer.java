package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score servers, which cannot be had here (plain Java SE). It answers the
 * score upload (POST /rxscadd.php) and the online top five (POST /Phone/topscores.asp) as the
 * game makes and reads them, from the scores it has been sent since it started. The emulator
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port), so the
 * game's URLs stay as they are.
 */
public final class ScoreServer {

    private final Map<String, List<Score>> scores = new HashMap<String, List<Score>>();
    private final HttpServer server;

    private static final class Score {
        final String player;
        final int points;

        Score(String player, int points) {
            this.player = player;
            this.points = points;
        }
    }

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rxscadd.php", this::add);
        server.createContext("/Phone/topscores.asp", this::topFive);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Takes the port to listen on, on 127.0.0.1. */
    public static void main(String[] args) throws IOException {
        ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
        System.out.println("score server stand-in on 127.0.0.1:" + server.port());
    }

    /** Keeps the player id and score under the game id; answers a code, a space and a text. */
    private void add(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String game = form.get("gid");
        String player = form.get("pid");
        String reply;
        try {
            int points = Integer.parseInt(form.get("score"));
            if (game == null || player == null || player.isEmpty()) {
                reply = "400 Missing game or player id";
            } else {
                synchronized (scores) {
                    list(game).add(new Score(player, points));
                }
                reply = "200 Score added";
            }
        } catch (NumberFormatException e) {
            reply = "400 Missing or bad score";
        }
        send(exchange, reply);
    }

    /** Five name and score pairs of lines, best first; a place with no score is two empty lines. */
    private void topFive(HttpExchange exchange) throws IOException {
        String game = form(exchange).get("gameID");
        List<Score> best;
        synchronized (scores) {
            best = new ArrayList<Score>(list(game));
        }
        best.sort((a, b) -> b.points - a.points);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            if (i < best.size()) {
                body.append(best.get(i).player).append('\n').append(best.get(i).points).append('\n');
            } else {
                body.append("\n\n");
            }
        }
        send(exchange, body.toString());
    }

    private List<Score> list(String game) {
        List<Score> list = scores.get(game);
        if (list == null) {
            list = new ArrayList<Score>();
            scores.put(game, list);
        }
        return list;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String field : body.toString("UTF-8").split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Answers 200 with a Content-Length. */
    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
