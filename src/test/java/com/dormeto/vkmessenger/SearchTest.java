/*
 * Drives the search tab and the invite details screen through the app's own views, against the API
 * server the base class runs. The messenger field holds Anna's logged-in screen for the helpers
 * within one test, and openSearchTab logs her in only when it is still null. Other users act on
 * the server through signIn, which gives each of them a separate logged-in API client.
 * restartServerWithPeople replaces the server with one whose seed has extra users. Results are
 * read from list adapters, row views, the tab badge, the latest dialog and the latest toast.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;
import unnamed.InviteItem;
import unnamed.ListEntry;
import unnamed.LoginResult;
import unnamed.MessengerApp;
import unnamed.User;
import unnamed.VKApiWrapper;

/**
 * The search tab (friend requests, suggestions, people search) and the invite details screen,
 * run from the app's start against the local API server. Seed: Anna (1) has a friend request
 * from Elena (5); Fedor (6) is a friend of Anna's friend Boris, so a suggestion.
 */
public class SearchTest extends AppTestBase {

	/**
	 * JUnit creates a new test instance per method, so this starts null in every test.
	 */
	private MessengerActivity messenger;

	@Test
	public void searchTabListsRequestsAndSuggestions() throws Exception {
		// Fedor is set online so that his suggestion row shows the online mark checked at the end.
		signIn("+79001110006", "fedor123").setOnline();
		messenger = login("+79001110001", "anna123");
		// The badge counts the requests; no suggestions are held before the tab opens.
		host.waitFor("the badge", () -> badgeView().getVisibility() == View.VISIBLE);
		assertEquals("1", badge());
		SearchFriendsActivity search = openSearchTab();
		host.waitFor("requests and suggestions", () -> Host.texts(search).contains("Fedor Orlov"));
		List<String> texts = Host.texts(search);
		// Only the part from the requests header to the end is compared: headers and names in list
		// order, with anything shown above the header ignored.
		assertEquals(List.of("Friend requests", "Elena Sokolova", "People you may know", "Fedor Orlov"),
				texts.subList(texts.indexOf("Friend requests"), texts.size()));

		// An avatar counts as loaded once the icon holds a bitmap whose pixels differ from this
		// placeholder; sameAs compares pixels.
		Bitmap placeholder = MessengerApp.getInstance().getImageLoader().getPlaceholder().photo;
		for (String name : new String[] { "Elena Sokolova", "Fedor Orlov" }) {
			ImageView icon = row(search, name).findViewById(R.id.icon);
			host.waitFor(name + "'s avatar", () -> icon.getDrawable() instanceof BitmapDrawable
					&& !((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(placeholder));
		}
		assertEquals(View.INVISIBLE, row(search, "Elena Sokolova").findViewById(R.id.online).getVisibility());
		assertEquals(View.VISIBLE, row(search, "Fedor Orlov").findViewById(R.id.online).getVisibility());
	}

	@Test
	public void enterSearchesServerPageByPageAndClearingEndsIt() throws Exception {
		// Adds 330 matching people, more than the 300 the test pages through.
		restartServerWithPeople(330);
		SearchFriendsActivity search = openSearchTab();
		host.waitFor("requests", () -> Host.texts(search).contains("Elena Sokolova"));
		SearchFriendsList list = search.findViewById(R.id.search_friends_list);
		EditText input = search.findViewById(R.id.search_input);

		input.setText("number");
		enter(input);
		// The wrapped adapter counts only results, so the first page is 30 entries.
		host.waitFor("first page", () -> list.getWrappedAdapter().getCount() == 30);
		// Dragged to the end, again and again, as a finger would: each time one more page.
		while (list.getWrappedAdapter().getCount() < 300) {
			int before = list.getWrappedAdapter().getCount();
			// Scrolls 60 pixels at a time until the list's last row, counted over the whole list,
			// is visible, and idles the host after each step so the app sees the scroll.
			while (list.getLastVisiblePosition() < list.getCount() - 1) {
				list.scrollListBy(60);
				host.idle();
			}
			// Ten pages of 30 reach the 300 the outer loop stops at.
			host.waitFor("the page after " + before, () -> list.getWrappedAdapter().getCount() > before);
		}
		for (int i = 0; i < 300; i++) {
			// Position 0 holds no result, so result i sits at list position i + 1.
			assertEquals("Pavel Number" + i, ((InviteItem) list.getItemAtPosition(i + 1)).name);
		}
		// A scroll back and forth at the end, then two seconds of settling, must leave the count
		// at 300 even though 330 people match.
		list.scrollListBy(-60);
		list.scrollListBy(60);
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			host.settle();
			assertEquals(300, list.getWrappedAdapter().getCount());
		}

		// Clearing the text alone, without Enter, brings back the request list.
		input.setText("");
		host.waitFor("requests again", () -> Host.texts(search).contains("Elena Sokolova"));
		assertFalse(Host.texts(search).contains("Pavel Number0"));

		input.setText("Number7");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.waitFor("a result", () -> Host.texts(search).contains("Pavel Number7"));
		Activity details = tap(search, "Pavel Number7");
		assertTrue(Host.texts(details).contains("Add to friends"));
		// The decline link is hidden for a person who sent no request.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.decline_invite_link).getVisibility());
		details.findViewById(R.id.accept_invite_btn).performClick();
		host.waitFor("request sent", () -> host.current() == messenger);
		assertEquals("Friend request sent.", ShadowToast.getTextOfLatestToast());
		// Pavel Number7 was seeded with i = 7: id 107, phone +79002221007, password pw1007. His
		// first invite must come from Anna, id 1.
		assertEquals(1L, ((User) signIn("+79002221007", "pw1007").getInvites().get(0)).id);
	}

	@Test
	public void acceptAndDeclineRequests() throws Exception {
		// Fedor's request to Anna makes two requests, with Elena's from the seed.
		signIn("+79001110006", "fedor123").addFriend(1L);
		SearchFriendsActivity search = openSearchTab();
		host.waitFor("two requests", () -> Host.texts(search).contains("Fedor Orlov"));
		assertEquals("2", badge());
		// Found by a search first: ending it leaves Fedor known to the app.
		EditText input = search.findViewById(R.id.search_input);
		input.setText("Orlov");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.waitFor("the result",
				() -> !Host.texts(search).contains("Elena Sokolova") && Host.texts(search).contains("Fedor Orlov"));
		input.setText("");

		Activity details = tap(search, "Fedor Orlov");
		assertEquals(InviteDetailsActivity.class, details.getClass());
		assertTrue(Host.texts(details).contains("Fedor Orlov"));
		assertTrue(InviteDetailsActivity.isMale((InviteDetailsActivity) details));
		ImageView avatar = details.findViewById(R.id.invite_avatar);
		Drawable before = avatar.getDrawable();
		// The details screen first shows some drawable; the wait ends when it is replaced by the
		// loaded avatar.
		host.waitFor("the avatar", () -> avatar.getDrawable() != before);
		details.findViewById(R.id.accept_invite_btn).performClick();
		host.waitFor("accepted", () -> host.current() == messenger);
		assertEquals("Fedor Orlov is now your friend.", ShadowToast.getTextOfLatestToast());
		// The accepted request leaves the search tab's list, and the badge drops to one.
		host.waitFor("one request", () -> !Host.texts(search).contains("Fedor Orlov"));
		assertEquals("1", badge());

		details = tap(search, "Elena Sokolova");
		assertFalse(InviteDetailsActivity.isMale((InviteDetailsActivity) details));
		details.findViewById(R.id.decline_invite_link).performClick();
		host.waitFor("declined", () -> host.current() == messenger);
		assertEquals("Request declined.", ShadowToast.getTextOfLatestToast());
		// With no requests left, the header goes and the badge is hidden.
		host.waitFor("no requests", () -> !Host.texts(search).contains("Friend requests"));
		assertFalse(Host.texts(search).contains("Elena Sokolova"));
		assertEquals(View.INVISIBLE, badgeView().getVisibility());

		// Tab 1 is the contacts tab.
		ListView friends = openTab(messenger, 1).findViewById(R.id.friends_list);
		host.waitFor("Fedor among friends", () -> names(friends).contains("Fedor Orlov"));
		assertFalse(names(friends).contains("Elena Sokolova"));
	}

	@Test
	public void failedAcceptShowsItsMessage() throws Exception {
		SearchFriendsActivity search = openSearchTab();
		host.waitFor("the request", () -> Host.texts(search).contains("Elena Sokolova"));
		Activity details = tap(search, "Elena Sokolova");
		// Anna accepts the request elsewhere first: the server answers "already a friend".
		assertEquals(2, signIn("+79001110001", "anna123").addFriend(5L));
		details.findViewById(R.id.accept_invite_btn).performClick();
		host.waitFor("the error", SearchTest::errorShown);
		assertEquals("Could not accept the request from Elena Sokolova.", message());
		// A failed accept leaves the details screen open.
		assertEquals(details, host.current());

		// Dismissing the first error lets errorShown, which checks that the latest dialog is
		// showing, wait for a new one.
		ShadowDialog.getLatestDialog().dismiss();
		// With the server stopped, the next accept fails in the network instead of on the server.
		server.stop();
		details.findViewById(R.id.accept_invite_btn).performClick();
		host.waitFor("the network error", SearchTest::errorShown);
		assertEquals(details.getString(R.string.error_network), message());
	}

	/** Logs Anna in, unless she is, and opens the search tab. */
	private SearchFriendsActivity openSearchTab() {
		if (messenger == null) {
			messenger = login("+79001110001", "anna123");
		}
		// Tab 2 is the search tab.
		return (SearchFriendsActivity) openTab(messenger, 2);
	}

	/** Taps the list row showing the name and returns the screen it opens. */
	private Activity tap(SearchFriendsActivity search, String name) {
		SearchFriendsList list = search.findViewById(R.id.search_friends_list);
		for (int i = 0; i < list.getCount(); i++) {
			InviteItem item = (InviteItem) list.getItemAtPosition(i);
			// Positions without an item, such as headers, give null and are skipped.
			if (item != null && item.name.equals(name)) {
				// getChildAt takes an index among the rows on screen, so the list position is
				// offset by the first visible one.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				// The activity that settle returns is taken as the screen the tap opened.
				return host.settle();
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Looks only at rows currently laid out on screen and matches their R.id.text view.
	 */
	private static View row(SearchFriendsActivity search, String name) {
		SearchFriendsList list = search.findViewById(R.id.search_friends_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			if (text != null && text.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name + " not shown");
	}

	/** The names of the people a list holds, shown or scrolled away. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows that are not ListEntry, such as headers, add no name.
			if (list.getItemAtPosition(i) instanceof ListEntry) {
				names.add(((ListEntry) list.getItemAtPosition(i)).getName());
			}
		}
		return names;
	}

	private TextView badgeView() {
		TabHost tabs = messenger.findViewById(android.R.id.tabhost);
		// The badge label inside the third tab, the search tab.
		return tabs.getTabWidget().getChildTabViewAt(2).findViewById(R.id.notify_label);
	}

	private String badge() {
		assertEquals(View.VISIBLE, badgeView().getVisibility());
		return badgeView().getText().toString();
	}

	private static boolean errorShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded to keep a progress
		// spinner from counting as the error.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
	}

	private static String message() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/**
	 * A separate API client at the running server's port, logged in as the given user. Token and
	 * uid are set on it, so later calls act as that user.
	 */
	private VKApiWrapper signIn(String phone, String password) throws Exception {
		VKApiWrapper api = new VKApiWrapper("https://localhost:" + server.getPort());
		LoginResult session = api.login(phone, password, null, null);
		api.setAccessToken(session.accessToken);
		api.setUid(session.uid);
		return api;
	}

	/** Restarts the server with the seed plus Pavel Number0 … Pavel Number(n-1). */
	private void restartServerWithPeople(int n) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/apiserver/seed.json")),
				StandardCharsets.UTF_8));
		JSONArray users = seed.getJSONArray("users");
		for (int i = 0; i < n; i++) {
			// For i = 0 this adds id 100, Pavel Number0, phone +79002221000, password pw1000.
			users.put(new JSONObject().put("id", 100 + i).put("first_name", "Pavel").put("last_name", "Number" + i)
					.put("phone", "+7900222" + (1000 + i)).put("password", "pw" + (1000 + i)));
		}
		Path file = Files.createTempFile("seed", ".json");
		Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
		server.stop();
		// The seed path is passed only for this start: the finally block clears the property and
		// deletes the temp file even if the start throws.
		System.setProperty("apiserver.seed", file.toString());
		try {
			server = ApiServer.start(0);
		} finally {
			System.clearProperty("apiserver.seed");
			Files.delete(file);
		}
		// Points the host at the new server, since the old one was stopped.
		host.useServer(server);
	}
}
