// Stand-in for the forecast server (forecast-host.example), which can't be had here.
// Serves GET /accu/<city>/parse.php on loopback with <data folder>/<city>.xml, 404 when there is none.
// Start: java stubs/forecast/ForecastServer.java [port] [data folder]; the app reaches it through
// the proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
package forecast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForecastServer {
	private static final Pattern PATH = Pattern.compile("/accu/([^/]+)/parse\\.php");

	// starts the server on a loopback port (0: any free one) for the files in dataDir
	public static HttpServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// a proxied request holds the whole URL: its path is what counts
			Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
			File file = new File(dataDir, m.matches() ? m.group(1) + ".xml" : "");
			boolean found = m.matches() && file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/forecast");
		HttpServer server = start(port, dataDir);
		System.out.println("forecast stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", data " + dataDir);
	}
}
