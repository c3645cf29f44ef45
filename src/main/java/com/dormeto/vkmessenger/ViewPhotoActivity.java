/*
 * Shows one photo whose URL comes in the "extraPhotoUrl" intent extra, loaded into a WebView that
 * can zoom and starts fitted to the screen. When the extra is missing or empty, or loading throws,
 * the activity finishes at once.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ViewPhotoActivity extends Activity {

    private WebView photoViewer;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.view_photo);

        photoViewer = (WebView) findViewById(R.id.photo_viewer);

        WebSettings settings = photoViewer.getSettings();
        settings.setBuiltInZoomControls(true);
        photoViewer.setBackgroundColor(Color.TRANSPARENT);
        // Wide viewport together with overview mode makes the page open zoomed out, so the whole
        // image fits the view's width before the user zooms in.
        photoViewer.getSettings().setUseWideViewPort(true);
        photoViewer.getSettings().setLoadWithOverviewMode(true);

        Intent intent = getIntent();
        String photoUrl = intent.getStringExtra("extraPhotoUrl");

        if (photoUrl == null || photoUrl.length() == 0) {
            finish();
        }
        else {
            try {
                photoViewer.loadUrl(photoUrl);
            }
            catch (Throwable ignored) {
                // Any throwable from loadUrl closes the screen rather than leaving an empty viewer
                // open.
                finish();
            }
        }
    }
}
