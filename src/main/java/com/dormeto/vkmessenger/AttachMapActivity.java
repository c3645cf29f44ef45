/*
 * A map screen for picking a point to attach. A location overlay is added to a clickable map and
 * tracks the device location only while the activity is resumed. The capture button ends the
 * screen, sending back the overlay's point as decimal latitude and longitude strings with a square
 * snapshot of the map around it. The static accessors let helper objects reach the private map,
 * overlay and finish step.
 */
package com.dormeto.vkmessenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import unnamed.FirstFixRunnable;
import unnamed.CaptureClickListener;
import unnamed.LocationOverlay;
import unnamed.ButtonStyler;

public class AttachMapActivity extends MapActivity
{
    /**
     * Marker size in pixels, used to centre the snapshot on the marker. These stay zero until
     * assigned, which makes the margins in captureMap half an item.
     */
    public static int markerWidth;
    public static int markerHeight;

    private MapView mapView;
    private LocationOverlay mapOverlay;

    protected boolean isRouteDisplayed()
    {
        return false;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attach_map);
        Top top = (Top) findViewById(R.id.attach_map_top);
        top.setText(getString(R.string.choose_point));
        
        mapView = (MapView) findViewById(R.id.map);
        mapView.setClickable(true);
       
        mapOverlay = new LocationOverlay(this, mapView);
        mapOverlay.runOnFirstFix(new FirstFixRunnable(this));
        mapView.getOverlays().add(mapOverlay);
        
        Button captureBtn = (Button) findViewById(R.id.attach_map_btn);
        ButtonStyler.applyStyle(this, captureBtn);
        captureBtn.setOnClickListener(new CaptureClickListener(this));
    }

    public void onPause()
    {
        super.onPause();
        mapOverlay.disableMyLocation();
    }
    
    public void onResume()
    {
        super.onResume();
        mapOverlay.enableMyLocation();
    }
    
    private void finishWithPoint()
    {
        // The map is captured even when no point was chosen. Without a point no result is set, so
        // the caller gets the platform default of RESULT_CANCELED.
        GeoPoint point = mapOverlay.getPoint();
        Bitmap bitmap = captureMap();
        if (point != null)
        {
            Intent data = new Intent();
            // Coordinates are held in millionths of a degree, e.g. 55750000 / 1000000.0 gives
            // "55.75".
            data.putExtra("lat", String.valueOf((double) point.getLatitudeE6() / 1000000.0D));
            data.putExtra("lon", String.valueOf((double) point.getLongitudeE6() / 1000000.0D));
            data.putExtra("bitmap", bitmap);
            setResult(RESULT_FIRST_USER, data);
        }
        finish();
    }

    private Bitmap captureMap()
    {
        int markerPos[] = new int[2];
        mapOverlay.getScreenPosition(markerPos);
        int mapPos[] = new int[2];
        mapView.getLocationOnScreen(mapPos);
        // Margin between the marker and the edge of an item-sized square, e.g. itemSize 100 and
        // markerWidth 20 give 40.
        int marginX = (AttachPanelView.itemSize - AttachMapActivity.markerWidth) / 2;
        int marginY = (AttachPanelView.itemSize - AttachMapActivity.markerHeight) / 2;
        // Square around the point, centred if there is none, clamped to the map bounds
        int x = markerPos[0] != 0 ? markerPos[0] - mapPos[0] - marginX : (mapView.getWidth() - AttachPanelView.itemSize) / 2;
        int y = markerPos[1] != 0 ? markerPos[1] - mapPos[1] - marginY : (mapView.getHeight() - AttachPanelView.itemSize) / 2;
        // Clamps the square into the map. For example, x = 260 on a 320-wide map leaves only 60
        // pixels, so dx becomes 320 - 100 = 220. A negative x becomes 0.
        int dx = x >= 0 ? mapView.getWidth() - x >= AttachPanelView.itemSize ? x : mapView.getWidth() - AttachPanelView.itemSize : 0;
        int dy = y >= 0 ? mapView.getHeight() - y >= AttachPanelView.itemSize ? y : mapView.getHeight() - AttachPanelView.itemSize : 0;
        // Overlay drawing is switched off while the drawing cache is rebuilt from scratch, and
        // switched back on after the copy.
        mapOverlay.setDrawingEnabled(false);
        mapView.setWillNotCacheDrawing(false);
        mapView.destroyDrawingCache();
        mapView.buildDrawingCache();
        Bitmap b = Bitmap.createBitmap(mapView.getDrawingCache(), dx, dy, AttachPanelView.itemSize, AttachPanelView.itemSize);
        // The crop is drawn into a new ARGB_8888 bitmap of its own.
        Bitmap ret = Bitmap.createBitmap(AttachPanelView.itemSize, AttachPanelView.itemSize, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);
        canvas.drawBitmap(b, 0.0F, 0.0F, null);
        mapOverlay.setDrawingEnabled(true);
        return ret;
    }

    public static LocationOverlay getOverlay(AttachMapActivity activity)
    {
        return activity.mapOverlay;
    }

    public static MapView getMapView(AttachMapActivity activity)
    {
        return activity.mapView;
    }

    public static void sendResult(AttachMapActivity activity)
    {
        activity.finishWithPoint();
    }
}
