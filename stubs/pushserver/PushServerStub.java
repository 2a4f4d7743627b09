// A plain stand-in, for tests and the run only, for the outside servers that PSService talks to: the push
// server (psgetdata.php, psgetgroup.php), its store-news script (psgetpmdata.php) and the analytics collector
// (collect). It answers from files in a data folder: psgetdata.txt, group-<group>.txt, news-<package>.txt;
// prints each request that it gets, and answers 404 where it has no file. The JVM's HTTP proxy points at it.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServerStub {

	/** Each request, decoded: "http://host/path?query". */
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	private final HttpServer server;
	private final Path data;

	public PushServerStub(int port, Path data) throws IOException
	{
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String request = "http://" + uri.getHost() + uri.getPath() + "?" + uri.getQuery();
		System.out.println("stand-in: " + exchange.getRequestMethod() + " " + request);
		requests.add(request);
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(uri.getQuery()).split("&"))
		{
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, Math.max(eq, 0)), pair.substring(eq + 1));
		}
		String q = query.getOrDefault("q", "");
		Path file = switch (uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1)) {
			case "psgetdata.php" -> data.resolve("psgetdata.txt");
			case "psgetgroup.php" -> data.resolve("group-" + query.get("psgroup") + ".txt");
			case "psgetpmdata.php" -> data.resolve("news-" + q.substring(q.indexOf("id=") + 3) + ".txt");
			default -> null;
		};
		byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file)
				: uri.getPath().endsWith("/collect") ? new byte[0] : null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) exchange.getResponseBody().write(body);
		exchange.close();
	}
}
