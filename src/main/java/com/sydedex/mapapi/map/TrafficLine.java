package com.sydedex.mapapi.map;

import android.graphics.PointF;

import java.util.List;

/**
 * A traffic line in tile pixels; status 1 jammed, 2 slow, 3 free.
 */
class TrafficLine {
	int status;
	List<PointF> points;
}
