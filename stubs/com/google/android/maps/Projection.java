// Stand-in for Google Maps v1 com.google.android.maps.Projection: converts between GeoPoints and
// pixels of a MapView. The stand-in map is linear (equirectangular) around the map's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/** Pixels per degree: the whole world (360 degrees) is 256 * 2^zoom pixels wide. */
	private double pixelsPerDegree() {
		return (256 << mapView.zoom) / 360.0;
	}

	/** Position of the point in the view's own coordinates; fills and returns out (or a new Point). */
	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = pixelsPerDegree() / 1000000.0;
		out.x = mapView.getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
		return out;
	}

	/** The point shown at (x, y) in the view's own coordinates. */
	public GeoPoint fromPixels(int x, int y) {
		double scale = 1000000.0 / pixelsPerDegree();
		int lon = mapView.center.getLongitudeE6() + (int) Math.round((x - mapView.getWidth() / 2) * scale);
		int lat = mapView.center.getLatitudeE6() - (int) Math.round((y - mapView.getHeight() / 2) * scale);
		return new GeoPoint(lat, lon);
	}
}
