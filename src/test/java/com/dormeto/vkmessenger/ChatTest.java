/*
 * Drives the dialogs tab and the chat screen from the app's start: each test logs in through the
 * base class's helpers, acts on views, on the server through Peer, or on intents the app sent to
 * other apps, then polls with host.waitFor until the screen reaches the state it checks. Tests
 * that check what survives without the network call host.shutdown and server.stop before
 * host.launch, so the second launch can only show what the app kept on the device. Gallery is
 * registered per test under the authority "gallery" and answers picked pictures' paths. The
 * private helpers at the end find rows and list positions by text, scroll to the newest message,
 * tap, and write picture files.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.Attachment;
import unnamed.Conversation;

/** The dialogs tab and the chat, run from the app's start against the local API server. */
public class ChatTest extends AppTestBase {

	@Test
	public void dialogsListShowsDialogsAndOpensOne() {
		// dialogsTab returns only once the group chat's title shows, so the list has loaded before
		// any row is looked up.
		DialogsActivity dialogs = dialogsTab(login("+79001110001", "anna123"));
		ListView list = DialogsActivity.getDialogsList(dialogs);
		// Each dialogRow call waits for its own name, because a one-to-one row shows the name only
		// after the app has fetched that user.
		assertEquals(View.VISIBLE, dialogRow(list, "Dmitry Volkov").findViewById(R.id.dialog_list_contact_online_icon).getVisibility());
		assertEquals(View.INVISIBLE, dialogRow(list, "Boris Ivanov").findViewById(R.id.dialog_list_contact_online_icon).getVisibility());
		assertTrue(Host.texts(dialogRow(list, "Clara Smirnova")).contains("Sure, tonight."));
		// The group chat is opened by its title, the same text its row shows.
		ChatActivity chat = openChat(dialogs, "Weekend trip");
		host.waitFor("the chat's history", () -> newestShows(chat, "And I'll book the train tickets."));
		assertEquals("Weekend trip", text(chat, R.id.top_contact_name));
		assertEquals("3", text(chat, R.id.top_contact_avatar));
	}

	@Test
	public void searchFiltersDialogsFindsMessagesAndClears() {
		DialogsActivity dialogs = dialogsTab(login("+79001110001", "anna123"));
		ListView list = DialogsActivity.getDialogsList(dialogs);
		EditText input = dialogs.findViewById(R.id.dialogs_search_input);
		// Changing the text alone filters the loaded dialogs by name; no Enter is pressed, yet
		// non-matching rows go.
		input.setText("bor");
		host.waitFor("the filtered dialogs", () -> Host.texts(list).contains("Boris Ivanov") && !Host.texts(list).contains("Dmitry Volkov"));
		input.setText("tent");
		// Enter turns the query into a message search, whose results replace the dialog rows,
		// which is why a name row is then absent.
		enter(input);
		host.waitFor("the found message", () -> Host.texts(list).contains("I can bring the tent."));
		assertFalse(Host.texts(list).contains("Boris Ivanov"));
		// Cancel drops both the filter and the search results and brings back every dialog.
		dialogs.findViewById(R.id.search_cancel_btn).performClick();
		host.waitFor("the whole list", () -> Host.texts(list).contains("Dmitry Volkov") && Host.texts(list).contains("Boris Ivanov"));
	}

	@Test
	public void composeOpensThePickedFriendsChat() {
		DialogsActivity dialogs = dialogsTab(login("+79001110001", "anna123"));
		// The top right button opens the friend picker; pickFriend then waits for the chat it
		// leads to.
		dialogs.findViewById(R.id.top_right_btn).performClick();
		ChatActivity chat = pickFriend("Boris Ivanov", ChatActivity.class);
		host.waitFor("Boris's history", () -> newestShows(chat, "Great, see you then."));
		assertEquals("Boris Ivanov", text(chat, R.id.top_contact_name));
		// Compose opens the chat with chatId -1; it is one-to-one, so the last-seen line shows.
		host.waitFor("the last-seen line", () -> "He was online 10 minutes ago".equals(text(chat, R.id.chat_status_line)));
	}

