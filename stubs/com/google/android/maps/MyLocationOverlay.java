// Stand-in for Google Maps v1 com.google.android.maps.MyLocationOverlay: follows the device's location
// through the Android LocationManager and runs queued tasks once the first fix is known.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public abstract class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Starts location updates from every enabled provider; false when there is none. */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 1000L, 0.0F, this);
		}
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** The latest fix from the updates, else the newest last known fix of the providers; null if none. */
	public GeoPoint getMyLocation() {
		Location location = fix;
		if (location == null) {
			for (String provider : locationManager.getProviders(true)) {
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (location == null || known.getTime() > location.getTime())) {
					location = known;
				}
			}
		}
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) (location.getLatitude() * 1000000.0), (int) (location.getLongitude() * 1000000.0));
	}

	/** Runs the task on a new thread: at once if a fix is known, else when the first one arrives. */
	public synchronized void runOnFirstFix(Runnable task) {
		if (getMyLocation() != null) {
			new Thread(task, "FirstFix").start();
		} else {
			firstFixTasks.add(task);
		}
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		fix = location;
		for (Runnable task : firstFixTasks) {
			new Thread(task, "FirstFix").start();
		}
		firstFixTasks.clear();
		mapView.postInvalidate();
	}
}
