// Stand-in for the GCM client library's "registered on server" flag (gcm.jar
// GCMRegistrar.setRegisteredOnServer), under the name the code calls. GCMRegistrar.isRegisteredOnServer reads it.
package unnamed;

import android.content.Context;

public final class PushRegistrationPrefs {

	public static void setRegistered(Context context, boolean registered) {
		GCMRegistrar.prefs(context).edit().putBoolean(GCMRegistrar.KEY_ON_SERVER, registered).commit();
	}

	public static void clear(Context context) {
		GCMRegistrar.prefs(context).edit().remove(GCMRegistrar.KEY_ON_SERVER).commit();
	}
}
