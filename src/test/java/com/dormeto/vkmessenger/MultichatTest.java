/*
 * Checks the multichat admin screen end to end. Each test logs in, opens a chat from the dialogs
 * tab and reaches MultichatAdminActivity through the chat's options menu. It then checks both the
 * screen (member rows, subject field, toasts) and the server's own data, read through Peer calls
 * made as another member. The last test makes its changes as another member and waits for the
 * logged-in user's screens to follow them through the long poll.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Multichats created, edited and followed by the other members, against the local API server. */
public class MultichatTest extends AppTestBase {

	@Test
	public void createsAChatFromAOneToOneChat() {
		// login() gives the messenger, dialogsTab() its dialogs tab, and openChat() opens the
		// one-to-one chat with Boris from that list.
		ChatActivity boris = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		// Menu item 3 is used from a one-to-one chat and 4 from an existing multichat. openAdmin
		// passes the number to findItem as the item id.
		MultichatAdminActivity admin = openAdmin(boris, 3);
		// Started from a one-to-one chat, the member list begins with only the other person in it.
		assertEquals(Arrays.asList("Boris Ivanov"), members(admin));
		admin.findViewById(R.id.multichat_add_user).performClick();
		pickFriend("Clara Smirnova", MultichatAdminActivity.class);
		host.waitFor("Clara listed", () -> members(admin).contains("Clara Smirnova"));
		((EditText) admin.findViewById(R.id.multichat_subject)).setText("Board games");
		admin.findViewById(R.id.multichat_create).performClick();
		// The create call opens a new ChatActivity. It must not be the Boris chat, which is still
		// running below it.
		host.waitFor("the new chat", () -> host.current() instanceof ChatActivity && host.current() != boris);
		ChatActivity chat = (ChatActivity) host.current();
		assertEquals("Board games", text(chat, R.id.top_contact_name));
		// The avatar area of a multichat shows its member count, here 3 for Anna, Boris and Clara.
		assertEquals("3", text(chat, R.id.top_contact_avatar));
		long id = chat.getIntent().getLongExtra("extraChatId", 0);
		// The chat id comes from the new chat's intent. Clara, as a member, reads the member list
		// from the server and gets user ids 1, 2 and 3.
		assertEquals(Arrays.asList(1L, 2L, 3L), uids(new Peer("+79001110003", "clara123").call("chats.getUsers", "chat_id", String.valueOf(id))));
		chat.finish();
		boris.finish();
		// Finishing both chats returns to the dialogs list, which must now list the new chat by
		// its title.
		host.waitFor("the chat in the dialogs", () -> Host.texts(host.current()).contains("Board games"));
	}

