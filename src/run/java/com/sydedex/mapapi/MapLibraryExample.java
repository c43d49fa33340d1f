package com.sydedex.mapapi;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.bihua.AppDriver;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.route.BusLineItem;
import com.sydedex.mapapi.route.BusLineQuery;
import com.sydedex.mapapi.route.BusLineSearchTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BusLineServer;
import standin.TileServer;

/**
 * The map library's example, run by the README in Robolectric: a bus line search against the
 * stand-in bus line server, and a MapView over the stand-in tile server in a window,
 * drawn and tapped.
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

		TileServer tileServer = new TileServer();
		final MapView map = new MapView(RuntimeEnvironment.getApplication(), tileServer.url(), null);
		map.setZoom(15);
		// Millionths of a degree: 39.905523 north, 116.394653 east.
		map.setCenter(new GeoPoint(39905523, 116394653));
		AppDriver.show(map, 512, 512);
		map.setHotPointReverseLookupListener(
				entity -> System.out.println("tapped " + entity.getText() + " at " + entity.getPoint()));
		// Waits until a tile's labels reach a drawn frame.
		AppDriver.await(() -> AppDriver.frame(map).contains("天安门"));
		// A tile's labels show as they arrive; the redraw that follows lays them out with their icons.
		final List<String> arrived = AppDriver.frame(map);
		// frame returns the same list until the map is invalidated, so a different list means a
		// redraw happened.
		AppDriver.await(() -> AppDriver.frame(map) != arrived);
		System.out.println("map labels drawn: " + AppDriver.frame(map));
		long now = SystemClock.uptimeMillis();
		// A down and an up at one point 10 ms apart make a tap; MapViewTest finds the 天安门 icon at
		// 230, 250.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 230, 250, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 230, 250, 0));
		map.destroy();
		tileServer.stop();
	}
}
