/*
 * Covers the logged-in session: the tab screens and their badges, the first load from the server
 * into the app's models and database cache, and live changes that other users or Anna's other
 * devices make through Peer calls. It also covers the service's timers, a second start from the
 * cache, long-poll recovery after expired keys or a dropped server, and logout. Most checks poll
 * with host.waitFor until the app's models, views or files match what the server now holds. Timers
 * are tested by swapping the service's Timer for Schedule through reflection, then running the
 * recorded tasks by hand.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dormeto.vkmessenger.service.VKService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import apiserver.ApiServer;
import unnamed.ActionType;
import unnamed.LongPollThread;
import unnamed.MessengerApp;
import unnamed.OnlineTimerTask;
import unnamed.ServiceTimerTask;
import unnamed.StatusCode;

public class SessionTest extends AppTestBase {

	/** The number a tab's badge shows, or null while it is hidden. */
	private static String badge(MessengerActivity messenger, int tab) {
		// The badge label inside the given tab's view in the TabWidget.
		TextView label = ((TabWidget) messenger.findViewById(android.R.id.tabs)).getChildTabViewAt(tab).findViewById(R.id.notify_label);
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
	}

	/** Whether the dialog's row shows the online dot. */
	private boolean onlineDot(ListView dialogs, String name) {
		return dialogRow(dialogs, name).findViewById(R.id.dialog_list_contact_online_icon).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tabsShowBadgesAndSettings() {
		MessengerActivity messenger = login("+79001110001", "anna123");
		dialogsTab(messenger);
		TabHost tabHost = messenger.findViewById(android.R.id.tabhost);
		Class<?>[] screens = {DialogsActivity.class, ContactsActivity.class, SearchFriendsActivity.class, MusicActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// Tabs 0 to 3 open messages, contacts, search and music, in that order.
			assertEquals(screens[i], openTab(messenger, i).getClass());
		}
		assertEquals(Arrays.asList(messenger.getString(R.string.tab_messages), messenger.getString(R.string.tab_contacts),
				messenger.getString(R.string.tab_search), messenger.getString(R.string.tab_music)),
				Arrays.asList(caption(tabHost, 0), caption(tabHost, 1), caption(tabHost, 2), caption(tabHost, 3)));
		// Anna has three unread messages and one friend request.
		host.waitFor("the badges", () -> "3".equals(badge(messenger, 0)) && "1".equals(badge(messenger, 2)));
		// The dialogs store's unread count must equal the number on the badge.
		assertEquals(3, MessengerApp.getInstance().getDialogsStore().getUnreadCount());
		// Menu item 2 opens the settings screen; the logout test uses the same item.
		shadowOf((Activity) messenger).clickMenuItem(2);
		assertEquals(SettingsActivity.class, host.settle().getClass());
	}

	private static String caption(TabHost tabHost, int i) {
		return ((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tab_caption)).getText().toString();
	}

	@Test
	public void sessionStartLoadsServerIntoModelsAndCache() {
		dialogsTab(login("+79001110001", "anna123"));
		MessengerApp app = MessengerApp.getInstance();
		// From the seed, Anna has 3 friends, 4 dialogs and 1 friend request.
		host.waitFor("the session", () -> app.getCurrentUser() != null && app.getFriendsModel().getFriendCount() == 3
				&& app.getDialogsStore().getDialogs().size() == 4 && app.getInvitesModel().getInviteCount() == 1);
		assertEquals(1L, app.getCurrentUser().id);
		host.waitFor("the cache", () -> app.getDatabase().getFriends().size() == 3 && app.getDatabase().getTopFriends().size() == 3
				&& app.getDatabase().getDialogs().size() == 4 && new File(host.app.getCacheDir(), "avatars/1_34").exists());
	}

	/** Shows a message's read state in Anna's model of her dialog with the user. */
	private static boolean read(long uid, long mid) {
		return MessengerApp.getInstance().getDialogsStore().getDialogByUser(uid).getMessageById(mid).read;
	}

	@Test
	public void liveMessagesReadUnreadDeleteAndTyping() throws Exception {
		MessengerActivity messenger = login("+79001110001", "anna123");
		DialogsActivity dialogs = dialogsTab(messenger);
		Peer boris = new Peer("+79001110002", "boris123"), annaElsewhere = new Peer("+79001110001", "anna123");
		// The sent message's id is read as a Number, since the JSON reply may hold it as Integer
		// or Long.
		long mid = ((Number) boris.response("messages.send", "user_id", 1, "message", "Are you there?")).longValue();
		// The badge counts every unread message, as the server does: Boris's dialog now has two.
		host.waitFor("the new message", () -> Host.texts(dialogs).contains("Are you there?") && "4".equals(badge(messenger, 0)));
		// Read and unread again on another device: the message and the unread badge follow.
		annaElsewhere.response("messages.markAsRead", "message_ids", mid);
		host.waitFor("read", () -> read(2, mid) && "3".equals(badge(messenger, 0)));
		annaElsewhere.response("messages.markAsNew", "message_ids", mid);
		host.waitFor("unread again", () -> !read(2, mid) && "4".equals(badge(messenger, 0)));
		Activity chat = openChat(dialogs, "Boris Ivanov");
		host.waitFor("the chat", () -> Host.texts(chat).contains("Are you there?"));
		boris.response("messages.setActivity", "user_id", 1);
		host.waitFor("typing", () -> Host.texts(chat).contains("Boris Ivanov " + chat.getString(R.string.user_is_typing)));
		annaElsewhere.response("messages.delete", "message_ids", mid);
		// A delete on another device removes the message from the open chat.
		host.waitFor("the message gone", () -> !Host.texts(chat).contains("Are you there?"));
	}

	@Test
	public void liveFriendsOnlineAndChatChanges() throws Exception {
		MessengerActivity messenger = login("+79001110001", "anna123");
		ListView dialogs = DialogsActivity.getDialogsList(dialogsTab(messenger));
		MessengerApp app = MessengerApp.getInstance();
		Peer boris = new Peer("+79001110002", "boris123");
		// Dmitry is online: the friends model and his dialog's dot.
		host.waitFor("the online list", () -> app.getFriendsModel().getOnlineCount() == 1 && onlineDot(dialogs, "Dmitry Volkov"));
		boris.response("account.setOnline");
		host.waitFor("Boris online", () -> app.getFriendsModel().getOnlineCount() == 2 && onlineDot(dialogs, "Boris Ivanov"));
		boris.response("account.setOffline");
		host.waitFor("Boris offline", () -> app.getFriendsModel().getOnlineCount() == 1 && !onlineDot(dialogs, "Boris Ivanov"));
		boris.response("chats.setTitle", "chat_id", 1, "title", "Beach trip");
		new Peer("+79001110001", "anna123").response("chats.addUser", "chat_id", 1, "user_id", 4);
		host.waitFor("the chat's new title and members", () -> Host.texts(tab(messenger)).contains("Beach trip")
				&& app.getDialogsStore().getDialogByChat(1).getUsersCount() == 4);
	}

	/** Stands in for the service's java.util.Timer: keeps what the app schedules, runs nothing by itself. */
	private static class Schedule extends Timer {
		/**
		 * Keyed by task class, so scheduling a second task of the same class replaces the first.
		 * times holds "delay/period" in milliseconds.
		 */
		final Map<Class<?>, TimerTask> tasks = new HashMap<>();
		final Map<Class<?>, String> times = new HashMap<>();

		@Override
		public void schedule(TimerTask task, long delay, long period) {
			tasks.put(task.getClass(), task);
			times.put(task.getClass(), delay + "/" + period);
		}
	}

	@Test
	public void timersPingOnlineAndCheckFriendRequests() throws Exception {
		// Launches without logging in; the session is written directly into the preferences below.
		host.launch();
		MessengerApp app = MessengerApp.getInstance();
		// A saved session, stored as LoginTask stores it.
		Peer anna = new Peer("+79001110001", "anna123");
		app.getPrefs().setAccessToken(anna.token);
		app.getPrefs().setSecret("secret");
		app.getPrefs().setUid("1");
		// The first start creates the service with no action, so the field swapped below exists.
		host.app.startService(VKService.newIntent(host.app, null));
		host.settle();
		VKService service = host.service(VKService.class);
		Field timer = VKService.class.getDeclaredField("onlineTimer");
		timer.setAccessible(true);
		((Timer) timer.get(service)).cancel();
		Schedule schedule = new Schedule();
		timer.set(service, schedule);
		// The second start, with SKIP_LOGIN, schedules its tasks on the Schedule that now fills
		// the field.
		host.app.startService(VKService.newIntent(host.app, ActionType.SKIP_LOGIN));
		host.settle();
		// First ping after 15 seconds, then every 15 minutes; the request check runs every minute,
		// starting a minute in.
		assertEquals("15000/900000", schedule.times.get(OnlineTimerTask.class));
		assertEquals("60000/60000", schedule.times.get(ServiceTimerTask.class));
		// Anna went offline elsewhere; the ping shows her online to her friends again.
		Peer boris = new Peer("+79001110002", "boris123");
		anna.response("account.setOffline");
		assertEquals(0, ((JSONArray) boris.response("users.get", "user_ids", 1)).getJSONObject(0).getInt("online"));
		// Runs the task on the test thread, since Schedule never runs anything itself.
		schedule.tasks.get(OnlineTimerTask.class).run();
		assertEquals(1, ((JSONArray) boris.response("users.get", "user_ids", 1)).getJSONObject(0).getInt("online"));
		// Fedor's new friend request is found by the check.
		new Peer("+79001110006", "fedor123").response("friends.add", "user_id", 1);
		schedule.tasks.get(ServiceTimerTask.class).run();
		// Two requests: Elena's from the seed plus Fedor's new one.
		host.waitFor("the new friend request", () -> app.getInvitesModel().getInviteCount() == 2);
	}

	@Test
	public void secondStartWorksFromCacheThenServer() throws Exception {
		dialogsTab(login("+79001110001", "anna123"));
		MessengerApp first = MessengerApp.getInstance();
		host.waitFor("the cache", () -> first.getDatabase().getDialogs().size() == 4);
		// Ends the first app process once the dialogs are cached.
		host.shutdown();
		int port = server.getPort();
		// With the server down, the second launch can show only what the cache holds.
		server.stop();
		Activity screen = host.launch();
		// The saved session skips the login screen.
		assertEquals(MessengerActivity.class, screen.getClass());
		MessengerActivity messenger = (MessengerActivity) screen;
		host.waitFor("the cached dialogs", () -> Host.texts(tab(messenger)).contains("Weekend trip"));
		int polls = server.getCallCount("longpoll.getState");
		// Restarted on the same port the app already uses.
		server = ApiServer.start(port, server);
		// New getState calls after the restart show that the app reconnected to the long poll.
		host.waitFor("the long poll", () -> server.getCallCount("longpoll.getState") > polls);
		new Peer("+79001110002", "boris123").response("messages.send", "user_id", 1, "message", "Still there?");
		host.waitFor("a new message", () -> Host.texts(tab(messenger)).contains("Still there?"));
	}

	@Test
	public void longPollFailedFetchesStateAgain() throws Exception {
		MessengerActivity messenger = login("+79001110001", "anna123");
		dialogsTab(messenger);
		host.waitFor("the unread count", () -> "3".equals(badge(messenger, 0)));
		Peer boris = new Peer("+79001110002", "boris123");
		long before = LongPollThread.lastActivity.get();
		server.expirePollKeys();
		// Ends a check already waiting, so the next one meets the expired key.
		boris.response("messages.send", "user_id", 1, "message", "One");
		host.waitFor("the failed check", () -> LongPollThread.lastActivity.get() > before);
		// Sent while the app waits after the failed check: only the state fetched again counts it.
		boris.response("messages.send", "user_id", 1, "message", "Two");
		// 5 is the seed's 3 unread messages plus One and Two.
		host.waitFor("the fresh unread count", () -> "5".equals(badge(messenger, 0)));
		boris.response("messages.send", "user_id", 1, "message", "Three");
		host.waitFor("the third message", () -> Host.texts(tab(messenger)).contains("Three"));
	}

	@Test
	public void longPollReconnectsAfterServerDrop() throws Exception {
		MessengerActivity messenger = login("+79001110001", "anna123");
		dialogsTab(messenger);
		long before = LongPollThread.lastActivity.get();
		int port = server.getPort();
		// Stopping the server drops the waiting long-poll request, which moves lastActivity.
		server.stop();
		host.waitFor("the dropped poll", () -> LongPollThread.lastActivity.get() > before);
		server = ApiServer.start(port, server);
		new Peer("+79001110002", "boris123").response("messages.send", "user_id", 1, "message", "Back again");
		host.waitFor("a new message", () -> Host.texts(tab(messenger)).contains("Back again"));
	}

	@Test
	public void logoutWipesSessionAndRestartsAtLogin() {
		MessengerActivity messenger = login("+79001110001", "anna123");
		dialogsTab(messenger);
		MessengerApp app = MessengerApp.getInstance();
		File avatars = new File(host.app.getCacheDir(), "avatars");
		host.waitFor("the cache", () -> app.getDatabase().getDialogs().size() == 4 && avatars.list().length > 0);
		// The avatars of the friends and dialogs are still being fetched: wait until no new file comes for a second.
		long[] last = {0, System.currentTimeMillis()};
		host.waitFor("the avatars", () -> {
			if (avatars.list().length != last[0]) {
				last[0] = avatars.list().length;
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 1000;
		});
		// Another screen waits for the service's replies as well: each of them gets the exit.
		List<Integer> other = new ArrayList<Integer>();
		host.app.startService(VKService.newIntent(host.app, ActionType.ADD_CALLBACK).putExtra("extra_callback",
				new Messenger(new Handler(Looper.getMainLooper(), m -> other.add(m.what)))));
		shadowOf((Activity) messenger).clickMenuItem(2);
		host.settle().findViewById(R.id.exit_btn).performClick();
		host.waitFor("the login screen", () -> host.current() instanceof LoginActivity);
		// The extra callback got exactly one reply, the exit.
		assertEquals(Arrays.asList(StatusCode.EXIT.ordinal()), other);
		// ProcessKill records the kill through ShadowProcess before ending the app's call.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Logout removes the database, the cached avatars and the saved access token.
		assertFalse(host.app.getDatabasePath("vkmessenger.db").exists());
		assertEquals(0, avatars.list().length);
		assertNull(PreferenceManager.getDefaultSharedPreferences(host.app).getString("accessToken", null));
	}
}
