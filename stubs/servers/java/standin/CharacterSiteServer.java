// Stand-in for the three character sites the app reads (stroke data, word combinations,
// explanations), answering from characters.txt in the shape the app's regexes read. It serves as
// the HTTP proxy of the JVM: the app's URLs stay as written.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CharacterSiteServer {
	private final Map<String, String[]> characters = new HashMap<String, String[]>();
	private final HttpServer server;

	private CharacterSiteServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				CharacterSiteServer.class.getResourceAsStream("characters.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.startsWith("#")) {
				String[] row = line.split("\t");
				characters.put(row[0], row);
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** Starts the stand-in and makes it the JVM's HTTP proxy. */
	public static CharacterSiteServer startAsProxy() throws IOException {
		CharacterSiteServer site = new CharacterSiteServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.server.getAddress().getPort()));
		return site;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestURI().getHost();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = null;
		if ("www.fantizi5.com".equals(host) && "/bihua/h.asp".equals(path)) {
			String[] row = characters.get(fromHex(query.substring("font=".length())));
			body = row == null ? "" : row[1];
		} else if ("www.fantizi5.com".equals(host) && "/zuci/cha.asp".equals(path)) {
			String[] row = characters.get(URLDecoder.decode(query.substring("font=".length()), "UTF-8"));
			body = "<html><body><h1>组词</h1>";
			if (row != null) {
				body += "<div class=\"zucitab\"><table><tr>";
				for (String word : row[2].split(",")) {
					body += "<td class=\"zucilefttd\">" + word + "</td>";
				}
				body += "</tr></table></div>";
			}
			body += "</body></html>";
		} else if ("zidian.51240.com".equals(host) && path.endsWith("__zidianchaxun/")) {
			String[] row = characters.get(fromHex(path.substring(1, path.indexOf("__"))));
			body = "<html><body><div class=\"zi\">"
					+ (row == null ? "" : row[3] + "<a href=\"/more/\">更多</a><img src=\"/a.gif\"><br />")
					+ "</div></body></html>";
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** "e9a9ac" is 马: the UTF-8 bytes in hex, as the app writes them into its URLs. */
	private static String fromHex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
