/*
 * Stand-in for the game's HTTP message router, a server that cannot be had
 * here. It keeps, for each client key, the messages sent to it, oldest first:
 *
 *   GET /router.send.php?clientkey=ME&targetkey=KEY&data=%xx%xx...
 *       queues the decoded bytes for KEY;
 *   GET /router.receive.php?clientkey=ME
 *       answers the oldest message queued for ME, or an empty body.
 *
 * Start: java -cp target/stubs router.MessageRouter PORT
 */
package router;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MessageRouter {

	/**
	 * Messages waiting for each client key.
	 */
	private static final Map<String, Queue<byte[]>> waiting = new HashMap<String, Queue<byte[]>>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/router.send.php", exchange -> {
			Map<String, String> query = query(exchange);
			synchronized (waiting) {
				waiting.computeIfAbsent(query.get("targetkey"), key -> new ArrayDeque<byte[]>())
						.add(query.get("data").getBytes("ISO-8859-1"));
			}
			answer(exchange, new byte[0]);
		});
		server.createContext("/router.receive.php", exchange -> {
			synchronized (waiting) {
				Queue<byte[]> messages = waiting.get(query(exchange).get("clientkey"));
				answer(exchange, messages == null || messages.isEmpty() ? new byte[0] : messages.remove());
			}
		});
		server.start();
		System.out.println("Message router on port " + args[0]);
	}

	/**
	 * @return the decoded parameters of the request, each byte a char
	 */
	private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			int equals = pair.indexOf('=');
			result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
		}
		return result;
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
