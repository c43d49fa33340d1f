package com.sydedex.mapapi;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.bihua.AppDriver;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.map.MapView;
import com.sydedex.mapapi.route.BusLineItem;
import com.sydedex.mapapi.route.BusLineQuery;
import com.sydedex.mapapi.route.BusLineSearchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BusLineServer;
import standin.TileServer;

/**
 * The map library's example, run by the README in Robolectric: a bus line search against the
 * stand-in bus line server, and a MapView over the stand-in tile server, drawn and tapped.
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
		map.setCenter(new GeoPoint(39905523, 116394653));
		map.layout(0, 0, 512, 512);
		map.setHotPointReverseLookupListener(
				entity -> System.out.println("tapped " + entity.getText() + " at " + entity.getPoint()));
		AppDriver.await(() -> AppDriver.drawnTexts(map).contains("天安门"));
		Thread.sleep(300); // the tile workers measure the labels and load their icons
		System.out.println("map labels drawn: " + AppDriver.drawnTexts(map));
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 230, 250, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 230, 250, 0));
		map.destroy();
		tileServer.stop();
	}
}
