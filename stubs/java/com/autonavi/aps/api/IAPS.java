// Stand-in for the positioning SDK: its location is Android's last known network location.
package com.autonavi.aps.api;

public interface IAPS {
	void setProductName(String name);

	void setLicence(String licence);

	void setPackageName(String packageName);

	void setKey(String key);

	void setOpenGps(boolean open);

	Location getCurrentLocation(android.location.Location location);

	void onDestroy();
}
