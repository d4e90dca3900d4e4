// Stand-in for the app's back end (portal.example, notice.example, app-service.example), which
// cannot be had here: a JDK HttpServer on 127.0.0.1 port 80 that answers the version check, the
// notice count and file downloads from a data folder.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class BackendServer implements HttpHandler {
	private final File data;

	private BackendServer(File data) {
		this.data = data;
	}

	public static HttpServer start(File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/mobile/", new BackendServer(data));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			List<String> path = Arrays.asList(exchange.getRequestURI().getPath().split("/"));
			Properties release = new Properties();
			try (InputStream in = new FileInputStream(new File(data, "backend.properties"))) {
				release.load(in);
			}
			String token = md5(release.getProperty("token"));
			if (path.contains("files")) {
				sendFile(exchange, new File(data, "files/" + path.get(path.size() - 1)));
			} else if (path.contains("Version")) {
				send(exchange, !token.equals(after(path, "token")) ? "{\"retcode\":\"FAIL\"}"
						: "{\"retcode\":\"SUCC\",\"version\":\"" + release.getProperty("version")
								+ "\",\"downurl\":\"http://portal.example/mobile/files/" + release.getProperty("file") + "\"}");
			} else if (path.contains("noticeCount")) {
				send(exchange, !token.equals(after(path, "token")) ? "{\"retcode\":\"FAIL\"}"
						: "{\"retcode\":\"SUCC\",\"num\":\"" + countNotices(after(path, "userid")) + "\"}");
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static String after(List<String> path, String key) {
		int i = path.indexOf(key);
		return i >= 0 && i + 1 < path.size() ? path.get(i + 1) : "";
	}

	private int countNotices(String userId) throws IOException {
		File notices = new File(data, "notices.txt");
		int n = 0;
		if (notices.exists()) {
			for (String line : Files.readAllLines(notices.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith(userId + "\t"))
					n++;
			}
		}
		return n;
	}

	private static void send(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
