// Host stand-in: Robolectric refuses the GpsStatus listener calls on every API level above 30,
// while a device keeps serving them to an app that targets an older SDK, as this one does. This
// shadow serves them the device's way: listeners are kept, a simulated GnssStatus reaches them as
// GPS_EVENT_SATELLITE_STATUS, and getGpsStatus reads it back.
package standin;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	private GnssStatus lastStatus = null;

	@Implementation
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected synchronized GpsStatus getGpsStatus(GpsStatus status) {
		return lastStatus == null ? status : GpsStatus.create(lastStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		List<GpsStatus.Listener> current;
		synchronized (this) {
			lastStatus = status;
			current = new ArrayList<GpsStatus.Listener>(listeners);
		}
		super.simulateGnssStatus(status);
		for (GpsStatus.Listener listener : current) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
