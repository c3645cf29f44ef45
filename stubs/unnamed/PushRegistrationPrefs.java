// Stand-in for the GCM client library's "registered on server" flag (gcm.jar
// GCMRegistrar.setRegisteredOnServer), under the name the code calls. ReceiverHelper.isRegisteredOnServer reads it.
package unnamed;

import android.content.Context;

public final class PushRegistrationPrefs {

	public static void setRegistered(Context context, boolean registered) {
		ReceiverHelper.prefs(context).edit().putBoolean(ReceiverHelper.KEY_ON_SERVER, registered).commit();
	}

	public static void clear(Context context) {
		ReceiverHelper.prefs(context).edit().remove(ReceiverHelper.KEY_ON_SERVER).commit();
	}
}
