// Stand-in for Google Maps v1 com.google.android.maps.Overlay: something drawn over a MapView that may take taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Called twice per frame: first with shadow true, then with shadow false. */
	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** Returns true when the overlay took the tap; the default takes none. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
