// Stand-in for the game's servers (passport API, payment channel list, Google Play coin callback and
// MOL payment service), for the tests and the example: one HTTP server on 127.0.0.1, state in memory.
package gameserver;

import com.alterio.sdk.util.UtilMD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer implements HttpHandler {
	/** The keys the SDK signs Google coin requests and MOL payments with. */
	static final String PAY_SIGN_KEY = "YOUR_PAY_SIGN_KEY";
	static final String MOL_SIGN_KEY = "YOUR_MOL_SIGN_KEY";

	private final HttpServer server;
	private final String base;
	/** Accounts by name: password MD5, UId, Sign. */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	private final Set<String> credited = ConcurrentHashMap.newKeySet();

	/** Starts the servers on 127.0.0.1 at the port of the given URL (one of the SDK's resource URLs). */
	public static GameServer start(String url) throws IOException {
		return new GameServer(new URL(url).getPort());
	}

	private GameServer(int port) throws IOException {
		base = "http://127.0.0.1:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(exchange.getRequestBody());
		String body;
		try {
			if (path.endsWith("/Register") || path.endsWith("/Login")) {
				body = account(path.endsWith("/Register"), form).toString();
			} else if (path.endsWith("/channels.xml")) {
				body = new String(Files.readAllBytes(Paths.get("stubs/server/channels.xml")), StandardCharsets.UTF_8);
			} else if (path.endsWith("/GoogleCallback")) {
				body = new JSONObject().put("result", googleCoins(form)).toString();
			} else if (path.endsWith("/payments")) {
				body = molPayment(form).toString();
			} else if (path.contains("/mol/page/")) {
				body = "<html><head><title>OSTopUp</title></head><body>Top up</body></html>";
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Register creates the account; Login checks its password and, when given, its Sign. */
	private JSONObject account(boolean register, Map<String, String> form) throws Exception {
		String name = form.get("UserName");
		String password = form.get("Password");
		if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
			return new JSONObject().put("Message", "Account name and password are required.");
		}
		String[] account = accounts.get(name);
		if (register) {
			if (account != null) {
				return new JSONObject().put("Message", "This account name is taken.");
			}
			String uid = String.valueOf(100001 + accounts.size());
			account = new String[] {password, uid, UtilMD5.getMD5(uid + ":" + name + ":" + PAY_SIGN_KEY)};
			accounts.put(name, account);
		} else if (account == null || !account[0].equals(password)
				|| (form.containsKey("Sign") && !account[2].equals(form.get("Sign")))) {
			return new JSONObject().put("Message", "Wrong account name or password.");
		}
		return new JSONObject().put("UId", account[1]).put("Token", UtilMD5.getMD5(account[2] + System.nanoTime()))
				.put("ChangedPassword", "1").put("BindType", "0").put("UserType", "1").put("Sign", account[2]);
	}

	/** 0: credited; 4: this store order was credited before; 1: bad sign. */
	private int googleCoins(Map<String, String> form) {
		String sign = UtilMD5.getMD5(form.get("OrderId") + form.get("ThirdOrderId") + form.get("Puid")
				+ form.get("Price") + form.get("Gamecoins") + PAY_SIGN_KEY);
		if (!sign.equals(form.get("Sign"))) {
			return 1;
		}
		return credited.add(form.get("ThirdOrderId")) ? 0 : 4;
	}

	/** Checks the signature (the posted values sorted by name, then the key) and answers the payment page. */
	private JSONObject molPayment(Map<String, String> form) throws Exception {
		Map<String, String> sorted = new TreeMap<String, String>(form);
		String signature = sorted.remove("signature");
		StringBuilder signed = new StringBuilder();
		for (String value : sorted.values()) {
			signed.append(value);
		}
		if (!UtilMD5.getMD5(signed + MOL_SIGN_KEY).equals(signature)) {
			return new JSONObject().put("message", "Invalid signature");
		}
		return new JSONObject().put("paymentUrl", base + "/mol/page/" + form.get("referenceId"));
	}

	private static Map<String, String> parseForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
