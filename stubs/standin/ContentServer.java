/*
 * Stand-in for the game's content server, which is not part of this project: a small HTTP server
 * that answers each request the game sends with the messages that open the next screen, computed
 * from the request, the session's state and the data file content.txt. It also answers the
 * operator ping on port 80 and logs it. It knows no game rules beyond what the screens need.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.al.engine.core.AssetLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ContentServer {

	/** The data file's rows by their first field. */
	private final Map<String, List<String[]>> data = new HashMap<>();

	private final Map<String, Session> sessions = new HashMap<>();

	/** What the server was asked, for its log: request types, and the operator pings. */
	public final List<String> log = new ArrayList<>();

	private final List<HttpServer> servers = new ArrayList<>();

	/** What the server keeps of one player. */
	static final class Session {
		final String id;
		String nickName = "";
		int girl;

		Session(String id) {
			this.id = id;
		}
	}

	public ContentServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] fields = line.split("\\|", -1);
				data.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
			}
		}
	}

	/** Serves the game on the port, under /vgirl, and the operator ping on pingPort. */
	public void start(int port, int pingPort) throws IOException {
		HttpServer game = HttpServer.create(new InetSocketAddress(port), 0);
		game.createContext("/vgirl", this::answer);
		servers.add(game);
		try {
			HttpServer ping = HttpServer.create(new InetSocketAddress(pingPort), 0);
			ping.createContext("/", exchange -> {
				log("operator ping " + exchange.getRequestHeaders().getFirst("Operator"));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			servers.add(ping);
		} catch (IOException e) {
			log("no operator ping on port " + pingPort + ": " + e);
		}
		for (HttpServer server : servers) {
			server.start();
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	private synchronized void log(String line) {
		log.add(line);
		System.out.println("[stand-in] " + line);
	}

	private void answer(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
		}
		AssetLoader request = AssetLoader.read(new ByteArrayInputStream(body.toByteArray()));
		log(request.getType());
		List<AssetLoader> answer = new ArrayList<>();
		synchronized (sessions) {
			answer(request, sessions.get(exchange.getRequestHeaders().getFirst("Session")), answer);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AssetLoader message : answer) {
			message.write(out);
		}
		exchange.sendResponseHeaders(200, out.size());
		try (OutputStream response = exchange.getResponseBody()) {
			out.writeTo(response);
		}
	}

	/** Adds the messages that answer the request to the answer. */
	void answer(AssetLoader request, Session session, List<AssetLoader> answer) {
		String type = request.getType();
		if (session == null || type.equals("Request New Session")) {
			session = new Session(Integer.toString(sessions.size() + 1));
			sessions.put(session.id, session);
			answer.add(message(0, "Session", null, session.id, session.nickName));
		}
		if (type.equals("Nick Name")) {
			session.nickName = request.readString();
			answer.add(message(0, "Session", null, session.id, session.nickName));
			type = "Request Continue";
		} else if (type.equals("Request Set Girl")) {
			String choice = request.readString();
			session.girl = choice.charAt(choice.length() - 1) - '0';
			type = "Map";
		}
		if (type.equals("Request Continue") || type.equals("Request New Session")) {
			type = session.girl == 0 ? "Character Select" : "Map";
		}
		if (type.equals("Map")) {
			List<String> places = new ArrayList<>();
			places.add(Integer.toString(rows("place").size()));
			for (String[] place : rows("place")) {
				places.add(place[1]);
				places.add(place[2]);
			}
			answer.add(message(0, "Map", null, places.toArray(new String[0])));
		} else if (type.equals("Character Select")) {
			List<String> select = new ArrayList<>();
			select.add(rows("select").get(0)[1]);
			for (String[] girl : rows("girl")) {
				select.add(girl[1]);
			}
			answer.add(message(0, type, null, select.toArray(new String[0])));
		} else {
			log("no answer for " + type);
		}
	}

	List<String[]> rows(String section) {
		return data.getOrDefault(section, new ArrayList<>());
	}

	/** A message whose data are the fields, a line each. */
	static AssetLoader message(int kind, String type, String target, String... fields) {
		StringBuilder text = new StringBuilder();
		for (String field : fields) {
			text.append(field).append('\n');
		}
		return new AssetLoader(kind, type, text.toString().getBytes(StandardCharsets.UTF_8),
				target == null ? null : new String[] { target });
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(args.length > 1 ? args[1] : "stubs/standin/content.txt");
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 80);
	}
}
