package com.sydedex.mapapi.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.autonavi.aps.api.APSFactory;
import com.autonavi.aps.api.IAPS;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.CoreUtil;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 位置管理类
 *
 */
public class MapLocationManager implements Runnable {

	private IAPS apsClient = null;
	private static MapLocationManager instance = null;
	private LocationHandler handler = null;
	private volatile boolean running = true;
	private volatile Thread workerThread = null;
	private CopyOnWriteArrayList<LocationRequest> requests = null;
	private static int MSG_UPDATE_LISTENER = 100;
	private static int MSG_START_GPS = 101;
	private static int MSG_ADD_LISTENER = 102;
	private static int MSG_REMOVE_LISTENER = 103;
	Location lastLocation = null;
	private GpsState gpsState = null;
	private long loopIntervalMs = 800;
	private boolean gpsRequested = false;
	private Context context;
	LocationManager locationManager;
	
	
	 /**
     * 获取 MapLocationManager 实例。
     */
	public static synchronized MapLocationManager getInstance(Context context, LocationManager mag) {
		if (instance == null) {
			instance = new MapLocationManager(context, mag);
		}
		return instance;
	}

	private MapLocationManager(Context context, LocationManager mag) {
		
		this.context = context;
		this.locationManager = mag;
		handler = new LocationHandler(this);
		requests = new CopyOnWriteArrayList<LocationRequest>();

		try {
			apsClient = APSFactory.getInstance(context.getApplicationContext());
			apsClient.setProductName("sydedex_api");
			apsClient.setLicence(CoreUtil.getLicence());
			apsClient.setPackageName("com.sydedex.mapapi");
			apsClient.setKey("YOUR_APS_KEY");
			apsClient.setOpenGps(true);
		} catch (Exception e) {
		}
	}

	/**
	 * 清理掉一些变量
	 */
	public void destroy() {
		running = false;
		if (workerThread != null) {
			workerThread.interrupt();
			try {
				workerThread.join(40);
			} catch (InterruptedException e) {
				// ignored while shutting down
			} finally {
				workerThread = null;
			}
		}

		if (null != locationManager) {
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		if (null != handler) {
			handler.removeMessages(MSG_UPDATE_LISTENER);
			handler.removeMessages(MSG_START_GPS);
			handler.removeMessages(MSG_REMOVE_LISTENER);
			handler.removeMessages(MSG_ADD_LISTENER);
		}
		if (null != requests) {
			requests.clear();
		}
		if (apsClient != null)
			try {
				apsClient.onDestroy();
			} catch (Exception e) {
			}
		apsClient = null;
		instance = null;
		handler = null;
		gpsState = null;
	}

	 /**
     * 注册位置更新监听器 LocationListener。
     * 
     * @param provider
     *            数据提供者
     * @param minTime
     *            数据更新的频率
     * @param minDistance
     *            相隔多少距离更新
     * @param listener
     *            位置变动监听
     */
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		LocationRequest lr = new LocationRequest(provider, minTime,
				minDistance, listener);
		Message msg = handler.obtainMessage();
		msg.what = MSG_ADD_LISTENER;
		msg.obj = lr;
		handler.sendMessage(msg);
	}

