// Stand-in for Google Maps v1 (maps.jar add-on) com.google.android.maps.MapActivity: the base activity of map screens.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
