/*
 * Stand-in for the resource server that the client API talks to, which cannot be had here;
 * on the JDK's com.sun.net.httpserver alone. POST /token gives a token once its UserLogin
 * challenge is answered with a given user; /protected/ wants that token; /gateway/ wants the
 * cookie of POST /gateway/login; anything else echoes the request as JSON.
 * Run alone: java stubs/server/ResourceServer.java PORT USER:PASSWORD...
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path from one handler on a cached thread pool, trying the branches in order: the
 * token POST, then the bearer check on /protected/, then the gateway login POST, then the cookie
 * check on /gateway/, and otherwise the echo. Users come from USER:PASSWORD arguments, split at
 * the first colon and fixed once the server is built. Tokens and sessions are random UUIDs held
 * only in memory, in concurrent sets that nothing removes from, so they last until the process
 * ends. A failed gateway login still answers 200, with the login form. The challenge header is
 * read by a small JSON reader that keeps numbers and literals as text.
 */
public class ResourceServer {

	private static final String LOGIN_PAGE = "<form method=\"post\" action=\"/gateway/login\"><input name=\"username\">"
			+ "<input name=\"password\" type=\"password\"><input type=\"submit\"></form>";
	private static final Pattern SESSION = Pattern.compile("(?:^|;) *gateway=([^;]*)");

	private final Map<String, String> users = new HashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public ResourceServer(int port, String... users) throws IOException {
		for (String user : users) {
			String[] parts = user.split(":", 2);
			this.users.put(parts[0], parts[1]);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new ResourceServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = exchange.getRequestMethod().equals("POST");
		String body = read(exchange.getRequestBody());
		if (path.equals("/token") && post) {
			String answer = exchange.getRequestHeaders().getFirst("X-Challenge-Answer");
			Object login = answer == null ? null : ((Map<?, ?>) parseJson(answer, new int[1])).get("UserLogin");
			if (login instanceof Map && isUser(((Map<?, ?>) login).get("username"), ((Map<?, ?>) login).get("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				respond(exchange, 200, "application/json", "{\"access_token\":" + quote(token) + ",\"scope\":" + quote(parseForm(body).get("scope")) + "}");
			} else {
				respond(exchange, 401, "application/json", "{\"challenges\":{\"UserLogin\":{\"errorMsg\":"
						+ (answer == null ? "null" : "\"Wrong username or password\"") + "}}}");
			}
		} else if (path.startsWith("/protected/") && !tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
			respond(exchange, 401, "text/plain", "A token is wanted");
		} else if (path.equals("/gateway/login") && post) {
			Map<String, String> form = parseForm(body);
			if (isUser(form.get("username"), form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "gateway=" + session + "; Path=/");
				respond(exchange, 200, "text/plain", "logged in");
			} else {
				respond(exchange, 200, "text/html", LOGIN_PAGE);
			}
		} else if (path.startsWith("/gateway/") && !hasSession(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")))) {
			respond(exchange, 200, "text/html", LOGIN_PAGE);
		} else {
			StringBuilder headers = new StringBuilder();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.append(headers.length() == 0 ? "" : ",").append(quote(header.getKey())).append(':').append(quote(String.join(", ", header.getValue())));
			}
			respond(exchange, 200, "application/json", "{\"method\":" + quote(exchange.getRequestMethod()) + ",\"path\":" + quote(path)
					+ ",\"query\":" + quote(exchange.getRequestURI().getRawQuery()) + ",\"headers\":{" + headers + "},\"body\":" + quote(body) + "}");
		}
	}

	private boolean isUser(Object username, Object password) {
		return password != null && password.equals(users.get(username));
	}

	private boolean hasSession(String cookie) {
		Matcher session = SESSION.matcher(cookie);
		return session.find() && sessions.contains(session.group(1));
	}

	private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
		}
		return form;
	}

	private static String quote(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return quoted.append('"').toString();
	}

	/** Reads the JSON value at pos[0]: an object as a Map, a string as a String, other values as their text. */
	private static Object parseJson(String json, int[] pos) {
		while (Character.isWhitespace(json.charAt(pos[0]))) {
			pos[0]++;
		}
		char c = json.charAt(pos[0]++);
		if (c == '{') {
			Map<String, Object> object = new HashMap<String, Object>();
			for (Object key; !"}".equals(key = parseJson(json, pos));) {
				parseJson(json, pos); // the colon
				object.put((String) key, parseJson(json, pos));
			}
			return object;
		}
		StringBuilder text = new StringBuilder();
		if (c == '"') {
			while ((c = json.charAt(pos[0]++)) != '"') {
				if (c == '\\') {
					c = json.charAt(pos[0]++);
					int escape = "bfnrtu".indexOf(c);
					c = escape < 0 ? c : escape < 5 ? "\b\f\n\r\t".charAt(escape) : (char) Integer.parseInt(json.substring(pos[0], pos[0] += 4), 16);
				}
				text.append(c);
			}
			return text.toString();
		}
		if (c == ',') { // between members: the next one
			return parseJson(json, pos);
		}
		for (text.append(c); ",:}".indexOf(c) < 0 && ",:} \t\r\n".indexOf(json.charAt(pos[0])) < 0; pos[0]++) {
			text.append(json.charAt(pos[0]));
		}
		return text.toString();
	}
}
