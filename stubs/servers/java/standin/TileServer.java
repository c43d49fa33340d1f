// Stand-in for the map tile server: it answers each tile from tiles.txt. GET /tile?x=&y=&z=&t=
// with t=l gives the label rows of tile x, y, z; t=b up to zoom 13 gives the tile as a PNG in its
// colour, above zoom 13 the colour rows of every tile under x, y, z.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TileServer {
	private final String[] rows;
	private final HttpServer server;
	/** Milliseconds each label answer waits, as a slow server's would. */
	public volatile int labelDelay = 0;

	public TileServer() throws IOException {
		InputStream in = TileServer.class.getResourceAsStream("tiles.txt");
		rows = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tile", this::answer);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/tile";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			q.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		int x = Integer.parseInt(q.get("x"));
		int y = Integer.parseInt(q.get("y"));
		int z = Integer.parseInt(q.get("z"));
		boolean bitmap = "b".equals(q.get("t"));
		StringBuilder text = new StringBuilder();
		String color = "#F0EDE5";
		for (String line : rows) {
			String[] row = line.split("\t");
			if (line.startsWith("#") || row.length < 5) {
				continue;
			}
			int rz = Integer.parseInt(row[0]);
			boolean under = rz >= z && Integer.parseInt(row[1]) >> (rz - z) == x && Integer.parseInt(row[2]) >> (rz - z) == y;
			if (bitmap ? under && row[3].equals("B") : rz == z && under && !row[3].equals("B")) {
				text.append(line).append('\n');
				color = rz == z ? row[4] : color;
			}
		}
		if (!bitmap) {
			try {
				Thread.sleep(labelDelay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
		if (bitmap && z <= 13) {
			BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(Color.decode(color));
			g.fillRect(0, 0, 256, 256);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			body = png.toByteArray();
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