	@Test
	public void historyComesFromServerOlderOnScrollThenFromCache() {
		// The peer logs in on its own session, apart from the app's.
		Peer dmitry = new Peer("+79001110004", "dmitry123");
		for (int i = 1; i <= 99; i++) {
			// Peer.send answers the captcha the server asks after quick sends, so all 99 notes
			// arrive.
			dmitry.send(1, "Note " + i);
		}
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Dmitry Volkov");
		assertEquals("Dmitry Volkov", text(chat, R.id.top_contact_name));
		assertNotNull("online mark", ((TextView) chat.findViewById(R.id.top_contact_name)).getCompoundDrawables()[2]);
		ListView history = chat.findViewById(R.id.chat_history_list);
		// The first page holds 100 messages: the 99 notes plus one earlier message.
		host.waitFor("the newest page", () -> history.getCount() == 100);
		// Selecting row 0 is repeated on every poll, because the older page loads only after the
		// list has been scrolled to its top once it is laid out.
		host.waitFor("the older page", () -> {
			history.setSelection(0);
			// One older message arrives, so 101 in all.
			return history.getCount() == 101;
		});
		assertEquals("Call me when you are free.", ((Conversation) history.getItemAtPosition(0)).text);
		// Sent many a second, the notes show in the order they were sent.
		for (int i = 1; i <= 99; i++) {
			// Position 0 is the older page's message and position 1 the earlier message of the
			// first page, so Note i sits at i + 1: Note 1 at 2, Note 99 at 100.
			assertEquals("Note " + i, ((Conversation) history.getItemAtPosition(i + 1)).text);
		}
		// Started again with the server gone, the chat shows what the cache keeps.
		host.shutdown();
		server.stop();
		// host.launch opens the messenger directly, with no login screen, since the session saved
		// at login outlives the shutdown.
		ChatActivity cached = openChat(dialogsTab((MessengerActivity) host.launch()), "Dmitry Volkov");
		ListView kept = cached.findViewById(R.id.chat_history_list);
		// The cache gives back 100 messages with Note 99 at position 99, so notes fill positions 1
		// to 99 and the message fetched with the older page is not among them.
		host.waitFor("the cached history", () -> kept.getCount() == 100);
		assertEquals("Note 99", ((Conversation) kept.getItemAtPosition(99)).text);
	}

