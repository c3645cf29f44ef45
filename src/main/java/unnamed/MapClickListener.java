package unnamed;

import android.content.Intent;
import android.view.View;

import com.dormeto.vkmessenger.ViewMapActivity;

/**
 * Opens ViewMapActivity for a location attachment, passing latitude and longitude as "lat" and
 * "lon" extras.
 */
class MapClickListener implements View.OnClickListener {
	
	final ChatHistoryAdapter adapter;
	final GeoAttachment location;
	
	MapClickListener(ChatHistoryAdapter adapter, GeoAttachment location) {
		this.adapter = adapter;
		this.location = location;
	}
	@Override
	public void onClick(View v) {
        // Starts it from the context the adapter was built with, which the adapter's inflater
        // holds.
        Intent intent = new Intent(adapter.inflater.getContext(), ViewMapActivity.class);
        intent.putExtra("lat", location.latitude);
        intent.putExtra("lon", location.longitude);
        adapter.inflater.getContext().startActivity(intent);
    }
	
}
