// Stand-in for the web score server (www.game-scores.example/highscores/), which can't be had here.
// Scores live in memory; leaderboards, trophies, the news line and trophy icons are the files beside it.
// Start it by hand as root: java stubs/server/scoreserver/ScoreServer.java [port] [folder]
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScoreServer {
	private static class Score {
		final String game, mode, name;
		final long score;
		final LocalDate date = LocalDate.now();

		Score(String game, String mode, String name, long score) {
			this.game = game;
			this.mode = mode;
			this.name = name;
			this.score = score;
		}
	}

	private final List<Score> scores = new ArrayList<>();
	private final Path folder;

	private ScoreServer(Path folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, String folder) throws IOException {
		ScoreServer app = new ScoreServer(Paths.get(folder));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/highscores/", app::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? args[1] : "stubs/server");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/highscores/".length());
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		byte[] body;
		try {
			body = path.equals("app_resource.php") ? resource(p).getBytes(StandardCharsets.UTF_8) : file(path);
		} catch (IOException | RuntimeException e) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String resource(Map<String, String> p) throws IOException {
		String g = p.get("g"), m = p.get("m");
		switch (p.get("f")) {
		case "6":
			scores.add(new Score(g, m, p.get("n"), Long.parseLong(p.get("s"))));
			return p.get("n") + " just scored " + p.get("s") + " in game " + g + ", mode " + m + "! Can you beat it?";
		case "5":
			return scores.stream().filter(s -> s.game.equals(g) && s.mode.equals(m))
					.sorted((a, b) -> Long.compare(b.score, a.score))
					.map(s -> s.name + ":" + s.score).collect(Collectors.joining("&"));
		case "2":
			return scores.stream().filter(s -> s.game.equals(g) && s.mode.equals(m) && s.date.equals(LocalDate.now()))
					.max((a, b) -> Long.compare(a.score, b.score))
					.map(s -> s.name + "###" + s.score).orElse("No scores yet today!");
		case "3":
			return String.valueOf(scores.stream().filter(s -> s.game.equals(g)).count());
		case "7":
			return new String(file("data/" + g + "/trophies.json"), StandardCharsets.UTF_8);
		case "8":
			return new String(file("data/" + g + "/leaderboards.json"), StandardCharsets.UTF_8);
		default:
			throw new IllegalArgumentException("unknown f");
		}
	}

	private byte[] file(String name) throws IOException {
		return Files.readAllBytes(folder.resolve(name));
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}
}
