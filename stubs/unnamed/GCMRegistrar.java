// Stand-in for the GCM client library's registrar (gcm.jar GCMRegistrar). With no push service
// here, register makes a registration id itself, stores it and delivers it the way the push
// service would: a c2dm REGISTRATION broadcast to the app's GCMBroadcastReceiver, which hands it
// to GCMIntentService.onRegistered.
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.UUID;

public final class GCMRegistrar {

	static final String KEY_ON_SERVER = "registered_on_server";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	/** Replies of the stand-in push service wait here until they are delivered (or released). */
	private static final Handler replies = new Handler(Looper.getMainLooper());

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
	}

	/** Push needs API level 8 or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The manifest must declare a receiver for both c2dm actions and the app's GCMIntentService. */
	public static void checkManifest(Context context) {
		String pkg = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		for (String action : new String[] { GCMBaseIntentService.ACTION_REGISTRATION, GCMBaseIntentService.ACTION_RECEIVE }) {
			Intent intent = new Intent(action).setPackage(pkg).addCategory(pkg);
			if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
				throw new IllegalStateException("No receiver allowed to receive " + action);
			}
		}
		try {
			pm.getServiceInfo(new ComponentName(pkg, pkg + ".GCMIntentService"), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + pkg + ".GCMIntentService is not declared");
		}
	}

	/** The stored registration id, "" if there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No sender ids");
		}
		final Context app = context.getApplicationContext();
		final String registrationId = UUID.randomUUID().toString();
		prefs(app).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
		replies.post(new Runnable() {
			public void run() {
				String pkg = app.getPackageName();
				app.sendBroadcast(new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg)
						.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
			}
		});
	}

	/** True once the app's server has taken the registration id (see PushRegistrationPrefs). */
	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	/** Drops replies not yet delivered, for when the app's main screen goes away. */
	public static void release(Context context) {
		replies.removeCallbacksAndMessages(null);
	}
}
