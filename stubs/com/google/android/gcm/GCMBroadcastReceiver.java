// Stand-in for the GCM client library (gcm.jar) com.google.android.gcm.GCMBroadcastReceiver: the
// manifest's push receiver. It forwards c2dm REGISTRATION and RECEIVE intents to the app's
// <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
