/*
 * Stand-in for the AdWired ad server, which is not rebuilt here. GET serves the files under a
 * folder (404 for a missing one); POST to any path answers 200, prints the body and keeps it, so
 * that a test in the same JVM can read it.
 *
 * Standalone: java stubs/adserver/AdServer.java 8080 stubs/ads
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AdServer {
	private final HttpServer server;
	private final Path folder;
	/** Each POST as {path, body}, in the order received. */
	private final List<String[]> posts = new ArrayList<>();

	private AdServer(int port, String folder) throws IOException {
		this.folder = Paths.get(folder).toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts serving a folder; port 0 takes a free port. */
	public static AdServer start(int port, String folder) throws IOException {
		return new AdServer(port, folder);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Bodies posted so far to the path, such as "/statistics". */
	public synchronized List<String> getPosts(String path) {
		List<String> bodies = new ArrayList<>();
		for (String[] post : posts) {
			if (post[0].equals(path)) {
				bodies.add(post[1]);
			}
		}
		return bodies;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if ("POST".equals(exchange.getRequestMethod())) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("POST " + path + " " + body);
			synchronized (this) {
				posts.add(new String[] { path, body });
			}
			send(exchange, 200, new byte[0]);
			return;
		}
		Path file = folder.resolve(path.substring(1)).normalize();
		if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		AdServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Ad server stand-in on http://localhost:" + server.getPort() + "/ serving " + server.folder);
	}
}
