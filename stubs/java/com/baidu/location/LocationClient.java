// Stand-in for Baidu location SDK's LocationClient: reports Android's last known location; without one it reports nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			requestLocation();
		}
	}

	public void stop() {
		started = false;
	}

	/** Looks for a fix on the main thread, as the SDK answers; with no fix the listeners hear nothing. */
	public void requestLocation() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = lastKnown();
				// With no fix nothing is sent here, unlike the SDK, which still calls
				// onReceiveLocation with a location whose type marks the failure.
				if (location == null) {
					return;
				}
				for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		String[] providers = option.openGps
				? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER};
		for (String provider : providers) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			} catch (RuntimeException e) {
				// no permission or no such provider
			}
		}
		if (best == null) {
			return null;
		}
		Address a = null;
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					a = list.get(0);
				}
			} catch (Exception e) {
				// no address: the fix still counts
			}
		}
		if (a == null) {
			// Latitude and longitude come as Android reports them. The coorType option is stored
			// but never applied, unlike the SDK, which returns coordinates in the requested
			// system.
			return new BDLocation(best.getLatitude(), best.getLongitude(), null, null, null, null, null);
		}
		return new BDLocation(best.getLatitude(), best.getLongitude(), a.getCountryName(), a.getAdminArea(),
				a.getLocality(), a.getSubLocality(), a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null);
	}
}
