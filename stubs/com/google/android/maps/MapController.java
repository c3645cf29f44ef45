// Stand-in for Google Maps v1 com.google.android.maps.MapController: moves and zooms a MapView.
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Returns the zoom level actually set (clamped to the map's range). */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mapView.requestLayout();
		mapView.invalidate();
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.requestLayout();
		mapView.invalidate();
	}

	/** The stand-in has no animation: the map moves to the point at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
