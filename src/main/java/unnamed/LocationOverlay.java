package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.dormeto.vkmessenger.AttachMapActivity;
import com.dormeto.vkmessenger.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The point picked on the map screen: the tapped point, or the current location until the user
 * taps. It is shown by the round map_location marker centred on the point, as ViewMapActivity shows
 * it. The marker's width and height are the crop paddings AttachMapActivity centres its snapshot
 * on the point with.
 */
public class LocationOverlay extends MyLocationOverlay {
	private final MapView mapView;
	private final Drawable marker;
	private GeoPoint tapped;
	private boolean drawingEnabled = true;

	public LocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		this.mapView = mapView;
		this.marker = context.getResources().getDrawable(R.drawable.map_location);
		AttachMapActivity.markerWidth = marker.getIntrinsicWidth();
		AttachMapActivity.markerHeight = marker.getIntrinsicHeight();
	}

	public GeoPoint getPoint() {
		return tapped != null ? tapped : getMyLocation();
	}

	/**
	 * Screen coordinates of the marker's top left corner; out is left as it is when there is no
	 * point.
	 */
	public void getScreenPosition(int[] out) {
		GeoPoint point = getPoint();
		if (point == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(point, null);
		int[] mapPos = new int[2];
		mapView.getLocationOnScreen(mapPos);
		out[0] = mapPos[0] + p.x - marker.getIntrinsicWidth() / 2;
		out[1] = mapPos[1] + p.y - marker.getIntrinsicHeight() / 2;
	}

	public void setDrawingEnabled(boolean enabled) {
		this.drawingEnabled = enabled;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		this.tapped = point;
		mapView.invalidate();
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getPoint();
		if (shadow || !drawingEnabled || point == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(point, null);
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
		marker.draw(canvas);
	}
}
