package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dormeto.vkmessenger.service.VKService;

import unnamed.ActionType;
import unnamed.LauncherInitTask;
import unnamed.MessengerApp;

/**
 * Entry activity: initializes the app, starts the background init task
 * and opens either the messenger or the login screen.
 *
 */
public class Launcher extends Activity {

	private AsyncTask<Void, Void, Void> initTask;
	
	/**
	 * A null or empty token counts as logged out.
	 */
	private boolean isLoggedIn() {
		String auth = MessengerApp.getInstance().getPrefs().getAccessToken();
		return (auth != null && auth.length() > 0);
	}
	
	private void startMessenger() {
		//tell the service to skip the login step
		this.startService(VKService.newIntent(this, ActionType.SKIP_LOGIN));
		// The index is forwarded only when present (not -1), matching MessengerActivity's own -1
		// default.
		int tabIndex = this.getIntent().getIntExtra("tabIndex", -1);
		Intent messengerIntent = new Intent(this, MessengerActivity.class);
		if (tabIndex >= 0) {
			messengerIntent.putExtra("tabIndex", tabIndex);
		}
		this.startActivity(messengerIntent);
	}
	
	private void openLogin() {
		this.startActivity(new Intent(this, LoginActivity.class));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//first step - initialize VK app and all the required components
		MessengerApp.getOrCreate(this.getApplicationContext());
		Log.i("VKLauncher", "VK context initialized!");
		
		//next step - start the background init task
		this.initTask = new LauncherInitTask(this);
		// The task starts before routing and is cancelled in onDestroy if the launcher is
		// destroyed first.
		this.initTask.execute(null, null, null);
		
		if (isLoggedIn()) {
			this.startMessenger();
		} else {
			this.openLogin();
		}
	}
	
	@Override
    public void onDestroy() {
		if (this.initTask != null) {
			this.initTask.cancel(true);
		}
        super.onDestroy();
    }

}
