package com.sydedex.mapapi;

import com.sydedex.mapapi.route.BusLineItem;
import com.sydedex.mapapi.route.BusLineQuery;
import com.sydedex.mapapi.route.BusLineSearchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BusLineServer;

/**
 * The map library's example, run by the README in Robolectric: a bus line search against the
 * stand-in bus line server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLibraryExample {

	@Test
	public void run() throws Exception {
		BusLineServer busServer = new BusLineServer();
		BusLineSearchTask search = new BusLineSearchTask(new BusLineQuery("1路", "bus_line_name", "北京"), null,
				busServer.host(), "/bus", "http://");
		for (BusLineItem line : search.GetData()) {
			System.out.println(line.getName() + " (" + line.getLineId() + "), " + line.getBasicPrice() + " 元:");
			for (BusLineItem.BusStationItem station : line.getStations()) {
				System.out.println("  " + station.getStationNum() + ". " + station.getStationName() + " "
						+ station.getStationCoord());
			}
		}
		busServer.stop();
	}
}
