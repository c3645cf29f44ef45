package unnamed;

import android.os.Looper;

import com.dormeto.vkmessenger.AttachMapActivity;
import com.google.android.maps.MapController;

/**
 * Runs once the first location fix is known (on a worker thread) and moves the map there on the UI
 * thread, at the zoom a single point is shown with (as ViewMapActivity does).
 */
public class FirstFixRunnable implements Runnable {
	private final AttachMapActivity activity;

	public FirstFixRunnable(AttachMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(this);
			return;
		}
		MapController controller = AttachMapActivity.getMapView(activity).getController();
		controller.setZoom(16);
		controller.animateTo(AttachMapActivity.getOverlay(activity).getMyLocation());
	}
}
