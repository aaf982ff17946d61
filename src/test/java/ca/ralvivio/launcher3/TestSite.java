package ca.ralvivio.launcher3;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An update site for the tests: an in-process HTTP server on a free loopback port, serving the
 * files of a folder and keeping the paths it was asked for.
 */
public class TestSite implements AutoCloseable {
	public final File root;
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The first requests, this many, are answered 503. */
	public volatile int failures;
	/** "Range: bytes=N-" is answered 206 with the bytes from N on; else, as python's http.server, 200 and all. */
	public volatile boolean ranges;
	private final HttpServer server;

	public TestSite(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File(root, path);
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = ranges && range != null ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			if (failures > 0) {
				failures--;
				exchange.sendResponseHeaders(503, -1);
			} else if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
				body = Arrays.copyOfRange(body, from, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public File write(String path, String content) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A loopback URL where nothing answers. */
	public static String deadUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
