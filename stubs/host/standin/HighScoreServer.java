package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.cynorex.games.blockem3d.HighScores;

/**
 * Stand-in for the game's high-score server, which is not rebuilt here: a loopback HTTP server
 * that keeps submitted scores in memory per game, mode and level. POST /highscores/personal and
 * /highscores/submit take game, id, mode, difficulty, name (and points) as form fields and answer
 * with the marked row index on the first line, then "rank TAB score TAB name" lines.
 * Run alone: java -cp target/test-classes standin.HighScoreServer [port]
 */
public class HighScoreServer {
	private static final int TABLE = 10, AROUND = 5;

	private static class Entry {
		final String id, name;
		final int points;

		Entry(String id, String name, int points) {
			this.id = id;
			this.name = name;
			this.points = points;
		}
	}

	private final Map<String, List<Entry>> tables = new HashMap<>();
	private final HttpServer server;

	public HighScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/highscores/", this::handle);
		server.start();
	}

	/** Starts a server on a free loopback port and points the app's client at it. */
	public static HighScoreServer startForApp() throws IOException {
		HighScoreServer s = new HighScoreServer(0);
		System.setProperty(HighScores.SERVER_PROPERTY, s.url());
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/highscores";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			Map<String, String> f = form(ex.getRequestBody());
			String action = ex.getRequestURI().getPath().substring("/highscores/".length());
			String key = f.get("game") + "/" + f.get("mode") + "/" + f.get("difficulty");
			if (f.get("id") == null || f.get("name") == null) throw new IllegalArgumentException();
			synchronized (tables) {
				List<Entry> table = tables.computeIfAbsent(key, k -> new ArrayList<>());
				if (action.equals("submit")) {
					Entry e = new Entry(f.get("id"), f.get("name"), Integer.parseInt(f.get("points")));
					int at = 0;
					while (at < table.size() && table.get(at).points >= e.points) at++;
					table.add(at, e);
					int from = Math.max(0, at - AROUND);
					body = reply(table, from, Math.min(table.size(), at + AROUND + 1), at - from, -1);
				} else if (action.equals("personal")) {
					int mine = -1;
					for (int i = 0; i < table.size() && mine == -1; i++) {
						if (table.get(i).id.equals(f.get("id"))) mine = i;
					}
					int top = Math.min(TABLE, table.size());
					body = reply(table, 0, top, mine < top ? mine : top, mine >= top ? mine : -1);
				} else {
					throw new IllegalArgumentException();
				}
			}
		} catch (RuntimeException e) {
			status = 400;
			body = "bad request\n";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Rows from..to-1, then row extra (if not -1) appended. */
	private static String reply(List<Entry> table, int from, int to, int marked, int extra) {
		StringBuilder sb = new StringBuilder().append(marked).append('\n');
		for (int i = from; i < to; i++) row(sb, table, i);
		if (extra != -1) row(sb, table, extra);
		return sb.toString();
	}

	private static void row(StringBuilder sb, List<Entry> table, int i) {
		Entry e = table.get(i);
		sb.append(i + 1).append('\t').append(e.points).append('\t').append(e.name).append('\n');
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> map = new HashMap<>();
		String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	public static void main(String[] args) throws IOException {
		HighScoreServer s = new HighScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("high-score server stand-in at " + s.url());
	}
}
