package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.dormeto.vkmessenger.DialogsList;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** The API client against the local API server. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	private static final String ANNA = "+79001110001";
	private static final String BORIS = "+79001110002";

	private ApiServer server;
	private LongPollThread longPoll;

	@Before
	public void setUp() throws Exception {
		server = ApiServer.start(0);
	}

	@After
	public void tearDown() throws Exception {
		if (longPoll != null) {
			longPoll.stopPolling();
			longPoll.join(10000);
		}
		MessengerApp.resetInstance();
		server.stop();
	}

	private VKApiWrapper client() {
		return new VKApiWrapper("https://localhost:" + server.getPort());
	}

	/** Logs in and keeps the session on the client, as LoginTask does. */
	private static VKApiWrapper session(VKApiWrapper api, String phone, String password) throws Exception {
		LoginResult r = api.login(phone, password, null, null);
		api.setAccessToken(r.accessToken);
		api.setSecret(r.secret);
		api.setUid(r.uid);
		return api;
	}

	private static ApiException loginError(VKApiWrapper api, String phone, String password, String sid, String key)
			throws Exception {
		try {
			api.login(phone, password, sid, key);
		} catch (ApiException e) {
			return e;
		}
		fail("login succeeded");
		return null;
	}

	@Test
	public void loginGivesASessionThatTheServerKnows() throws Exception {
		VKApiWrapper api = client();
		LoginResult r = api.login(ANNA, "anna123", null, null);
		assertEquals("1", r.uid);
		assertNotNull(r.accessToken);
		assertNotNull(r.secret);
		session(api, ANNA, "anna123");
		User me = api.fetchCurrentUser();
		assertEquals(1, me.id);
		assertEquals(1, api.getUserId());
	}

	@Test
	public void wrongPasswordsThenCaptcha() throws Exception {
		VKApiWrapper api = client();
		// LoginTask shows the login error when no captcha came with the error.
		for (int i = 0; i < 3; i++) {
			ApiException e = loginError(api, ANNA, "wrong", null, null);
			assertEquals(4, e.code);
			assertNull(e.captchaSid);
			assertNull(e.captchaUrl);
		}
		// After repeated failures even the right password needs a captcha.
		ApiException e = loginError(api, ANNA, "anna123", null, null);
		assertEquals(14, e.code);
		assertNotNull(e.captchaSid);
		HttpURLConnection image = (HttpURLConnection) new URL(e.captchaUrl).openConnection();
		assertEquals(200, image.getResponseCode());
		assertEquals("image/png", image.getContentType());
		image.disconnect();
		String answer = server.getCaptchaAnswer(e.captchaSid);
		ApiException again = loginError(api, ANNA, "anna123", e.captchaSid, answer + "0");
		assertEquals(14, again.code);
		LoginResult r = api.login(ANNA, "anna123", again.captchaSid, server.getCaptchaAnswer(again.captchaSid));
		assertEquals("1", r.uid);
	}

	@Test
	public void sentMessageReachesTheRecipientsLongPoll() throws Exception {
		MessengerApp app = borisApp();
		VKApiWrapper anna = session(client(), ANNA, "anna123");
		DialogsStore dialogs = app.getDialogsStore();
		// One unread message before the poll starts: the long-poll state counts it.
		anna.sendMessage(2L, 0, "first", null, null, null, null, null, "g1", null, null);
		int unread = app.getApi().getLongPollState("c").getJSONObject("response").getJSONObject("c").getInt("messages");
		assertTrue(unread > 0);
		longPoll = new LongPollThread(app);
		longPoll.start();
		waitFor(() -> {
			dialogs.applyPending();
			return dialogs.getUnreadCount() == unread;
		});
		long mid = anna.sendMessage(2L, 0, "Hello Boris", null, null, null, null, null, "g2", null, null);
		waitFor(() -> {
			dialogs.applyPending();
			Chat dialog = dialogs.getDialogByUser(1);
			return dialog != null && dialog.getLastMessage().messageId == mid;
		});
		Conversation m = dialogs.getDialogByUser(1).getLastMessage();
		assertEquals("Hello Boris", m.text);
		assertEquals(1, m.userId);
		assertTrue(!m.outgoing && !m.read);
	}

	@Test
	public void errorRepliesCarryTheirCode() throws Exception {
		VKApiWrapper anna = session(client(), ANNA, "anna123");
		// GetMusicTask shows "access denied" for 201: Clara's list is private.
		try {
			anna.getAudio(3L, null, null, 0);
			fail("private list returned");
		} catch (ApiException e) {
			assertEquals(201, e.code);
		}
		assertEquals(2, anna.getAudio(2L, null, null, 0).size());
		// CheckPhoneTask branches on 1004 (in use) against 1 (free).
		VKApiWrapper guest = client();
		try {
			guest.checkPhoneNumber(BORIS);
			fail("used phone is free");
		} catch (ApiException e) {
			assertEquals(1004, e.code);
		}
		assertEquals(1, guest.checkPhoneNumber("+79001119999"));
	}

	/** The app with Boris's session, as the messenger has it after his login. */
	private MessengerApp borisApp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("api_url", "https://localhost:" + server.getPort()).commit();
		MessengerApp app = MessengerApp.getOrCreate(RuntimeEnvironment.getApplication());
		session(app.getApi(), BORIS, "boris123");
		app.setUserId(2L);
		return app;
	}

	/** The long poll's own method it is in, with its state: "requestBytes" or "sleeps in pause". */
	private String where() {
		for (StackTraceElement frame : longPoll.getStackTrace()) {
			if (frame.getClassName().equals(LongPollThread.class.getName())) {
				return (longPoll.getState() == Thread.State.TIMED_WAITING ? "sleeps in " : "") + frame.getMethodName();
			}
		}
		return "";
	}

	/** Stops the long poll once it sleeps in the method; it must end at once. */
	private void stopWhileItSleepsIn(String method) throws Exception {
		waitFor(() -> where().equals("sleeps in " + method));
		longPoll.stopPolling();
		longPoll.join(2000);
		assertFalse("polling after a stop in " + method, longPoll.isAlive());
	}

	@Test
	public void longPollStopsInEachOfItsWaits() throws Exception {
		MessengerApp app = borisApp();
		VKApiWrapper anna = session(client(), ANNA, "anna123");
		// After a failed check: the key expired, and a message ends the check already waiting.
		longPoll = new LongPollThread(app);
		longPoll.start();
		waitFor(() -> where().equals("requestBytes"));
		server.expirePollKeys();
		anna.sendMessage(2L, 0, "ping", null, null, null, null, null, "g3", null, null);
		stopWhileItSleepsIn("run");
		// Between the attempts of a check the server dropped.
		longPoll = new LongPollThread(app);
		longPoll.start();
		waitFor(() -> where().equals("requestBytes"));
		server.stop();
		stopWhileItSleepsIn("requestBytes");
		// Before fetching the state again while the server stays away.
		longPoll = new LongPollThread(app);
		longPoll.start();
		stopWhileItSleepsIn("pause");
	}

	@Test
	public void unreadTotalIsRecountedAfterABatchThatAlsoDeletesAnUnknownMessage() throws Exception {
		MessengerApp app = borisApp();
		long mid = session(client(), ANNA, "anna123").sendMessage(2L, 0, "Still there?", null, null, null, null, null, "g4", null, null);
		int unread = app.getApi().getLongPollState("c").getJSONObject("response").getJSONObject("c").getInt("messages");
		DialogsStore dialogs = app.getDialogsStore();
		// With the dialogs list listening, the updates wait for its thread and are applied as one batch.
		dialogs.addListener(new DialogsList(RuntimeEnvironment.getApplication()));
		dialogs.enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, Conversation.fromMessage(new JSONObject().put("mid", mid)
				.put("uid", 1).put("date", 100).put("read_state", 0).put("body", "Still there?"), false, 0, false, 2)));
		// An older message, never loaded here, deleted on another device.
		dialogs.enqueue(new DialogUpdate(DialogUpdateType.DELETE_MSG, new Pair<Long, Long>(1L, mid - 1)));
		dialogs.applyPending();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return dialogs.getUnreadCount() == unread;
		});
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
