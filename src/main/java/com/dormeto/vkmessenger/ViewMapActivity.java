/*
 * Shows a map centered at zoom 16 on the "lat" and "lon" intent extras, with a marker image pinned
 * at that point.
 */
package com.dormeto.vkmessenger;

import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

public class ViewMapActivity extends MapActivity {

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.view_map);

        String lat = getIntent().getStringExtra("lat");
        String lon = getIntent().getStringExtra("lon");



        // GeoPoint takes integer microdegrees: 55.7558 times 1000000 gives 55755800, with any
        // further fraction truncated by the cast. Both extras must parse as decimals, or
        // Double.valueOf throws.
        GeoPoint point = new GeoPoint((int)(Double.valueOf(lat)*1000000),(int)(Double.valueOf(lon)*1000000));

        // CENTER aligns the marker's center on the point.
        MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.CENTER);
        ImageView markerImage = new ImageView(this);
        markerImage.setImageResource(R.drawable.map_location);

        MapView mapView = (MapView) findViewById(R.id.map);

        mapView.getController().setZoom(16);
        mapView.setBuiltInZoomControls(true);
        mapView.getController().setCenter(point);
        mapView.addView(markerImage, lp);

    }

}
