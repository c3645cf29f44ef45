/*
 * Drives the messenger from launch against the local API server and checks settings, push handling
 * and the ad browser. start() saves Anna's session, launches the app and waits for her dialogs, so
 * every test except the ad-browser one calls it first; settings() then opens Settings from the
 * running messenger. borisSends() posts a real message on the server and push() delivers the
 * matching push broadcast, so the app can fetch that message by its id. The inherited host and
 * server are the state shared between the helpers and the tests.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import ru.melterel.plus1.sdk.MraidBrowser;
import unnamed.MessengerApp;
import unnamed.GCMRegistrar;

/**
 * Settings (language, vibration, push; its logout is SessionTest's), push registration
 * and push messages through the GCM stand-in, and the ad browser, run from the app's start against
 * the local API server. Anna (uid 1) is logged in; Boris (uid 2) writes to her from his own phone.
 */
public class SettingsTest extends AppTestBase {

	/** Starts the app with Anna's saved session, as LoginTask leaves it, and waits for her dialogs. */
	private MessengerActivity start() throws Exception {
		saveSession("+79001110001", "anna123");
		MessengerActivity messenger = (MessengerActivity) host.launch();
		// Waiting for a dialog's text shows that the list was fetched and drawn, not only that the
		// activity was created.
		host.waitFor("the dialogs", () -> Host.texts(messenger).contains("Weekend trip"));
		return messenger;
	}

	/** Opens Settings from the messenger's options menu. */
	private SettingsActivity settings(MessengerActivity messenger) {
		// Menu item 2 opens Settings; the cast fails with a ClassCastException if settle() brings
		// some other activity to the front.
		shadowOf((Activity) messenger).clickMenuItem(2);
		return (SettingsActivity) host.settle();
	}

	private String token() {
		return MessengerApp.getInstance().getPrefs().getGcmToken();
	}

	/** Boris, on his own phone, sends Anna a message; returns its id. */
	private long borisSends(String text) throws Exception {
		// The Peer logs in as Boris apart from the app; the reply is read through Number, so an
		// Integer or a Long id both widen to long.
		return ((Number) new Peer("+79001110002", "boris123").response("messages.send", "user_id", 1, "message", text)).longValue();
	}

