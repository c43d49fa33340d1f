/*
 * Wraps one LocationManagerProxy that is passed in. startListening registers a listener, and
 * stopListening unregisters it, then destroys and nulls the proxy, so the wrapper is single-use.
 */
package com.example.bihua;

import java.util.List;

import android.location.LocationListener;

import com.sydedex.mapapi.location.LocationManagerProxy;

public class MyLocationManager{
	private LocationManagerProxy mLocationManager = null;
	private LocationListener mListener = null;
	
	public MyLocationManager(LocationManagerProxy proxy){
		this.mLocationManager = proxy;
	}
	public boolean startListening(LocationListener mListener,long interval, float distance){
		boolean isFind = false;
		this.mListener = mListener;
		// Only providers that are currently enabled are listed.
		List<String> listProviders = mLocationManager.getProviders(true);				
		for (String s:listProviders){
			// Only these two provider names match. If both are enabled, the same listener is
			// registered with each. The method returns false when neither is found.
			if ("gps".equals(s) ||
				"lbs".equals(s)){
				isFind = true;				
				mLocationManager.requestLocationUpdates(s,interval, distance, this.mListener);
			}
		}
		return isFind;
	}
	public void stopListening(){
		mLocationManager.removeUpdates(mListener);
		mListener = null;
		mLocationManager.destory();
		mLocationManager = null;
	}
}
