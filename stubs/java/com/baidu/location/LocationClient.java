/* Stand-in for the Baidu location SDK, which is not served: the device's location comes from a setting. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the device's location to its listeners on the main thread. The location is read from
 * the system property msc.location, "lat,lng,city,address", each time a fix is reported.
 */
public class LocationClient {

	private static final String DEFAULT_LOCATION = "28.1700,112.9400,长沙市,湖南省长沙市岳麓区";

	private final Handler handler;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = currentLocation();
			List<BDLocationListener> targets;
			synchronized (listeners) {
				targets = new ArrayList<BDLocationListener>(listeners);
			}
			for (BDLocationListener listener : targets) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(report);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}

	/** Reports a fix now; the next periodic one follows a scan span later. */
	public void requestLocation() {
		if (started) {
			handler.removeCallbacks(report);
			handler.post(report);
		}
	}

	private static BDLocation currentLocation() {
		try {
			return parse(System.getProperty("msc.location", DEFAULT_LOCATION));
		} catch (RuntimeException e) { // a malformed setting
			return parse(DEFAULT_LOCATION);
		}
	}

	private static BDLocation parse(String value) {
		String[] p = value.split(",", 4);
		return new BDLocation(Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()), p[2].trim(), p[3].trim());
	}
}