	/** The push service hands the app a message push: its broadcast to the app's push receiver. */
	private void push(long mid, String text, int unread) {
		String pkg = host.app.getPackageName();
		// All extras are strings, as push payloads carry them; "badge" is the unread count the
		// notification text is built from, so 2 gives "2 new messages".
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
				.putExtra("type", "msg").putExtra("uid", "2").putExtra("msg_id", String.valueOf(mid))
				.putExtra("text", text).putExtra("badge", String.valueOf(unread)));
		// Lets the receiver and whatever it posts run before the caller asserts.
		host.settle();
	}

	@Test
	public void messengerRegistersTheDeviceForPushAtStart() throws Exception {
		start();
		// Registration runs in the background, so the comparisons below must wait for it.
		host.waitFor("the device registered", () -> GCMRegistrar.isRegisteredOnServer(host.app));
		// The server holds exactly one device for uid 1, the token the app saved, and the
		// registrar reports the same id.
		assertEquals(Collections.singleton(token()), server.getDevices(1));
		assertEquals(GCMRegistrar.getRegistrationId(host.app), token());
	}

	@Test
	public void pushSettingUnregistersAndRegistersTheDeviceAgain() throws Exception {
		MessengerActivity messenger = start();
		host.waitFor("the device registered", () -> GCMRegistrar.isRegisteredOnServer(host.app));
		String token = token();
		SettingsActivity settings = settings(messenger);
		CheckBox push = settings.findViewById(R.id.push_btn);
		assertTrue(push.isChecked());

		push.performClick();
		// Both the server's list and the registrar's flag must clear; waiting on only one of them
		// could race the other.
		host.waitFor("the device unregistered", () -> server.getDevices(1).isEmpty() && !GCMRegistrar.isRegisteredOnServer(host.app));
		assertFalse(MessengerApp.getInstance().getPrefs().isPushEnabled());

		// The push service still knows the device: only the app's server is told again.
		push.performClick();
		// The same token returns, so the device keeps the id it already had.
		host.waitFor("the device registered again", () -> server.getDevices(1).equals(Collections.singleton(token))
				&& GCMRegistrar.isRegisteredOnServer(host.app));
		assertTrue(MessengerApp.getInstance().getPrefs().isPushEnabled());
	}

	@Test
	@Config(qualifiers = "de")
	public void languagePickerRestartsTheAppInTheChosenLanguage() throws Exception {
		MessengerActivity messenger = start();
		SettingsActivity settings = settings(messenger);
		Spinner languages = settings.findViewById(R.id.language_spinner);
		// "default" is saved and the system's language has no entry of its own.
		assertEquals("Default", languages.getSelectedItem());
		// A configuration change while "Default" is saved must keep the system language, German
		// here through the qualifier.
		Configuration turned = new Configuration(settings.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		settings.onConfigurationChanged(turned);
		assertEquals("de", Locale.getDefault().getLanguage());

		// The pick from the drop-down reaches the app as an input event, through the main looper.
		new Handler(Looper.getMainLooper()).post(() -> languages.setSelection(1));
		Object restarted = host.settle();
		// The choice kills the process, and settle() returns the MessengerActivity started again.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(restarted instanceof MessengerActivity);
		assertEquals("ru", MessengerApp.getInstance().getPrefs().getLocale());
		assertEquals("ru", Locale.getDefault().getLanguage());
		// The saved preference, the default Locale and the app's resources are checked separately,
		// since a change could reach only some of them.
		assertEquals("ru", host.app.getResources().getConfiguration().locale.getLanguage());
		// The tabs' labels and the screen of the messages tab.
		assertTrue(Host.texts((Activity) restarted).contains("Контакты"));
		assertTrue(Host.texts(tab((MessengerActivity) restarted)).contains("Сообщения"));
		SettingsActivity russian = settings((MessengerActivity) restarted);
		assertTrue(Host.texts(russian).contains("Язык"));
		Spinner languagesAgain = russian.findViewById(R.id.language_spinner);
		// The spinner now shows the saved choice rather than "Default".
		assertEquals("Русский", languagesAgain.getSelectedItem());

		// Index 0 is English.
		new Handler(Looper.getMainLooper()).post(() -> languagesAgain.setSelection(0));
		Activity english = host.settle();
		assertEquals("en", MessengerApp.getInstance().getPrefs().getLocale());
		assertTrue(Host.texts(english).contains("Contacts"));
		assertTrue(Host.texts(tab((MessengerActivity) english)).contains("Messages"));
	}

	@Test
	public void pushWhileTheMessengerRunsIsFetchedIntoItsDialog() throws Exception {
		MessengerActivity messenger = start();
		long mid = borisSends("See you at the station");
		push(mid, "See you at the station", 1);
		// Exactly one messages.getById call: the app fetches the pushed message by its msg_id.
		host.waitFor("the pushed message", () -> server.getCallCount("messages.getById") == 1
				&& Host.texts(messenger).contains("See you at the station"));
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// With the messenger in front, the push vibrates for 500 ms and posts no notification.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
	}

	@Test
	public void pushWithoutTheMessengerNotifiesAndOpensTheApp() throws Exception {
		MessengerActivity messenger = start();
		// Closing the messenger makes the next push find no running screen.
		messenger.onBackPressed();
		host.settle();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		push(borisSends("Are you there?"), "Are you there?", 1);
		host.waitFor("the notification", () -> shadowOf(notifications).getNotification(1) != null);
		Notification shown = shadowOf(notifications).getNotification(1);
		// A badge of 1 gives the singular text.
		assertEquals("1 new message", shadowOf(shown).getContentText().toString());
		assertNotNull(shown.vibrate);

		// Tapping it opens the app, and the notification goes.
		host.start(shadowOf(shown.contentIntent).getSavedIntent());
		messenger = (MessengerActivity) host.settle();
		// Opening the app cancels notification 1.
		assertNull(shadowOf(notifications).getNotification(1));

		// Vibration turned off in Settings, the next push is silent.
		SettingsActivity settings = settings(messenger);
		CheckBox vibrate = settings.findViewById(R.id.vibrate_btn);
		assertTrue(vibrate.isChecked());
		vibrate.performClick();
		// The preference is written on the click, before Settings is left.
		assertFalse(MessengerApp.getInstance().getPrefs().isVibrate());
		settings.onBackPressed();
		// Backing out of Settings and then the messenger leaves no messenger screen for the next
		// push.
		host.settle().onBackPressed();
		host.settle();
		push(borisSends("Hello?"), "Hello?", 2);
		host.waitFor("the next notification", () -> shadowOf(notifications).getNotification(1) != null);
		shown = shadowOf(notifications).getNotification(1);
		assertEquals("2 new messages", shadowOf(shown).getContentText().toString());
		// With vibration off, the notification carries no vibration pattern.
		assertNull(shown.vibrate);
	}

	/** What the device's web engine does once a page has loaded. */
	private static void loaded(WebView web) {
		// Progress 100 and then page-finished; the browser updates its title and arrows from these
		// callbacks.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
	}

	private static void assertArrows(MraidBrowser browser, int back, int forward) {
		// getCreatedFromResId tells which drawable a button shows; the "un" drawables are the
		// arrows with nothing to move to.
		assertEquals(back, shadowOf(((ImageButton) browser.findViewById(R.id.browserBackButton)).getDrawable()).getCreatedFromResId());
		assertEquals(forward, shadowOf(((ImageButton) browser.findViewById(R.id.browserForwardButton)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void adBrowserLoadsThePageAndGoesBackForwardReloadsAndCloses() {
		// Both pages are on the local server; offer stands for a link followed from page.
		String page = "https://localhost:" + server.getPort() + "/ad", offer = page + "/offer";
		MraidBrowser browser = (MraidBrowser) host.start(new Intent(host.app, MraidBrowser.class).putExtra("extra_url", page));
		WebView web = browser.findViewById(R.id.webView);
		ShadowWebView engine = shadowOf(web);
		assertEquals(page, engine.getLastLoadedUrl());
		// History entries are pushed by hand, so back and forward have pages to move between.
		engine.pushEntryToHistory(page);
		loaded(web);
		assertEquals(page, browser.getTitle());
		assertArrows(browser, R.drawable.unleftarrow, R.drawable.unrightarrow);

		// A link opens in the same browser.
		assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, offer));
		assertEquals(offer, engine.getLastLoadedUrl());
		engine.pushEntryToHistory(offer);
		loaded(web);
		assertArrows(browser, R.drawable.leftarrow, R.drawable.unrightarrow);

		browser.findViewById(R.id.browserBackButton).performClick();
		loaded(web);
		assertEquals(page, web.getUrl());
		// After going back, only the forward arrow is active.
		assertArrows(browser, R.drawable.unleftarrow, R.drawable.rightarrow);
		browser.findViewById(R.id.browserForwardButton).performClick();
		loaded(web);
		assertEquals(offer, web.getUrl());
		assertArrows(browser, R.drawable.leftarrow, R.drawable.unrightarrow);

		browser.findViewById(R.id.browserRefreshButton).performClick();
		// Refresh reloads the current page once instead of loading a new URL.
		assertEquals(1, engine.getReloadInvocations());
		browser.findViewById(R.id.browserCloseButton).performClick();
		// Close finishes the browser activity.
		assertTrue(browser.isFinishing());
	}
}
