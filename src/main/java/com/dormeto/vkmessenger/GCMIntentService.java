package com.dormeto.vkmessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.dormeto.vkmessenger.service.VKService;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.ActionType;
import unnamed.MessengerApp;
import unnamed.PluralUtil;
import unnamed.RegisterDeviceTask;

public class GCMIntentService extends GCMBaseIntentService {

	private RegisterDeviceTask pushTask;
	
	public static AtomicBoolean vibrateEnabled = new AtomicBoolean(false);
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device registered: " + registrationId);
		
		//first, save device registration id in preferences
		MessengerApp.getInstance().getPrefs().setGcmToken(registrationId);
		
		//then, make an async vk server request to register our device id
		this.pushTask = new RegisterDeviceTask(this.getApplicationContext(), registrationId);
		// true asks the task to register the id; onUnregistered passes false. Only the latest task
		// is kept, and onDestroy lets its request finish.
		this.pushTask.execute(new Boolean[] { true });
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("GCMBaseIntentService", "Device unregistered: " + registrationId);
		
		//first, reset device registration id in preferences
		MessengerApp.getInstance().getPrefs().setGcmToken("");
		
		//then, make an async vk server request to unregister our device id
		this.pushTask = new RegisterDeviceTask(this.getApplicationContext(), registrationId);
		this.pushTask.execute(new Boolean[] { false });
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i("GCMBaseIntentService", "Message received");
		String type = intent.getStringExtra("type");
		// Only "msg" pushes are handled; other types are ignored. Numeric values come in as
		// strings and are parsed here.
		if (type.equals("msg")) {
			long uid = Long.valueOf(intent.getStringExtra("uid"));
			long mid = Long.valueOf(intent.getStringExtra("msg_id"));
			String text = intent.getStringExtra("text");
			int unRead = Integer.valueOf(intent.getStringExtra("badge"));
			// While MessengerActivity is alive, the push goes to the service. Otherwise only a
			// system notification is shown.
			if (MessengerActivity.isRunning.get()) {
				//forward the push message to the service
				Intent pushMessageIntent = VKService.newIntent(this, ActionType.PUSH_MSG);
				pushMessageIntent.putExtra("extra_mid", mid);
				pushMessageIntent.putExtra("extra_uid", uid);
				pushMessageIntent.putExtra("extra_text", text);
				pushMessageIntent.putExtra("extra_unread_msg_count", unRead);
				startService(pushMessageIntent);
			} else {
				showNotification(text, unRead);
			}
		} 
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i("GCMBaseIntentService", "Error: " + errorId);
	}
	
	private void showNotification(String title, int unread) {
		//create the new notification
		Notification notification = new Notification(R.drawable.ic_stat_vkmsg, title, System.currentTimeMillis());
		//create a notification info
		notification.setLatestEventInfo(this, this.getString(R.string.app_name), PluralUtil.pluralize(unread, 
				this.getString(R.string.new_messages1), 
				this.getString(R.string.new_messages2), 
				this.getString(R.string.new_messages5)),
				PendingIntent.getActivity(this, 0, 
						new Intent(this, Launcher.class), 0));
		// Shows the unread count on the notification, e.g. badge "3" gives number 3.
		notification.number = unread;
		if (vibrateEnabled.get()) {
			// Pattern is off 100 ms, then vibrate 500 ms.
			notification.vibrate = new long[] { 100, 500 };
		}
		//auto-cancel plus additional flag bits
		notification.flags |= 0x24000010;
		//show notification to the user
		((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
	}
	
	@Override
    public void onDestroy() {
		if (this.pushTask != null) {
			this.pushTask.cancel(false);
		}
        super.onDestroy();
    }

}
