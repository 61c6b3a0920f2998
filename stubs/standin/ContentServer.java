/*
 * Stand-in for the game's content server, which is not part of this project: a small HTTP server
 * that answers each request the game sends with the messages that open the next screen, computed
 * from the request, the session's state and the data file content.txt. It also answers the
 * operator ping on port 80 and logs it. It knows no game rules beyond what the screens need.
 */
package standin;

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
		int score;
		/** The level reached in each minigame. */
		final Map<String, Integer> levels = new HashMap<>();
		/** Ids of the messages read, the dates gone on, the date planned (-1 none). */
		final java.util.Set<String> read = new java.util.HashSet<>();
		int dates;
		int scheduled = -1;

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
		AssetLoader request;
		try (InputStream in = exchange.getRequestBody()) {
			request = AssetLoader.read(in);
		}
		log(request.getType());
		List<AssetLoader> answer = new ArrayList<>();
		synchronized (sessions) {
			try {
				answer(request, sessions.get(exchange.getRequestHeaders().getFirst("Session")), answer);
			} catch (RuntimeException e) {
				log("failed: " + e);
				throw e;
			}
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
			answer.add(map());
		} else if (type.equals("Character Select")) {
			List<String> select = new ArrayList<>();
			select.add(rows("select").get(0)[1]);
			for (String[] girl : rows("girl")) {
				select.add(girl[1]);
			}
			answer.add(message(0, type, null, select.toArray(new String[0])));
		} else if (type.startsWith("Request ") && row("list", type.substring(8)) != null) {
			list(row("list", type.substring(8)), session, answer);
		} else if (type.endsWith(" Content") && !type.startsWith("Request ")) {
			String id = request.readString();
			String[] item = row("item", null, id);
			if (item == null) {
				item = date(session, Integer.parseInt(id) - 100);
			}
			answer.add(message(2, type, item[1], item(item, session)));
		} else if (type.endsWith(" Status Update")) {
			for (int count = request.readInt(); count > 0; count--) {
				session.read.add(request.readString());
			}
			String back = null;
			for (String[] list : rows("list")) {
				if (list[1].startsWith(type.startsWith("Request Email") ? "Email" : "SMS")) {
					answer.add(message(1, list[1], list[1]));
					back = list[2];
				}
			}
			// the box is saved, then left as its back request leaves it
			list(row("list", back.substring(8)), session, answer);
		} else if (type.equals("Request Content") || type.equals("Request Locker Item")
				|| type.equals("Request Gallery Picture")) {
			if (session.scheduled >= 0 && type.equals("Request Content")) {
				session.dates++;
				session.scheduled = -1;
			}
			answer.add(content(row("content", request.readString()), session));
		} else if (type.equals("Request Love Letter")) {
			List<String[]> options = rows("option");
			String[] letter = rows("letter").get(0);
			answer.add(message(0, "Love Letter", "Love Letter", "Love Letter", Integer.toString(options.size() + 1),
					letter[1]));
			answer.add(message(1, "Letter", "Love Letter", "-1", letter[2], "0"));
			for (String[] option : options) {
				answer.add(message(1, "Option", "Love Letter", option[1], option[2], option[3]));
			}
		} else if (type.equals("Request Result")) {
			String game = request.readString();
			int won = 0;
			for (int i = 0; i < 5; i++) {
				won += request.readInt();
			}
			session.score = Math.max(0, session.score + won);
			if (won > 0) {
				session.levels.put(game, Math.min(2, session.levels.getOrDefault(game, 0) + 1));
			}
			log("result " + won + ", score " + session.score);
			answer.add(status(session));
		} else if (type.equals("Request Minigame")) {
			String id = "";
			for (String field = request.readString(); !field.isEmpty(); field = request.readString()) {
				id = field;
			}
			String game = row("slot", "Game List", id)[3];
			answer.add(message(0, "Minigame", null, game, Integer.toString(session.levels.getOrDefault(game, 0)),
					Integer.toString(Math.max(0, session.girl - 1) % 2)));
		} else if (type.equals("Score")) {
			answer.add(map());
		} else if (type.equals("Request Generate Email")) {
			if (!invitationLocked(session) && session.scheduled < 0 && session.dates < 5) {
				session.scheduled = session.dates;
			}
			list(row("list", "Computer Email"), session, answer);
		} else {
			log("no answer for " + type);
		}
	}

	/** The map: the count of places, then a label, a request type and its data for each. */
	private AssetLoader map() {
		List<String> places = new ArrayList<>();
		places.add(Integer.toString(rows("place").size()));
		for (String[] place : rows("place")) {
			places.add(place[1]);
			places.add(place[2]);
			places.add(place[3]);
		}
		return message(0, "Map", null, places.toArray(new String[0]));
	}

	/** A list: the status, the list, then its rows. */
	private void list(String[] list, Session session, List<AssetLoader> answer) {
		List<AssetLoader> rows = new ArrayList<>();
		for (String[] menu : rows("menu")) {
			if (menu[1].equals(list[1])) {
				rows.add(message(1, menu[3], list[1], menu[2]));
			}
		}
		for (String[] item : rows("item")) {
			if (item[1].equals(list[1])) {
				rows.add(message(1, contentType(item[1]), list[1], item(item, session)));
			}
		}
		if (list[1].equals("Calendar") && session.scheduled >= 0) {
			rows.add(message(1, contentType("Calendar"), list[1], item(date(session, session.scheduled), session)));
		}
		for (String[] slot : rows("slot")) {
			if (slot[1].equals(list[1])) {
				boolean open = session.score >= Integer.parseInt(slot[4]);
				rows.add(message(1, open ? slot[5] : "Empty", list[1], slot[3], slot[2]));
			}
		}
		answer.add(status(session));
		answer.add(message(0, "List", list[1], list[1], Integer.toString(rows.size()), list[2]));
		answer.addAll(rows);
	}

	/**
	 * The content message: header, url, script, images (count, then each as bytes), next items
	 * (count, then type and data of each) and soft key labels (count, then each).
	 */
	private AssetLoader content(String[] content, Session session) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		String script = String.join("|", java.util.Arrays.copyOfRange(content, 7, content.length));
		String[] images = content[4].equals("-") ? new String[0] : content[4].split(",");
		lines(data, content[2], content[3].equals("-") ? "" : content[3], script.replace("%girl", girl(session)),
				Integer.toString(images.length));
		for (String image : images) {
			byte[] png = png(image);
			lines(data, Integer.toString(png.length));
			data.write(png, 0, png.length);
		}
		lines(data, "1", content[5], content[6], "2", "Back", "Next");
		return new AssetLoader(0, "Content", data.toByteArray(), null);
	}

	private static void lines(ByteArrayOutputStream data, String... fields) {
		for (String field : fields) {
			byte[] line = (field + "\n").getBytes(StandardCharsets.UTF_8);
			data.write(line, 0, line.length);
		}
	}

	/** A placeholder picture: "165x124:E8B0A0" is 165 by 124 pixels of that colour, framed. */
	private static byte[] png(String spec) {
		String[] size = spec.substring(0, spec.indexOf(':')).split("x");
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(Integer.parseInt(size[0]),
				Integer.parseInt(size[1]), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(Integer.parseInt(spec.substring(spec.indexOf(':') + 1), 16)));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(java.awt.Color.DARK_GRAY);
		g.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return png.toByteArray();
	}

	private static String contentType(String list) {
		return list.equals("Email Box") ? "Email Content" : list.equals("Calendar") ? "Calendar Content" : "SMS Content";
	}

	/** The fields of a message or date: id, read, from, time, text. */
	private String[] item(String[] item, Session session) {
		return new String[] { item[2], session.read.contains(item[2]) ? "1" : "0",
				item[3].replace("%girl", girl(session)), item[4], item[5].replace("%girl", girl(session)) };
	}

	/** The calendar row of the nth date: id 100 + n, on day n + 1 at 19:00. */
	private String[] date(Session session, int n) {
		return new String[] { "item", "Calendar", Integer.toString(100 + n), girl(session),
				Integer.toString(1140 + 1440 * n), rows("date").get(0)[1] };
	}

	private String girl(Session session) {
		return session.girl == 0 ? "" : rows("girl").get(session.girl - 1)[1];
	}

	/** Dates can be asked for once the email is read. */
	private boolean invitationLocked(Session session) {
		for (String[] item : rows("item")) {
			if (item[1].equals("Email Box") && !session.read.contains(item[2])) {
				return true;
			}
		}
		return false;
	}

	private AssetLoader status(Session session) {
		boolean mail = false;
		boolean sms = false;
		for (String[] item : rows("item")) {
			boolean unread = !session.read.contains(item[2]);
			mail |= unread && item[1].equals("Email Box");
			sms |= unread && item[1].equals("SMS Box Inbox");
		}
		return message(0, "Status", null, flag(mail), flag(sms), flag(invitationLocked(session)),
				Integer.toString(session.dates < 5 ? session.dates : -1), Integer.toString(session.scheduled));
	}

	private static String flag(boolean on) {
		return on ? "1" : "0";
	}

	/** The row of the section whose fields from the second on start with the keys (null matches any). */
	String[] row(String section, String... keys) {
		for (String[] row : rows(section)) {
			boolean match = true;
			for (int i = 0; i < keys.length; i++) {
				match &= keys[i] == null || keys[i].equals(row[i + 1]);
			}
			if (match) {
				return row;
			}
		}
		return null;
	}

	List<String[]> rows(String section) {
		return data.getOrDefault(section, new ArrayList<>());
	}

	/** A message whose data are the fields, a line each. */
	static AssetLoader message(int kind, String type, String target, String... fields) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		lines(data, fields);
		return new AssetLoader(kind, type, data.toByteArray(), target == null ? null : new String[] { target });
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(args.length > 1 ? args[1] : "stubs/standin/content.txt");
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 80);
	}
}
