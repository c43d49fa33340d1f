// Stand-in for the bus line server: it reads the request head and the BusLineRequest, finds the
// lines of buslines.txt by id, name or station (and city), pages them by number and batch, and
// answers a 4-byte length, the return code and a BusLineResponse.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sydedex.mapapi.route.BusLineProtoBuf.BusLine;
import com.sydedex.mapapi.route.BusLineProtoBuf.BusLineRequest;
import com.sydedex.mapapi.route.BusLineProtoBuf.BusLineResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusLineServer {
	private final List<String[]> lines = new ArrayList<String[]>();
	private final HttpServer server;

	public BusLineServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				BusLineServer.class.getResourceAsStream("buslines.txt"), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (!line.startsWith("#")) {
				lines.add(line.split("\t"));
			}
		}
		in.close();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bus", this::answer);
		server.start();
	}

	/** The host part of the server's address, "127.0.0.1:port". */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		BusLineRequest request = BusLineRequest.parseFrom(Arrays.copyOfRange(body, 4, body.length));
		String code = "000000";
		BusLineResponse.Builder response = BusLineResponse.newBuilder();
		if (!request.hasIds() && !request.hasBusName() && !request.hasStationName()) {
			code = "100001";
		} else {
			String city = URLDecoder.decode(request.getCityCode(), "GBK");
			List<String[]> found = new ArrayList<String[]>();
			for (String[] line : lines) {
				if ((city.equals("total") || city.equals(line[0]))
						&& (request.hasIds() ? line[1].equals(request.getIds())
								: request.hasBusName() ? line[2].contains(decode(request.getBusName()))
										: line[5].contains(decode(request.getStationName()) + ":"))) {
					found.add(line);
				}
			}
			int number = Integer.parseInt(request.getNumber());
			int first = (Integer.parseInt(request.getBatch()) - 1) * number;
			for (int i = first; i < Math.min(found.size(), first + number); i++) {
				response.addBusLine(busLine(found.get(i)));
			}
			response.setCount(found.size());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(4).putInt(code.length()).array());
		out.write(code.getBytes(StandardCharsets.US_ASCII));
		response.build().writeTo(out);
		exchange.sendResponseHeaders(200, out.size());
		OutputStream os = exchange.getResponseBody();
		out.writeTo(os);
		os.close();
	}

	private static String decode(String s) throws IOException {
		return URLDecoder.decode(s, "GBK");
	}

	private static BusLine busLine(String[] line) {
		String[] stations = line[5].split("\\|");
		StringBuilder xys = new StringBuilder();
		StringBuilder xml = new StringBuilder("<STATIONS>");
		for (int i = 0; i < stations.length; i++) {
			String[] station = stations[i].split("[:,]");
			xys.append(i == 0 ? "" : ",").append(station[1]).append(',').append(station[2]);
			xml.append("<STATION><DATA K=\"NAME\">").append(station[0])
					.append("</DATA><DATA K=\"XY_COORDS\">").append(station[1]).append(';').append(station[2])
					.append("</DATA><DATA K=\"STATION_NUM\">").append(i + 1).append("</DATA></STATION>");
		}
		xml.append("</STATIONS>");
		return BusLine.newBuilder().setLineId(line[1]).setName(line[2]).setBasicPrice(line[3]).setAir(line[4])
				.setFrontName(stations[0].split(":")[0])
				.setTerminalName(stations[stations.length - 1].split(":")[0])
				.setXys(xys.toString()).setStationdes(xml.toString()).build();
	}
}