	@Test
	public void createRefusesADuplicateNoMembersAndAnEmptyTitle() {
		ChatActivity boris = openChat(dialogsTab(login("+79001110001", "anna123")), "Boris Ivanov");
		MultichatAdminActivity admin = openAdmin(boris, 3);
		admin.findViewById(R.id.multichat_add_user).performClick();
		// Picking a friend who is already listed only shows a toast, and the list stays as it was.
		pickFriend("Boris Ivanov", MultichatAdminActivity.class);
		assertEquals(admin.getString(R.string.multichat_user_already_added), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Boris Ivanov"), members(admin));
		((EditText) admin.findViewById(R.id.multichat_subject)).setText("Board games");
		// Each row has its own delete button, so row() finds the row by its text first.
		row(admin, "Boris Ivanov").findViewById(R.id.delete).performClick();
		host.waitFor("the empty list", () -> members(admin).isEmpty());
		// With a valid title but no members, create is refused with the empty-list toast.
		admin.findViewById(R.id.multichat_create).performClick();
		assertEquals(admin.getString(R.string.error_multichat_empty), ShadowToast.getTextOfLatestToast());
		admin.findViewById(R.id.multichat_add_user).performClick();
		pickFriend("Clara Smirnova", MultichatAdminActivity.class);
		host.waitFor("Clara listed", () -> members(admin).contains("Clara Smirnova"));
		((EditText) admin.findViewById(R.id.multichat_subject)).setText("  ");
		admin.findViewById(R.id.multichat_create).performClick();
		assertEquals(admin.getString(R.string.error_chat_title_empty), ShadowToast.getTextOfLatestToast());
		host.settle();
		assertEquals(admin, host.current());
		// Neither refusal reached the server: it never received a chats.create call.
		assertEquals(0, server.getCallCount("chats.create"));
	}

	@Test
	public void editsTheTitleAndMembersOfAChat() throws Exception {
		ChatActivity trip = openChat(dialogsTab(login("+79001110001", "anna123")), "Weekend trip");
		MultichatAdminActivity admin = openAdmin(trip, 4);
		// The rows load after the screen opens, so the test waits for all three before checking
		// their order.
		host.waitFor("the members", () -> members(admin).size() == 3);
		assertEquals(Arrays.asList("Anna Petrova", "Boris Ivanov", "Clara Smirnova"), members(admin));
		EditText subject = admin.findViewById(R.id.multichat_subject);
		assertEquals("Weekend trip", subject.getText().toString());
		// With the server gone the change fails, and the field shows the chat's title again.
		int port = server.getPort();
		server.stop();
		subject.setText("Lost title");
		admin.findViewById(R.id.multichat_change_subj).performClick();
		host.waitFor("the error", () -> admin.getString(R.string.error_multichat_change_title).equals(ShadowToast.getTextOfLatestToast()));
		// After the failed change, the field is reset to the chat's current title rather than
		// keeping the text that was typed.
		assertEquals("Weekend trip", subject.getText().toString());
		server = ApiServer.start(port, server);
		Peer boris = new Peer("+79001110002", "boris123");
		subject.setText("Weekend hike");
		admin.findViewById(R.id.multichat_change_subj).performClick();
		host.waitFor("the confirmation", () -> admin.getString(R.string.multichat_title_changed).equals(ShadowToast.getTextOfLatestToast()));
		// Boris sees the new title through the title field of the latest message in chat 1's
		// history.
		assertEquals("Weekend hike", boris.call("messages.getHistory", "chat_id", "1", "count", "1").optJSONArray("response").optJSONObject(0).optString("title"));
		admin.findViewById(R.id.multichat_add_user).performClick();
		pickFriend("Dmitry Volkov", MultichatAdminActivity.class);
		host.waitFor("Dmitry listed", () -> members(admin).contains("Dmitry Volkov"));
		row(admin, "Clara Smirnova").findViewById(R.id.delete).performClick();
		host.waitFor("Clara gone", () -> !members(admin).contains("Clara Smirnova"));
		// After Dmitry (4) is added and Clara (3) removed, the server lists users 1, 2 and 4.
		assertEquals(Arrays.asList(1L, 2L, 4L), uids(boris.call("chats.getUsers", "chat_id", "1")));
	}

	@Test
	public void otherMembersFollowTheChatThroughTheLongPoll() {
		// Logged in as Boris, user 2, while Anna acts through a separate Peer.
		DialogsActivity dialogs = dialogsTab(login("+79001110002", "boris123"));
		Peer anna = new Peer("+79001110001", "anna123");
		anna.call("chats.create", "user_ids", "2,3", "title", "Picnic");
		// The dialogs list shows Anna's new chat without a reload, from the long poll alone.
		host.waitFor("the new chat", () -> Host.texts(host.current()).contains("Picnic"));
		ChatActivity trip = openChat(dialogs, "Weekend trip");
		MultichatAdminActivity admin = openAdmin(trip, 4);
		host.waitFor("the members", () -> members(admin).size() == 3);
		anna.call("chats.setTitle", "chat_id", "1", "title", "Ski weekend");
		anna.call("chats.addUser", "chat_id", "1", "user_id", "4");
		anna.call("chats.removeUser", "chat_id", "1", "user_id", "3");
		// The title, the addition and the removal all arrive while the admin screen is open, and
		// both the subject field and the list follow them.
		host.waitFor("the changed chat", () -> "Ski weekend".equals(text(admin, R.id.multichat_subject))
				&& members(admin).equals(Arrays.asList("Anna Petrova", "Boris Ivanov", "Dmitry Volkov")));
		admin.finish();
		// Without the admin screen, the count comes from the removal's message alone.
		anna.call("chats.removeUser", "chat_id", "1", "user_id", "4");
		// With the admin screen closed, the chat only learns of this removal from its message.
		host.waitFor("the removal's message", () -> ChatActivity.getChatInfo(trip).getLastMessage().text.equals("removed Dmitry Volkov"));
		// Two members remain, Anna and Boris, and the avatar shows that count.
		assertEquals("2", text(trip, R.id.top_contact_avatar));
		trip.finish();
		host.waitFor("the renamed dialog", () -> Host.texts(host.current()).contains("Ski weekend"));
	}

	// ---------------------------------------------------------------------------------- helpers

	/** Opens the chat admin through the chat's options menu item. */
	private MultichatAdminActivity openAdmin(ChatActivity chat, int item) {
		// RoboMenu stands in for the menu the framework would pass. onCreateOptionsMenu fills it
		// so that findItem can return a real item to select.
		RoboMenu menu = new RoboMenu(chat);
		chat.onCreateOptionsMenu(menu);
		chat.onOptionsItemSelected(menu.findItem(item));
		host.waitFor("the chat admin", () -> host.current() instanceof MultichatAdminActivity);
		return (MultichatAdminActivity) host.current();
	}

	private static List<String> members(MultichatAdminActivity admin) {
		// Host.texts reads the visible texts of the list's rows in order, which is why the tests
		// compare whole lists of names.
		return Host.texts(admin.findViewById(R.id.multichat_list));
	}

	private static View row(MultichatAdminActivity admin, String name) {
		return row((ListView) admin.findViewById(R.id.multichat_list), name);
	}

	private static List<Long> uids(JSONObject reply) {
		JSONArray users = reply.optJSONArray("response");
		List<Long> out = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			// optLong gives 0 for a row without a "uid" field.
			out.add(users.optJSONObject(i).optLong("uid"));
		}
		return out;
	}
}
