/*
 * Keeps one shared instance wrapping the system LocationManager and the MapLocationManager built
 * from it. Only the first getInstance stores the key as the licence; later calls ignore their key
 * and context. Subscriptions go to MapLocationManager, and the first one starts a thread running
 * it. destory tears this down and clears the singleton, so the next getInstance builds everything
 * again.
 */
package com.sydedex.mapapi.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

import com.sydedex.mapapi.core.CoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 位置服务入口：Android 的定位提供者加上 "lbs"，订阅都交给 MapLocationManager。
 */
public class LocationManagerProxy {

	public static final String LBS_PROVIDER = "lbs";

	private static LocationManagerProxy instance = null;
	private LocationManager locationManager = null;
	private MapLocationManager mapLocationManager = null;
	private Thread worker = null;

	/**
	 * 获取 LocationManagerProxy 实例，key 作为授权码交给 CoreUtil。
	 */
	public static synchronized LocationManagerProxy getInstance(Context context, String key) {
		if (instance == null) {
			CoreUtil.setLicence(key);
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	private LocationManagerProxy(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mapLocationManager = MapLocationManager.getInstance(context, locationManager);
	}

	public List<String> getProviders(boolean enabledOnly) {
		// Copied into a new list so the extra provider can be appended; "lbs" is added even when
		// enabledOnly is true.
		List<String> providers = new ArrayList<String>(locationManager.getProviders(enabledOnly));
		providers.add(LBS_PROVIDER);
		return providers;
	}

	public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		mapLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		if (worker == null) {
			worker = new Thread(mapLocationManager);
			worker.start();
		}
	}

	public void removeUpdates(LocationListener listener) {
		mapLocationManager.removeLocationUpdates(listener);
	}

	/**
	 * 停止定位线程并释放，之后需重新 getInstance。
	 */
	public synchronized void destory() {
		mapLocationManager.destroy();
		worker = null;
		instance = null;
	}
}
