/*
 * Main tabbed screen hosting four child activities (messages, contacts, search, music) in a
 * TabHost backed by this ActivityGroup's local activity manager. Each tab indicator has a hidden
 * badge label wrapped in a TitleViewHolder; the invite count drives the search badge and the
 * dialogs store's unread count drives the messages badge, set once during setup and refreshable
 * through the static methods. onCreate builds the tabs before restoreTab selects one, then starts
 * the init thread, optionally registers for push, adds the model listeners and finally sets
 * isRunning. onDestroy clears the flag, cancels the task, releases push registration and removes
 * the listeners.
 */
package com.dormeto.vkmessenger;

import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AlertDialogController;
import unnamed.AppRestarter;
import unnamed.InvitesListener;
import unnamed.GcmRegistrationTask;
import unnamed.DialogsListener;
import unnamed.MessengerApp;
import unnamed.MessengerCallback;
import unnamed.MessengerHandler;
import unnamed.MessengerInitThread;
import unnamed.GCMRegistrar;
import unnamed.TitleViewHolder;
import unnamed.TypefaceUtil;

public class MessengerActivity extends ActivityGroup {
	
	/**
	 * Set at the end of onCreate and cleared in onDestroy; push handling reads it to forward a
	 * message to the service instead of posting a notification.
	 */
	public static AtomicBoolean isRunning = new AtomicBoolean(false);

	private TabHost tabHost;
	private TabWidget tabWidget;
	private TitleViewHolder dialogsTab;
	private TitleViewHolder contactsTab;
	private TitleViewHolder searchTab;
	private TitleViewHolder musicTab;
	
	private InvitesListener invitesListener;
	private DialogsListener dialogsListener;

	private GcmRegistrationTask gcmRegistrationTask;
	private AlertDialogController alertController;

	/**
	 * Inflating with the tab widget as parent but without attaching gives the indicator proper
	 * layout params; addTab adds it. The badge starts INVISIBLE and is the view the returned
	 * holder wraps.
	 */
	private TitleViewHolder createTabHolder(int name, int icon, Class<?> activityClass) {
		//create appropriate intent
		Intent intent = new Intent(this, activityClass);
		//create tab spec
		TabHost.TabSpec spec = this.tabHost.newTabSpec(this.getString(name));
		//create tab view
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				tabWidget, false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.tab_caption);
		TypefaceUtil.applyBold(this, title);
		title.setText(name);

		ImageView iconView = (ImageView) tabIndicator
				.findViewById(R.id.tab_icon);
		iconView.setImageResource(icon);

		TextView notify = (TextView) tabIndicator.findViewById(R.id.notify_label);
		TypefaceUtil.applyRegular(this, notify);
		notify.setIncludeFontPadding(false);
		notify.setGravity(Gravity.CENTER);
		notify.setVisibility(View.INVISIBLE);
		
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		this.tabHost.addTab(spec);
		
