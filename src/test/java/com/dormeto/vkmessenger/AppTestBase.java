package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;
import unnamed.AppPreferences;
import unnamed.LoginResult;
import unnamed.VKApiWrapper;

/**
 * What the app's test classes share: each test runs the app on a fresh host against its own local
 * API server, and the steps many tests take from the app's start (logging in, opening a tab, tapping
 * a row, picking a friend, another user acting on the server).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected ApiServer server;
	protected final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start(0);
		host.useServer(server);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** Logs the user in through the login screen; returns the messenger it then opens. */
	protected MessengerActivity login(String phone, String password) {
		Activity login = host.launch();
		((EditText) login.findViewById(R.id.login_phone)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		host.waitFor("the messenger", () -> host.current() instanceof MessengerActivity);
		return (MessengerActivity) host.current();
	}

	/** Saves the user's session in the app's preferences, as LoginTask leaves it; returns the preferences. */
	protected AppPreferences saveSession(String phone, String password) throws Exception {
		AppPreferences prefs = new AppPreferences(host.app);
		LoginResult session = new VKApiWrapper(prefs.getApiUrl()).login(phone, password, null, null);
		prefs.setAccessToken(session.accessToken);
		prefs.setSecret(session.secret);
		prefs.setUid(session.uid);
		return prefs;
	}

	/** The screen of the messenger's current tab. */
	protected static Activity tab(MessengerActivity messenger) {
		return messenger.getLocalActivityManager().getCurrentActivity();
	}

	/** Shows one of the messenger's tabs (0 messages, 1 contacts, 2 search, 3 music); returns its screen. */
	protected Activity openTab(MessengerActivity messenger, int index) {
		((TabHost) messenger.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		host.settle();
		return tab(messenger);
	}

	/** Opens the messages tab; returns it once it shows the dialogs. */
	protected DialogsActivity dialogsTab(MessengerActivity messenger) {
		((TabHost) messenger.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		host.waitFor("the dialogs", () -> Host.texts(messenger).contains("Weekend trip"));
		return (DialogsActivity) tab(messenger);
	}

	protected ChatActivity openChat(DialogsActivity dialogs, String name) {
		ListView list = DialogsActivity.getDialogsList(dialogs);
		dialogRow(list, name);
		tap(list, name);
		host.waitFor("the chat", () -> host.current() instanceof ChatActivity);
		return (ChatActivity) host.current();
	}

	/** The dialog's row, once it shows the name: a one-to-one row gets it when the app has fetched the friend's user. */
	protected View dialogRow(ListView dialogs, String name) {
		host.waitFor(name + "'s dialog", () -> Host.texts(dialogs).contains(name));
		return row(dialogs, name);
	}

	/** Picks the friend in the friend picker the app opened; returns the screen, of the type given, it then shows. */
	protected <T extends Activity> T pickFriend(String name, Class<T> next) {
		host.waitFor("the friend picker", () -> host.current() instanceof FriendPickerActivity);
		ListView friends = FriendsListView.getListView(host.current().findViewById(R.id.friends_picker_list));
		host.waitFor("the friends", () -> Host.texts(friends).contains(name));
		tap(friends, name);
		host.waitFor("the " + next.getSimpleName(), () -> next.isInstance(host.current()));
		return next.cast(host.current());
	}

	/** The row of the list that shows the text. */
	protected static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text + ": " + Host.texts(list));
	}

	/** Taps the row of the list that shows the text. */
	protected static void tap(ListView list, String text) {
		View row = row(list, text);
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Presses Enter in the field, its key going down and up: the soft keyboard shows or hides, once. */
	protected static void enter(View field) {
		InputMethodManager keyboard = (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean shown = shadowOf(keyboard).isSoftInputVisible();
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(!shown, shadowOf(keyboard).isSoftInputVisible());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The body of the page at the address. */
	protected static String get(String url) {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Another user of the server, or the same user on another device, acting through the API as its own client would. */
	protected final class Peer {
		/** The session's access token. */
		public final String token;

		public Peer(String phone, String password) {
			token = call("auth.login", "login", phone, "password", password).optJSONObject("response").optString("access_token");
		}

		/** Calls the method; returns the server's whole reply: its response, or its error. */
		public JSONObject call(String method, Object... params) {
			StringBuilder url = new StringBuilder("https://localhost:" + server.getPort() + "/method/" + method + "?access_token=" + token);
			try {
				for (int i = 0; i < params.length; i += 2) {
					url.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
				}
				return new JSONObject(get(url.toString()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** Calls the method; returns its response, and fails on an error reply. */
		public Object response(String method, Object... params) throws JSONException {
			return call(method, params).get("response");
		}

		/** Sends a message, answering the captcha the server asks after a few quick sends. */
		public void send(long to, String text) {
			JSONObject error = call("messages.send", "user_id", to, "message", text).optJSONObject("error");
			if (error != null) {
				String sid = error.optString("captcha_sid");
				call("messages.send", "user_id", to, "message", text, "captcha_sid", sid, "captcha_key", server.getCaptchaAnswer(sid));
			}
		}

		/** The newest message of the dialog with the user, as this user sees it. */
		public JSONArray history(long with) {
			return call("messages.getHistory", "user_id", with, "count", "1").optJSONArray("response");
		}
	}
}
