/*
 * Stand-in for the app's backend (not part of the app). It serves, from the files in DIR, what the
 * app loads at start and per page: the global style, the style of each page node, the cache list
 * and the pages and images. Run: java stubs/AppcloudServer.java PORT DIR   (listens on 127.0.0.1)
 *
 *   GET <any path>?...node=NAME...  DIR/nodes/NAME.json (404 if absent or NAME is not a plain name)
 *   GET /cachelist                  {"lastModified":"<newest mtime, epoch ms, of DIR/theme.json and DIR/nodes/*>"}
 *   GET /<path>                     the file DIR/<path> (global style /theme.json, pages, images)
 *   other methods                   405
 *
 * In .json answers "{{root}}" becomes http://<Host header>/, so the data names no address.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Executors;

public class AppcloudServer {
	private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
			"html", "text/html; charset=utf-8", "js", "application/javascript; charset=utf-8",
			"css", "text/css; charset=utf-8", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif");
	private static File dir;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/AppcloudServer.java PORT DIR");
			System.exit(2);
		}
		dir = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", AppcloudServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("serving " + dir + " on http://127.0.0.1:" + args[0] + "/");
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = answer(ex);
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8), null);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	private static int answer(HttpExchange ex) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			return send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8), null);
		}
		String node = nodeParam(ex.getRequestURI().getRawQuery());
		String path = ex.getRequestURI().getPath();
		File file;
		if (node != null) {
			boolean plain = node.length() > 0 && !node.contains("/") && !node.contains("\\") && !node.contains("..");
			file = plain ? new File(dir, "nodes/" + node + ".json") : null;
		} else if (path.equals("/cachelist")) {
			long newest = new File(dir, "theme.json").lastModified();
			File[] nodes = new File(dir, "nodes").listFiles();
			for (File f : nodes == null ? new File[0] : nodes) {
				newest = Math.max(newest, f.lastModified());
			}
			String body = "{\"lastModified\":\"" + newest + "\"}";
			return send(ex, 200, TYPES.get("json"), body.getBytes(StandardCharsets.UTF_8), null);
		} else {
			file = new File(dir, path).getCanonicalFile();
			if (!file.toPath().startsWith(dir.toPath())) {
				file = null;
			}
		}
		if (file == null || !file.isFile()) {
			return send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), null);
		}
		String name = file.getName();
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		byte[] body = Files.readAllBytes(file.toPath());
		if (ext.equals("json")) {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + ex.getLocalAddress().getPort();
			}
			body = new String(body, StandardCharsets.UTF_8).replace("{{root}}", "http://" + host + "/")
					.getBytes(StandardCharsets.UTF_8);
		}
		String type = TYPES.getOrDefault(ext, "application/octet-stream");
		return send(ex, 200, type, body, Instant.ofEpochMilli(file.lastModified()));
	}

	// the value of the last "node" parameter of the query, or null
	private static String nodeParam(String rawQuery) {
		String node = null;
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				if (pair.startsWith("node=")) {
					node = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
				}
			}
		}
		return node;
	}

	private static int send(HttpExchange ex, int status, String type, byte[] body, Instant lastModified)
			throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (lastModified != null) {
			ex.getResponseHeaders().set("Last-Modified",
					DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atOffset(ZoneOffset.UTC)));
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
		return status;
	}
}