	@Test
	public void sendsTextAndRefusesAnEmptyMessage() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		EditText input = chat.findViewById(R.id.chat_input);
		input.setText("   ");
		// A send of only spaces is tapped before the real one.
		chat.findViewById(R.id.chat_send_btn).performClick();
		input.setText("See you at noon");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// Waiting also for the empty input shows the send has finished, not just been drawn.
		host.waitFor("the sent message", () -> newestShows(chat, "See you at noon") && input.length() == 0);
		// The blank one went before it on the same executor; the server would have refused it.
		assertNull(ShadowToast.getLatestToast());
		// The recipient's own view of the dialog proves the server stored the text.
		assertEquals("See you at noon", new Peer("+79001110002", "boris123").history(1).optJSONObject(0).optString("body"));
	}

	@Test
	public void sendFailureShowsItsToast() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		// The server is stopped only after the chat has opened, so just the send fails.
		server.stop();
		((EditText) chat.findViewById(R.id.chat_input)).setText("Are you there?");
		chat.findViewById(R.id.chat_send_btn).performClick();
		host.waitFor("the toast", () -> chat.getString(R.string.error_send_msg).equals(ShadowToast.getTextOfLatestToast()));
		// On failure the typed text stays in the input, for the user to try again.
		assertEquals("Are you there?", text(chat, R.id.chat_input));
	}

	@Test
	public void captchaOnSendResendsWithTheAnswer() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		EditText input = chat.findViewById(R.id.chat_input);
		// Each of five lines is sent only after the previous one cleared the input, so they go one
		// by one.
		for (int i = 1; i <= 5; i++) {
			input.setText("Line " + i);
			chat.findViewById(R.id.chat_send_btn).performClick();
			host.waitFor("line " + i, () -> input.length() == 0);
		}
		// The sixth quick send is the one the server answers with a captcha error.
		input.setText("Line 6");
		chat.findViewById(R.id.chat_send_btn).performClick();
		host.waitFor("the captcha", () -> host.current() instanceof CaptchaActivity);
		AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) captcha.findViewById(R.id.captcha_input)).setText(server.getCaptchaAnswer(CaptchaActivity.captchaSid));
		captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the answer the app returns to the same chat and sends the line again with the
		// captcha fields.
		host.waitFor("the resent message", () -> host.current() == chat && newestShows(chat, "Line 6") && input.length() == 0);
	}

	@Test
	public void typingIsToldBothWaysAndOpenedMessagesAreMarkedRead() {
		Peer dmitry = new Peer("+79001110004", "dmitry123");
		// The peer's long-poll state is taken before the app does anything, so its ts precedes
		// every update the app causes.
		JSONObject poll = dmitry.call("longpoll.getState", "keys", "lp").optJSONObject("response").optJSONObject("lp");
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Dmitry Volkov");
		// Opening the chat marks the peer's messages read; read_state 1 is checked as the peer
		// sees it.
		host.waitFor("Anna reads Dmitry's messages", () -> dmitry.history(1).optJSONObject(0).optInt("read_state") == 1);
		dmitry.call("messages.setActivity", "user_id", "1");
		// The peer's setActivity call reaches the app and shows in the status line.
		host.waitFor("the typing line", () -> "Dmitry Volkov is typing…".equals(text(chat, R.id.chat_status_line)));
		// The typing line clears by itself after a while, with no further call.
		host.waitFor("the typing line to clear", () -> text(chat, R.id.chat_status_line).isEmpty());
		((EditText) chat.findViewById(R.id.chat_input)).setText("Hel");
		StringBuilder updates = new StringBuilder();
		// Replies are accumulated across polls, all from the same ts, so the entry counts
		// whichever reply holds it.
		host.waitFor("Dmitry hears Anna typing", () -> {
			updates.append(get("https://" + poll.optString("server") + "?act=a_check&key=" + poll.optString("key")
					+ "&ts=" + poll.optLong("ts") + "&wait=1"));
			return updates.toString().contains("[61,1]");
		});
	}

	@Test
	public void photosFromCameraAndGalleryAreUploadedAndOpen() throws Exception {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		AttachPanelView panel = chat.findViewById(R.id.attach_panel);
		// The camera writes its picture where the app asked.
		chat.findViewById(R.id.chat_attach_btn).performClick();
		chat.findViewById(R.id.attach_camera).performClick();
		Intent camera = outside(MediaStore.ACTION_IMAGE_CAPTURE);
		// The test plays the camera: it writes a JPEG to the path the app put in EXTRA_OUTPUT.
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xff3366cc);
		// The result carries no data intent, so the app must read the file it named.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		File picture = new File(chat.getFilesDir(), "beach.jpg");
		writeJpeg(picture, 0xffcc9933);
		// Registers Gallery so the content Uri that pick hands back resolves to the file.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		pick(chat, picture);
		// The camera picture and the gallery picture are both in the panel.
		assertEquals(2, panel.getAttachmentCount());
		ViewGroup thumbs = chat.findViewById(R.id.attach_container);
		// Deleting the first thumbnail leaves one attachment.
		thumbs.getChildAt(0).findViewById(R.id.attach_delete).performClick();
		assertEquals(1, panel.getAttachmentCount());
		((EditText) chat.findViewById(R.id.chat_input)).setText("Beach");
		chat.findViewById(R.id.chat_send_btn).performClick();
		// The newest row shows the text and the count of its attachments.
		host.waitFor("the photo in the chat", () -> newestShows(chat, "Beach") && Host.texts(newest(chat)).contains("1 attachment"));
		((ViewGroup) newest(chat).findViewById(R.id.photo_list)).getChildAt(0).performClick();
		host.waitFor("the photo viewer", () -> host.current() instanceof ViewPhotoActivity);
		// The viewer gets the uploaded photo's URL on the local server.
		assertTrue(host.current().getIntent().getStringExtra("extraPhotoUrl").matches("https://localhost:\\d+/photo/1_\\d+\\.jpg"));
	}

	@Test
	public void locationPickedOnTheMapIsSentAndOpens() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		chat.findViewById(R.id.chat_attach_btn).performClick();
		chat.findViewById(R.id.attach_location).performClick();
		host.waitFor("the map", () -> host.current() instanceof AttachMapActivity);
		AttachMapActivity picker = (AttachMapActivity) host.current();
		MapView map = picker.findViewById(R.id.map);
		// The tap is offset 40 pixels right and 20 up from the map's centre, in the view's own
		// coordinates.
		tapAt(map, map.getWidth() / 2 + 40, map.getHeight() / 2 - 20);
		picker.findViewById(R.id.attach_map_btn).performClick();
		// The picker closes back to the chat, whose panel now holds a location.
		host.waitFor("the location in the panel", () -> host.current() == chat && ((AttachPanelView) chat.findViewById(R.id.attach_panel)).isGeoAttached());
		((EditText) chat.findViewById(R.id.chat_input)).setText("Here");
		chat.findViewById(R.id.chat_send_btn).performClick();
		host.waitFor("the map in the chat", () -> newestShows(chat, "Here")
				&& newest(chat).findViewById(R.id.chat_history_map_container).getVisibility() == View.VISIBLE);
		// Tapping the map in the sent row opens the map viewer with the coordinates.
		newest(chat).findViewById(R.id.map).performClick();
		host.waitFor("the map viewer", () -> host.current() instanceof ViewMapActivity);
		assertNotNull(host.current().getIntent().getStringExtra("lat"));
	}

	@Test
	public void selectedMessagesAreDeletedAndForwarded() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		ListView history = chat.findViewById(R.id.chat_history_list);
		host.waitFor("Boris's history", () -> Host.texts(chat).contains("Hi Anna! Are you coming on Saturday?"));
		// Tapping a row selects its message; the delete button shows the count selected.
		tap(history, "Great, see you then.");
		assertEquals("Delete 1", text(chat, R.id.chat_top_delete_btn));
		chat.findViewById(R.id.chat_top_delete_btn).performClick();
		// The history had three messages; one is deleted, leaving 2.
		host.waitFor("the deleted message gone", () -> history.getCount() == 2 && !Host.texts(history).contains("Great, see you then."));
		tap(history, "Hi Anna! Are you coming on Saturday?");
		chat.findViewById(R.id.chat_top_forward_btn).performClick();
		// Forwarding to the same friend lands back on this chat and shows the forward_cycle_error
		// dialog instead of a second chat.
		assertEquals(chat, pickFriend("Boris Ivanov", ChatActivity.class));
		assertEquals(chat.getString(R.string.forward_cycle_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		chat.findViewById(R.id.chat_top_forward_btn).performClick();
		// Forwarding to another friend opens that friend's chat with the selected message as one
		// attachment.
		ChatActivity clara = pickFriend("Clara Smirnova", ChatActivity.class);
		assertEquals("Clara Smirnova", text(clara, R.id.top_contact_name));
		assertEquals(1, ((AttachPanelView) clara.findViewById(R.id.attach_panel)).getAttachmentCount());
		((EditText) clara.findViewById(R.id.chat_input)).setText("From Boris");
		clara.findViewById(R.id.chat_send_btn).performClick();
		host.waitFor("the forwarded message", () -> newestShows(clara, "From Boris")
				&& Host.texts(newest(clara)).contains("Hi Anna! Are you coming on Saturday?"));
	}

	@Test
	public void optionsMenuClearsHistoryAndOpensTheChatAdmin() {
		DialogsActivity dialogs = dialogsTab(login("+79001110001", "anna123"));
		ChatActivity chat = openChat(dialogs, "Clara Smirnova");
		host.waitFor("Clara's history", () -> Host.texts(chat).contains("Sure, tonight."));
		// The menu is built by hand on a RoboMenu so its items can be picked by id.
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		// A one-to-one chat has no item 4, and its item 2 clears the history.
		assertNull(menu.findItem(4));
		chat.onOptionsItemSelected(menu.findItem(2));
		host.waitFor("the empty history", () -> ((ListView) chat.findViewById(R.id.chat_history_list)).getCount() == 0);
		// Item 3 of a one-to-one chat also opens the chat admin screen.
		chat.onOptionsItemSelected(menu.findItem(3));
		host.waitFor("the chat admin", () -> host.current() instanceof MultichatAdminActivity);
		host.current().finish();
		chat.finish();
		ChatActivity multichat = openChat(dialogs, "Weekend trip");
		menu = new RoboMenu(multichat);
		multichat.onCreateOptionsMenu(menu);
		// The group chat has no item 3; its item 4 opens the admin screen for chat id 1.
		assertNull(menu.findItem(3));
		multichat.onOptionsItemSelected(menu.findItem(4));
		host.waitFor("the chat admin", () -> host.current() instanceof MultichatAdminActivity);
		assertEquals(1L, host.current().getIntent().getLongExtra("extraChatId", 0));
	}

	@Test
	public void aChatWithSomeoneNotKnownHereClosesAtOnce() {
		// The sender is no friend of the logged-in user.
		new Peer("+79001110006", "fedor123").send(1, "Hello from Fedor");
		DialogsActivity dialogs = dialogsTab(login("+79001110001", "anna123"));
		// While the server runs, the app fetches the sender and the row shows the name.
		dialogRow(DialogsActivity.getDialogsList(dialogs), "Fedor Orlov");
		// Started again with the server gone, the app has no user for Fedor, who is no friend.
		host.shutdown();
		server.stop();
		ListView list = DialogsActivity.getDialogsList(dialogsTab((MessengerActivity) host.launch()));
		host.waitFor("Fedor's message", () -> Host.texts(list).contains("Hello from Fedor"));
		// The row is found by the message, since no name can show offline.
		tap(list, "Hello from Fedor");
		host.settle();
		// The chat closes at once, leaving the messenger current.
		assertTrue(host.current() instanceof MessengerActivity);
	}

	@Test
	public void aPictureNoLongerOnTheDeviceIsNotAttached() {
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// The file was never written, so Gallery returns no row and nothing is attached.
		pick(chat, new File(chat.getFilesDir(), "gone.jpg"));
		assertEquals(0, ((AttachPanelView) chat.findViewById(R.id.attach_panel)).getAttachmentCount());
	}

	@Test
	public void aReusedRowShowsOnlyItsOwnPhotosAndForwardedMessages() throws Exception {
		Peer boris = new Peer("+79001110002", "boris123");
		JSONArray his = boris.call("messages.getHistory", "user_id", "1", "count", "3").optJSONArray("response");
		// The peer's three newest message ids, newest first.
		String a = his.optJSONObject(0).optString("mid"), b = his.optJSONObject(1).optString("mid"), c = his.optJSONObject(2).optString("mid");
		// F3, F1 and F2 forward three, one and two of them, sent in that order.
		boris.call("messages.send", "user_id", "1", "message", "F3", "forward_messages", a + "," + b + "," + c);
		boris.call("messages.send", "user_id", "1", "message", "F1", "forward_messages", a);
		boris.call("messages.send", "user_id", "1", "message", "F2", "forward_messages", a + "," + b);
		ChatActivity chat = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// P3, P1 and P2 carry three, one and two photos, in the same scrambled order.
		for (int n : new int[] {3, 1, 2}) {
			for (int i = 0; i < n; i++) {
				File picture = new File(chat.getFilesDir(), n + "_" + i + ".jpg");
				writeJpeg(picture, 0xff3366cc);
				pick(chat, picture);
			}
			((EditText) chat.findViewById(R.id.chat_input)).setText("P" + n);
			chat.findViewById(R.id.chat_send_btn).performClick();
			host.waitFor("P" + n, () -> newestShows(chat, "P" + n));
		}
		ListView history = chat.findViewById(R.id.chat_history_list);
		// Waits until every photo has its bitmap, so later row checks do not race the loads.
		host.waitFor("the photos", () -> {
			for (int i = 0; i < history.getCount(); i++) {
				Conversation m = (Conversation) history.getItemAtPosition(i);
				for (Object o : m.attachments == null ? new ArrayList<>() : m.attachments) {
					if (((Attachment) o).photo != null && ((Attachment) o).photo.bitmap == null) {
						return false;
					}
				}
			}
			return true;
		});
		View photoRow = null, forwardRow = null;
		// Each getView gets the previous row back as the view to reuse, going from 3 to 1, 1 to 3
		// and 2 to 1, so leftover children of a fuller row must be hidden.
		for (int n : new int[] {3, 1, 3, 1, 2, 1}) {
			photoRow = history.getAdapter().getView(position(history, "P" + n), photoRow, history);
			assertEquals(n, shown(photoRow.findViewById(R.id.photo_list)));
			forwardRow = history.getAdapter().getView(position(history, "F" + n), forwardRow, history);
			assertEquals(n, shown(forwardRow.findViewById(R.id.fwd_msg_list)));
		}
	}

	// ---------------------------------------------------------------------------------- helpers

	/** Picks the picture in the device's gallery for the chat: the gallery hands back a content Uri of it. */
	private void pick(ChatActivity chat, File picture) {
		// The gallery button sends a chooser intent; the test answers for the gallery.
		chat.findViewById(R.id.attach_gallery_btn).performClick();
		Intent chooser = outside(Intent.ACTION_CHOOSER);
		// Removing the chooser makes the next pick find its own chooser, not this one, since
		// outside returns the first match.
		host.outside.remove(chooser);
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(new Uri.Builder().scheme("content").authority("gallery").path(picture.getPath()).build()));
	}

	/**
	 * The index among the adapter's items, not among the views on screen.
	 */
	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equals(((Conversation) list.getItemAtPosition(i)).text)) {
				return i;
			}
		}
		throw new AssertionError("no message " + text);
	}

	/** How many of the group's children are shown. */
	private static int shown(ViewGroup group) {
		// Only VISIBLE children count, so a reused row's hidden leftovers are not counted.
		int count = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			count += group.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return count;
	}

	/** Scrolls the chat to its newest message; true once that message's row shows the text (false while the history is empty). */
	private static boolean newestShows(ChatActivity chat, String text) {
		ListView history = chat.findViewById(R.id.chat_history_list);
		// With an empty history this selects -1; the count check below keeps the result false.
		history.setSelection(history.getCount() - 1);
		// The last-visible check waits for the scroll to be laid out, so newest really is the
		// newest message's row.
		return history.getCount() > 0 && history.getLastVisiblePosition() == history.getCount() - 1 && Host.texts(newest(chat)).contains(text);
	}

	private static View newest(ChatActivity chat) {
		ListView history = chat.findViewById(R.id.chat_history_list);
		// The last child is the newest row only once the list is scrolled to its end.
		return history.getChildAt(history.getChildCount() - 1);
	}

	private static void tapAt(View view, float x, float y) {
		// Down and up at the same point 50 ms apart make a tap in the view's own coordinates.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The intent the app sent to another app (camera, gallery) with this action. */
	private Intent outside(String action) {
		// Settling first lets the app send the intent before the search.
		host.settle();
		for (Intent intent : host.outside) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		// The failure lists every intent that was sent.
		throw new AssertionError("no " + action + " intent in " + host.outside);
	}

	private static void writeJpeg(File file, int color) throws Exception {
		// A 320 by 240 bitmap filled with the colour, saved as a JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * The host's part: the device's gallery, which answers a picked picture's content Uri with the
	 * picture's file path in the _data column, as the media store does.
	 */
	public static class Gallery extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A cursor with the single _data column the app reads the path from.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			// A picture no longer on the device has no row.
			if (new File(uri.getPath()).exists()) {
				// The row holds the Uri's path, which is the file's path as pick built it.
				cursor.addRow(new Object[] {uri.getPath()});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are never used, so they change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
