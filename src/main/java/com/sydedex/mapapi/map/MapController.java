package com.sydedex.mapapi.map;

/**
 * The state of a MapView that its layers read: zoom, size, rotation and the gesture listeners.
 */
class MapController {
	private final MapView mapView;
	private final GestureDispatcher gestureDispatcher = new GestureDispatcher();
	int zoomLevel;
	/** clockwise, in degrees */
	float rotation = 0;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	MapView getMapView() {
		return mapView;
	}

	GestureDispatcher getGestureDispatcher() {
		return gestureDispatcher;
	}

	int getZoomLevel() {
		return zoomLevel;
	}

	int getMapWidth() {
		// Zero until the view is laid out.
		return mapView.getWidth();
	}

	int getMapHeight() {
		return mapView.getHeight();
	}

	void invalidateMap() {
		// postInvalidate, so worker threads may call this as well as the UI thread.
		mapView.postInvalidate();
	}
}