		return new TitleViewHolder(this, notify);
	}

	private void prepareTabs() {
	}
	
	private void setupTabs() {
		//load main layout
		this.tabHost = (TabHost) this.findViewById(android.R.id.tabhost);
		// Intent-based tab content needs the activity manager passed here before any addTab call.
		tabHost.setup(this.getLocalActivityManager());
		
		//add tabs to tab widget
		this.tabWidget = (TabWidget) this.findViewById(android.R.id.tabs);
		
		//modify tab widget orientation if required
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the tab strip is laid out vertically.
			this.tabWidget.setOrientation(LinearLayout.VERTICAL);
		}
		
		//add tabs to tab host
		this.dialogsTab = this.createTabHolder(R.string.tab_messages,
				R.drawable.tab_messages, DialogsActivity.class);
		// Call order fixes tab indices: messages 0, contacts 1, search 2, music 3.
		this.contactsTab = this.createTabHolder(R.string.tab_contacts,
				R.drawable.tab_contacts, ContactsActivity.class);
		this.searchTab = this.createTabHolder(R.string.tab_search,
				R.drawable.tab_search, SearchFriendsActivity.class);
		this.musicTab = this.createTabHolder(R.string.tab_music,
				R.drawable.tab_music, MusicActivity.class);
		
		// The listeners are created here but only registered with the models later in onCreate.
		this.invitesListener = new MessengerHandler(this, null);
		this.dialogsListener = new MessengerCallback(this, null);
		
		this.alertController = new AlertDialogController(this);
		
		//clear all notifications that might be hanging around
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is the same id the push service uses when posting its notification, so that
		// notification is removed.
		nm.cancel(1);
		
		this.updateSearchBadge();
		this.updateMessagesBadge();
	}
	
	private void updateSearchBadge() {
		int invites = MessengerApp.getInstance().getInvitesModel().getInviteCount();
		// A positive count is shown as text, e.g. 3 invites shows "3"; zero or less hides the
		// badge.
		if (invites > 0) {
			this.searchTab.textView.setText(String.valueOf(invites));
			this.searchTab.textView.setVisibility(View.VISIBLE);
		} else {
			this.searchTab.textView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void updateMessagesBadge() {
		int unreadCount = MessengerApp.getInstance().getDialogsStore().getUnreadCount();
		// Same rule as the search badge, using the unread dialog count.
		if (unreadCount > 0) {
			this.dialogsTab.textView.setText(String.valueOf(unreadCount));
			this.dialogsTab.textView.setVisibility(View.VISIBLE);
		} else {
			this.dialogsTab.textView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Priority is the launch intent's tabIndex, then the saved bundle, then a fresh login, which
	 * opens tab 1 (contacts) and resets the flag so later creations do not jump there again;
	 * otherwise the host's default tab stays.
	 */
	private void restoreTab(Bundle state) {
		// restore last tab from the saved state
		int tabIndex = this.getIntent().getIntExtra("tabIndex", -1);
		if (tabIndex >= 0) {
			//a tab index passed in the launch intent takes priority
			this.tabHost.setCurrentTab(tabIndex);
		} else if (state != null) {
			//simple tab index recovery from the Bundle of the previous activity state
			this.tabHost.setCurrentTab(state.getInt("currentTab"));
		} else if (MessengerApp.getInstance().isLoggedIn()) {
			//open the second tab if we have just logged in
			this.tabHost.setCurrentTab(1);
			MessengerApp.getInstance().setLoggedIn(false);
		}
	}
	
	private void startPolling() {
		// A new init thread is started on each onCreate.
		MessengerInitThread initThread = new MessengerInitThread(this);
		initThread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);

		// restart preferences if they are not initialized
		if (MessengerApp.getInstance() == null
				|| MessengerApp.getInstance().getPrefs() == null) {
			AppRestarter.restartApp(this);
		}
		//pass the application context to the preferences
		MessengerApp.getInstance().getPrefs().markFirstRunIfNeeded(this.getApplicationContext());

		//configure our tabs in the main activity
		this.setupTabs();
		this.prepareTabs();
		
		//select the initial tab
		this.restoreTab(savedInstanceState);
		
		//start the background init thread
		this.startPolling();
		
		//register the device for push messages when they are enabled
		if (MessengerApp.getInstance().getPrefs().isPushEnabled()) {
			// Registration only runs when push is enabled; the task is kept so onDestroy can
			// cancel it.
			this.gcmRegistrationTask = new GcmRegistrationTask();
			this.gcmRegistrationTask.execute(this.getApplicationContext());
		}
		
		// register badge listeners
		MessengerApp.getInstance().getInvitesModel().addListener(invitesListener);
		MessengerApp.getInstance().getDialogsStore().addListener(dialogsListener);
		
		// Set last, after the tabs and listeners exist.
		isRunning.set(true);
	}
	
	/**
	 * Static hooks let outside code refresh either badge on this activity.
	 */
	public static void refreshMessagesBadge(MessengerActivity activity) {
		activity.updateMessagesBadge();
	}
	
	public static void refreshSearchBadge(MessengerActivity activity) {
		activity.updateSearchBadge();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 2 is the id onOptionsItemSelected checks to open settings.
		menu.add(0, 2, 0, R.string.tab_settings).setIcon(R.drawable.tab_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		switch (item.getItemId()) {
		case 2:
			this.startActivity(new Intent(this, SettingsActivity.class));
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The saved currentTab is what restoreTab reads when no tabIndex extra is given.
		super.onSaveInstanceState(outState);
		// save current tab
		outState.putInt("currentTab", this.tabHost.getCurrentTab());
	}
	
	@Override
    public void onDestroy() {
		isRunning.set(false);
		// The alert controller created in setupTabs is released first.
		this.alertController.destroy();
		if (this.gcmRegistrationTask != null) {
			this.gcmRegistrationTask.cancel(true);
		}
		// Any Throwable from releasing push registration is swallowed so the rest of teardown
		// still runs.
		try {
			GCMRegistrar.release(this);
		} catch (Throwable tx) {
			//do nothing
		}
		//remove created listeners
		if (MessengerApp.getInstance() != null) {
			// Guarded by the null check so teardown still works when the app instance is gone.
			MessengerApp.getInstance().getInvitesModel().removeListener(this.invitesListener);
			MessengerApp.getInstance().getDialogsStore().removeListener(this.dialogsListener);
		}
        super.onDestroy();
    }

}
