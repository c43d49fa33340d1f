/*
 * Runs BusLineSearchTask end to end against a local HTTP server, and also runs its response parser
 * on its own. Each test gets a fresh server in start, which stop shuts down afterwards, and the
 * expected lines come from that server's buslines.txt resource. The parse helper builds the
 * server's reply shape by hand (a 4-byte big-endian length, the code "000000", then a
 * BusLineResponse) and passes it to loadData, so parsing edge cases need no network.
 */
package com.sydedex.mapapi.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.SydeDexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BusLineServer;

@RunWith(RobolectricTestRunner.class)
public class BusLineSearchTaskTest {
	private BusLineServer server;

	@Before
	public void start() throws Exception {
		server = new BusLineServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private BusLineSearchTask task(String text, String category, String city) {
		return new BusLineSearchTask(new BusLineQuery(text, category, city), null, server.host(), "/bus", "http://");
	}

	private static String names(ArrayList<BusLineItem> lines) {
		StringBuilder s = new StringBuilder();
		for (BusLineItem line : lines) {
			s.append(line.getName()).append(' ');
		}
		// trim removes the space after the last name, so one line gives "1路" and an empty list
		// gives "".
		return s.toString().trim();
	}

	@Test
	public void searchByNameGivesTheLineOfTheCityWithStations() throws Exception {
		ArrayList<BusLineItem> lines = task("1路", "bus_line_name", "北京").GetData();
		assertEquals("1路", names(lines));
		BusLineItem line = lines.get(0);
		assertEquals("110100013710", line.getLineId());
		assertEquals(1.0f, line.getBasicPrice(), 0);
		BusLineItem.BusStationItem station = line.getStations().get(1);
		assertEquals("天安门东", station.getStationName());
		assertEquals(2, station.getStationNum());
		// Coordinates are degrees times one million, so latitude 39.907 becomes 39907000.
		assertEquals(39907000, station.getStationCoord().getLatitudeE6());
		assertEquals(116401000, station.getStationCoord().getLongitudeE6());
		assertEquals(116495000, line.getXys().get(2).getLongitudeE6());
	}

	@Test
	public void searchByStationPagesAndCounts() throws Exception {
		assertEquals("1路 52路", names(task("天安门东", "bus_line_station", "北京").GetData()));
		// With a null city the search spans all cities, so a line name that exists in two cities
		// comes back twice.
		assertEquals("1路 1路", names(task("1路", "bus_line_name", null).GetData()));

		BusLineSearchTask second = task("天安门东", "bus_line_station", "北京");
		// The server starts at index (batch − 1) × number = (2 − 1) × 1 = 1, so it returns only
		// the second match, 52路, while count still reports both matches.
		second.setPageSize(1);
		second.setBatch(2);
		assertEquals("52路", names(second.GetData()));
		assertEquals(2, second.getCount());
	}

	@Test
	public void errorCodeThrows() {
		try {
			// This category fills none of id, bus name or station name, so the server answers code
			// 100001, and GetData throws with that code in the message.
			task("1路", "bus_line_other", "北京").GetData();
			fail();
		} catch (SydeDexException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("100001"));
		}
	}

	private static ArrayList<BusLineItem> parse(BusLineProtoBuf.BusLine line) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The length 6 counts the six ASCII characters of the return code that follow.
		out.write(new byte[] { 0, 0, 0, 6 });
		out.write("000000".getBytes("US-ASCII"));
		BusLineProtoBuf.BusLineResponse.newBuilder().addBusLine(line).build().writeTo(out);
		// Host, path and scheme stay empty because loadData is called directly and nothing is
		// fetched.
		BusLineSearchTask task = new BusLineSearchTask(new BusLineQuery("", "bus_line_name", null), null, "", "", "");
		return task.loadData(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void coordinatesAreLongitudeFirstAndABadNumberRepeatsThePoint() throws Exception {
		// The pair (116.1, 39.1) is read longitude first. "x,39.2" does not parse and, as
		// asserted, gives that same point again. The lone 116.3 has no partner and adds nothing,
		// which leaves two points.
		ArrayList<GeoPoint> xys = parse(BusLineProtoBuf.BusLine.newBuilder().setXys("116.1,39.1,x,39.2,116.3").build())
				.get(0).getXys();
		assertEquals(2, xys.size());
		assertEquals(39100000, xys.get(1).getLatitudeE6());
		assertEquals(116100000, xys.get(1).getLongitudeE6());
	}

	@Test
	public void stationsTakeTheFirstAttributeAndStopAtABadCoordinate() throws Exception {
		// The first station's name is read even though the tag has an extra attribute. Its
		// STATION_NUM "x" gives 0 and it has no coordinates, so its coordinate is null. The second
		// station's "116.5" has no latitude, so reading stops there and neither 乙 nor 丙 is kept.
		String xml = "<STATIONS>outside<STATION><DATA K=\"NAME\" X=\"SPELL\">甲</DATA><DATA K=\"STATION_NUM\">x</DATA>"
				+ "</STATION><STATION><DATA K=\"NAME\">乙</DATA><DATA K=\"XY_COORDS\">116.5</DATA></STATION>"
				+ "<STATION><DATA K=\"NAME\">丙</DATA></STATION></STATIONS>";
		ArrayList<BusLineItem.BusStationItem> stations = parse(
				BusLineProtoBuf.BusLine.newBuilder().setStationdes(xml).build()).get(0).getStations();
		assertEquals(1, stations.size());
		assertEquals("甲", stations.get(0).getStationName());
		assertEquals(0, stations.get(0).getStationNum());
		assertNull(stations.get(0).getStationCoord());

		// Newlines and indentation between tags are tolerated, and "116.4;39.9" is
		// longitude;latitude.
		xml = "<STATIONS>\n<STATION>\n <DATA K=\"NAME\">丁</DATA>\n <DATA K=\"XY_COORDS\">116.4;39.9</DATA>\n</STATION>\n</STATIONS>";
		stations = parse(BusLineProtoBuf.BusLine.newBuilder().setStationdes(xml).build()).get(0).getStations();
		assertEquals(1, stations.size());
		assertEquals("丁", stations.get(0).getStationName());
		assertEquals(39900000, stations.get(0).getStationCoord().getLatitudeE6());
	}
}
