// Stand-in for the outside ad and data servers and their Alipay page, and for the host of the ad
// images: a plain local replacement on 127.0.0.1, not the real service. It answers from what it
// is sent and what it holds. Run by hand: java stubs/StandInServer.java <port> [ad image folder]
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
	private static final String[] ROUTES = { "/adva/usrinfo/", "/idva/chgmnyva/", "/idva/svgoodsdk/",
			"/idva/sms/", "/idva/usraction/", "/idva/alipay/" };
	private final HttpServer server;
	private final File files;
	private final Map<String, Integer> balances = new HashMap<>();
	private final Map<String, List<String>> sent = new ConcurrentHashMap<>();
	/** Each request's path, followed by its Range header when it has one. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public StandInServer(int port, File files) throws IOException {
		this.files = files;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Every balance starts at 0 (unpaid); only a test sets one. */
	public synchronized void setBalance(String imei, int money) {
		balances.put(imei, money);
	}

	/** The goods, SMS and action requests kept for that imei, oldest first. */
	public List<String> sent(String imei) {
		return sent.getOrDefault(imei, List.of());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(range == null ? path : path + " " + range);
		for (String route : ROUTES) {
			if (path.startsWith(route)) {
				String data = new String(Base64.getDecoder().decode(path.substring(route.length())), UTF_8);
				send(exchange, 200, answer(route, data).getBytes(UTF_8));
				return;
			}
		}
		File file = new File(files, path);
		if (files == null || !file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		if (!m.matches()) {
			send(exchange, 200, body);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		send(exchange, 206, Arrays.copyOfRange(body, from, to + 1));
	}

	private synchronized String answer(String route, String data) {
		String imei = String.valueOf(field(data, "imei"));
		int balance = balances.getOrDefault(imei, 0);
		switch (route) {
		case "/adva/usrinfo/":
			return "{\"imei\":\"" + imei + "\",\"balance\":" + balance + "}";
		case "/idva/chgmnyva/":
			int money = Integer.parseInt(field(data, "money"));
			boolean paid = money <= balance;
			if (paid) {
				balances.put(imei, balance - money);
			}
			String message = paid ? "Success" : "Lackofbalance";
			return Base64.getEncoder().encodeToString(("{\"message\":\"" + message + "\"}").getBytes(UTF_8));
		case "/idva/alipay/":
			return "<html><body><p>Alipay recharge of " + field(data, "money")
					+ ": unpaid</p></body></html>";
		default:
			sent.computeIfAbsent(imei, k -> new CopyOnWriteArrayList<>()).add(data);
			return data;
		}
	}

	/** A top-level value of the request's JSON, unquoted, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