	/**
	 * 移除指定的 LocationListener。
	 * 
	 * @param listener
	 *            位置变动监听
	 */
	public void removeLocationUpdates(LocationListener listener) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_REMOVE_LISTENER;
		msg.obj = listener;
		handler.sendMessage(msg);
	}

	 /**
     * 返回保存的上一次位置。
     * 
     * @return 保存的位置
     */
	public Location getLastLocation() {
		return CoreUtil.loadLocation(context);
	}

	public void run() {
		while (running) {
			workerThread = Thread.currentThread();
			synchronized (requests) {
				for (LocationRequest request : requests) {
					if (request != null) {
						if (request.provider.equals(LocationManager.GPS_PROVIDER)) {
							boolean gpsEnabled = locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER);

							if (gpsEnabled) {
								// if gps is enabled, start gps updates and
								// track the satellites
								if (!gpsRequested) {

									if (gpsState != null) {
										gpsState = null;
									}
									gpsState = new GpsState();

									Message msg = handler.obtainMessage();
									msg.what = MSG_START_GPS;
									msg.obj = request;
									handler.sendMessage(msg);
									continue;
								} else {
									// if we are requesting GPS updates then we
									// either use gps location or the
									// network location
									if (gpsState != null
											&& gpsState.fixedSatellites > 3) {
										deliverGpsLocation(request);
										try {
											Thread.sleep(200);
										} catch (Exception e) {
											Thread.currentThread().interrupt();
										}
										continue;
									} else {
										// otherwise we just use the network
										// location
										deliverLocation(request, false);
									}
								}
							} else {
								// gps is disabled, use the network location
								deliverLocation(request, false);
							}
						} else {
							deliverLocation(request, true);
						}

						try {
							Thread.sleep(loopIntervalMs);
						} catch (Exception e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		}
	}

	
	/**
	 * 将最后一次 GPS 位置经 GeoPoint 转换后发送给请求的监听器
	 * @param request
	 */
	private void deliverGpsLocation(LocationRequest request) {

		if (lastLocation == null) {
			return;
		}
		long currentTimeMillis = SystemClock.elapsedRealtime();

		if (request != null) {
			if (currentTimeMillis - request.lastUpdateTime >= request.minTime) {
				request.stale = true;
			}

			if (request.stale) {
				GeoPoint geo = null;
				try {
					geo = new GeoPoint(lastLocation.getLatitude(), lastLocation
							.getLongitude(), context, CoreUtil.getGeoPointKey());

				} catch (Exception e) {
					request.stale = true;
				} finally {
					if (geo != null && (handler != null)) {
						request.stale = false;
						request.lastUpdateTime = currentTimeMillis;

						Location location = new Location(lastLocation);

						location.setLatitude(CoreUtil.fromE6(geo.getLatitudeE6()));
						location.setLongitude(CoreUtil.fromE6(geo.getLongitudeE6()));
						location.setProvider(LocationManager.GPS_PROVIDER);
						location.setAccuracy(lastLocation.getAccuracy());

						Message msg = handler.obtainMessage();
						request.lastLocation = location;
						msg.what = MSG_UPDATE_LISTENER;
						msg.obj = request;
						handler.sendMessage(msg);

						CoreUtil.saveLocation(context, location);
					}
				}
			}
		}
	}

	/**
	 * 通过 APS 获取当前位置并发送给请求的监听器
	 * 
	 * @param request
	 * @param lowPriority
	 */
	private void deliverLocation(LocationRequest request, boolean lowPriority) {
		// low priority requests are updated at most every 2000 ms
		long minTime = request.minTime;
		if (lowPriority) {
			minTime = minTime < 2000 ? 2000
					: minTime;
		}
		
		long currentTimeMillis = SystemClock.elapsedRealtime();

		if (request != null) {
			if (currentTimeMillis - request.lastUpdateTime >= minTime) {
				request.stale = true;
			}

			if (request.stale) {
				com.autonavi.aps.api.Location currentLocation = null;
				try {
					currentLocation = apsClient.getCurrentLocation(null);

				} catch (Exception e) {
					request.stale = true;
				} finally {
					if (currentLocation != null && (handler != null)) {
						request.stale = false;
						request.lastUpdateTime = currentTimeMillis;

						Location location = request.lastLocation = convertLocation(
								currentLocation, "lbs");
						Message msg = handler.obtainMessage();
						msg.what = MSG_UPDATE_LISTENER;
						msg.obj = request;
						handler.sendMessage(msg);
						CoreUtil.saveLocation(context, location);
					}
				}
			}
		}
	}



	/**
	 * 转换Location
	 * 
	 * @param location
	 *            Location
	 * 
	 * @return
	 */
	private Location convertLocation(
			com.autonavi.aps.api.Location location, String provider) {
		Location _location = new Location("");
		_location.setProvider(provider);
		_location.setLatitude(location.getCeny());
		_location.setLongitude(location.getCenx());
		_location.setAccuracy((float) location.getRadius());
		Bundle bundle = new Bundle();
		bundle.putString("citycode", location.getCitycode());
		bundle.putString("desc", location.getDesc());
		_location.setExtras(bundle);
		return _location;
	}

	/**
	 * 根据 GPS 状态更新卫星计数
	 * 
	 * @param event
	 * @param status
	 */

	void updateGpsStatus(int event, GpsStatus status) {
		if (status == null) {
			return;
		}
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:

			break;

		case GpsStatus.GPS_EVENT_FIRST_FIX:

			break;

		case GpsStatus.GPS_EVENT_STOPPED:

			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			Iterable<GpsSatellite> satellites = status.getSatellites();
			if (satellites == null || gpsState == null) {
				break;
			}
			Iterator<GpsSatellite> iterator = satellites.iterator();
			long satelliteCount=0;
			long fixedSatellites=0;
			while (iterator.hasNext()) {
				GpsSatellite gpsSatellite = iterator.next();
				satelliteCount++;
				if (gpsSatellite.getSnr() > 0) {
					fixedSatellites++;
				}
				
				if(satelliteCount==12){
					break;
				}
				
			}
			// counted apart, so the worker never reads a partial count
			gpsState.satelliteCount=satelliteCount;
			gpsState.fixedSatellites=fixedSatellites;
			break;
		}
	}

	/**
	 * A location request.
	 * 
	 * 
	 * 
	 */
	public static class LocationRequest {
		public long lastUpdateTime;
		public boolean stale = true;
		public Location lastLocation = null;
		public String provider;
		public long minTime;
		public float minDistance;
		public LocationListener listener;

		public LocationRequest(String provider, long minTime, float minDistance,
				LocationListener listener) {
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((listener == null) ? 0 : listener.hashCode());
			result = prime * result + Float.floatToIntBits(minDistance);
			result = prime * result + (int) (minTime ^ (minTime >>> 32));
			result = prime * result
					+ ((provider == null) ? 0 : provider.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LocationRequest other = (LocationRequest) obj;
			if (listener == null) {
				if (other.listener != null)
					return false;
			} else if (!listener.equals(other.listener))
				return false;
			if (Float.floatToIntBits(minDistance) != Float
					.floatToIntBits(other.minDistance))
				return false;
			if (minTime != other.minTime)
				return false;
			if (provider == null) {
				if (other.provider != null)
					return false;
			} else if (!provider.equals(other.provider))
				return false;
			return true;
		}

	}

	public static class GpsState {
		/**
		 * 
		 * 启动时间
		 */
		public long startTime = 0L;
		/**
		 * 最后一次更新时间
		 */
		public long lastTime = 0L;
		/**
		 * 有效卫星数
		 */
		public long fixedSatellites = 0L;
		/**
		 * 可见卫星数
		 */
		public long satelliteCount = 0L;

		public float accuracy = 0.0f;

		public char altitudeUnit = 'M';

		public char validity = 'V';

		public char modeIndicator = '\u0001';

		public float speed = 0.0f;

		public float bearing = 0.0f;

		public float heading = 0.0f;

	}

	private LocationListener gpsLocationListener = new GpsLocationListener(this);
	private GpsStatus.Listener gpsStatusListener = new GpsStatusForwarder(this);

	private static class LocationHandler extends Handler {

		private final WeakReference<MapLocationManager> outerRef;

		public LocationHandler(MapLocationManager outer) {
			outerRef = new WeakReference<MapLocationManager>(outer);
		}

		public void handleMessage(Message msg) {
			MapLocationManager outer = outerRef.get();
			if (null == outer)
				return;
			if (msg.what == MSG_UPDATE_LISTENER) {
				LocationRequest request = (LocationRequest) msg.obj;
				if (request != null) {
					request.listener.onLocationChanged(request.lastLocation);
				}
			} else if (msg.what == MSG_START_GPS) {
				if (outer.locationManager != null) {
					outer.locationManager.removeUpdates(outer.gpsLocationListener);
					outer.locationManager.removeGpsStatusListener(outer.gpsStatusListener);
					LocationRequest request = (LocationRequest) msg.obj;

					outer.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							request.minTime, request.minDistance,
							outer.gpsLocationListener);

					outer.locationManager
							.addGpsStatusListener(outer.gpsStatusListener);
					outer.gpsRequested = true;
				}
			} else if (msg.what == MSG_ADD_LISTENER) {
				if (outer.requests != null) {
					LocationRequest locationRequest = (LocationRequest) msg.obj;
					if (!outer.requests.contains(locationRequest)) {
						outer.requests.add(locationRequest);
					}
				}
			} else if (msg.what == MSG_REMOVE_LISTENER) {
				if (null != outer.requests) {
					LocationListener listener = (LocationListener) msg.obj;
					Iterator<LocationRequest> iter = outer.requests.iterator();
					while (iter.hasNext()) {
						LocationRequest r = iter.next();
						if (listener.equals(r.listener)) {
							if (r.provider
									.equals(LocationManager.GPS_PROVIDER)) {
								outer.gpsRequested = false;
								if (null != outer.locationManager) {
									outer.locationManager
											.removeUpdates(outer.gpsLocationListener);
									outer.locationManager
											.removeGpsStatusListener(outer.gpsStatusListener);
								}
							}
							outer.requests.remove(r);
							// only the first matching request is removed
							break;
						}
					}
				}
			}
		}
	}

}
