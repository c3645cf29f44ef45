package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.dormeto.vkmessenger.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local cache, the friends filter, and the dialogs and friends
 * models, through the shared objects MessengerApp builds and the queues the fetchers and the long
 * poll post to.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	private static final long SELF = 1;
	private static final long CHAT_PEER = 2000000000L;

	private final Host host = new Host();
	private MessengerApp app;

	@Before
	public void setUp() {
		app = MessengerApp.getOrCreate(host.app);
	}

	@After
	public void tearDown() {
		app.shutdown();
		host.shutdown();
	}

	private static Conversation msg(String json) throws JSONException {
		return Conversation.fromMessage(new JSONObject(json), false, 0, false, SELF);
	}

	private static User user(long id, String first, String last, int online) throws JSONException {
		return User.parse(new JSONObject().put("uid", id).put("first_name", first).put("last_name", last)
				.put("online", online));
	}

	private static List<User> friends() throws JSONException {
		return Arrays.asList(user(11, "Anna", "Orlova", 1), user(12, "Andrei", "Smirnov", 0),
				user(13, "Boris", "Anikin", 1), user(14, "Olga", "Antonova", 0));
	}

	private static String ids(List<User> users) {
		List<Long> ids = new ArrayList<Long>();
		for (User user : users) {
			ids.add(user.id);
		}
		return ids.toString();
	}

	private static String mids(List<Conversation> messages) {
		List<Long> ids = new ArrayList<Long>();
		for (Conversation message : messages) {
			ids.add(message.messageId);
		}
		return ids.toString();
	}

	/** The rows a friends list shows: names, and the initials of the section headers. */
	private static String rows(FriendsSource source) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < source.getCount(); i++) {
			names.add(((ListEntry) source.getItem(i)).getName());
		}
		return names.toString();
	}

	/** The dialogs in the list's order: u<user> or c<chat>. */
	private static String dialogs(DialogsStore store) {
		List<String> peers = new ArrayList<String>();
		for (int i = 0; i < store.size(); i++) {
			Chat chat = store.getDialog(i);
			peers.add(chat.hasChatId() ? "c" + chat.getChatId() : "u" + chat.getUserId());
		}
		return peers.toString();
	}

	@Test
	public void cacheRoundTripsFriendsAndTopFriends() throws Exception {
		CacheDatabase db = app.getDatabase();
		User anna = User.parse(new JSONObject("{uid:11,first_name:'Anna',last_name:'Orlova',online:1,sex:1,"
				+ "phone:'+79001110001',photo:'https://localhost/a.jpg',photo_big:'https://localhost/a_big.jpg'}"));
		db.saveUsers(friends().subList(1, 4));
		db.saveUsers(Collections.singletonList(anna));
		db.saveTopFriends(Arrays.asList(14L, 99L, 11L));

		// Top friends come back in the saved order, only those with a stored user.
		assertEquals("[14, 11]", ids(db.getTopFriends()));
		User stored = db.getTopFriends().get(1);
		assertEquals("Anna Orlova", stored.name);
		assertTrue(stored.online);
		assertEquals(Integer.valueOf(1), stored.sex);
		assertEquals("+79001110001", stored.phone);
		assertEquals("https://localhost/a.jpg", stored.photoUrl);
		assertEquals("https://localhost/a_big.jpg", stored.avatarUrl);

		// A saved user replaces the stored one; a deleted one leaves the friends and top friends.
		db.saveUsers(Collections.singletonList(user(11, "Anna", "Orlova", 0)));
		db.deleteUsers(new Long[] {14L});
		assertEquals(3, db.getFriends().size());
		assertEquals("[11]", ids(db.getTopFriends()));
		assertEquals(Boolean.FALSE, db.getTopFriends().get(0).online);
		db.saveTopFriends(Arrays.asList(12L, 13L));
		assertEquals("[12, 13]", ids(db.getTopFriends()));
	}

	@Test
	public void cacheKeepsTheHistoryOfEachDialogApart() throws Exception {
		CacheDatabase db = app.getDatabase();
		db.saveMessages(Arrays.asList(
				msg("{mid:1,uid:11,date:100,read_state:1,body:'one'}"),
				msg("{mid:2,uid:11,from_id:11,chat_id:7,date:200,body:'in chat',title:'Trip',users_count:3,"
						+ "chat_active:'1,11,12'}"),
				msg("{mid:3,uid:11,date:300,out:1,body:'two',attachments:[{type:'photo',photo:{pid:5,owner_id:11,"
						+ "src:'https://localhost/s.jpg',src_big:'https://localhost/b.jpg'}}],"
						+ "geo:{coordinates:'55.75 37.61'},fwd_messages:[{uid:12,date:50,body:'fwd'}]}"),
				msg("{mid:4,uid:7,date:400,body:'user seven'}")));

		// The dialog with user 11 holds neither 11's chat message nor user 7's, oldest first.
		List<Conversation> history = db.getHistory(11, 0);
		assertEquals("[1, 3]", mids(history));
		Conversation two = history.get(1);
		assertTrue(two.outgoing);
		assertEquals("two", two.text);
		assertEquals(2, two.attachments.size());
		assertEquals("https://localhost/b.jpg", ((Attachment) two.attachments.get(0)).photo.url);
		assertEquals("37.61", two.geoAttachment.geo.longitude);
		assertEquals("fwd", ((Conversation) two.forwarded.get(0)).text);
		assertEquals("[4]", mids(db.getHistory(7, 0)));
		List<Conversation> chat = db.getHistory(11, 7);
		assertEquals("[2]", mids(chat));
		assertEquals("Trip", chat.get(0).title);
		assertEquals(Arrays.asList(11L, 12L), chat.get(0).chatMembers);

		// The dialogs list: the newest message of each dialog, newest first.
		assertEquals("[4, 3, 2]", mids(db.getDialogs()));

		// Clearing the dialog with 11 keeps 11's chat message; chat changes reach the list.
		db.clearHistory(0L, 11L);
		db.updateChatTitle(7L, "Weekend");
		db.updateUsersCount(7L, 4);
		db.deleteMessages(new long[] {4});
		assertEquals("[]", mids(db.getHistory(11, 0)));
		List<Conversation> left = db.getDialogs();
		assertEquals("[2]", mids(left));
		assertEquals("Weekend", left.get(0).title);
		assertEquals(4, left.get(0).usersCount);
	}

	@Test
	public void cacheStartsEmptyAfterLogoutDeletesIt() throws Exception {
		CacheDatabase db = app.getDatabase();
		db.saveUsers(friends());
		db.saveMessages(Collections.singletonList(msg("{mid:1,uid:11,date:100,body:'one'}")));
		assertEquals(4, db.getFriends().size());

		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread exit = new ExitThread(new ExitCallback() {
			public void onExitSuccess() {
			}

			public void onExitError(Throwable t) {
				failure.set(t);
			}
		});
		exit.start();
		exit.join();
		assertNull(failure.get());

		// The helper the app still holds sees the new, empty file and keeps working.
		assertEquals("[]", ids(db.getFriends()));
		assertEquals("[]", mids(db.getDialogs()));
		db.saveUsers(friends().subList(3, 4));
		assertEquals("[14]", ids(db.getFriends()));
	}

	private void search(FriendsListAdapter adapter, String query, String expected) {
		adapter.applyFilter(query);
		host.waitFor("'" + query + "' to give " + expected, () -> {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < adapter.getCount(); i++) {
				names.add(((ListEntry) adapter.getItem(i)).getName());
			}
			return names.toString().equals(expected);
		});
	}

	@Test
	public void friendSearchNarrowsALongerQueryAndRestartsAnother() throws Exception {
		FriendsModel model = app.getFriendsModel();
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.PUT_FRIENDS, friends()));
		FriendsListAdapter all = new FriendsListAdapter(host.app, new FriendsSource(model), app.getImageLoader());

		// Any word of the name may match, in the list's order.
		search(all, "an", "[Andrei Smirnov, Anna Orlova, Boris Anikin, Olga Antonova]");
		search(all, "ann", "[Anna Orlova]");
		// A shorter query cannot come from the narrowed result; nor can another one.
		search(all, "an", "[Andrei Smirnov, Anna Orlova, Boris Anikin, Olga Antonova]");
		search(all, "b", "[Boris Anikin]");
		search(all, "", "[Andrei Smirnov, Anna Orlova, Boris Anikin, Olga Antonova]");

		FriendsListAdapter online = new FriendsListAdapter(host.app, new OnlineFriendsSource(model),
				app.getImageLoader());
		search(online, "an", "[Anna Orlova, Boris Anikin]");
	}

	@Test
	public void friendsFollowPutDeleteAndOnlineEvents() throws Exception {
		FriendsModel model = app.getFriendsModel();
		final CacheDatabase db = app.getDatabase();
		FriendsSource all = new FriendsSource(model);
		FriendsSource online = new OnlineFriendsSource(model);

		// As the friends fetcher posts them: the top friends first, then all friends.
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.SET_TOP_FRIENDS,
				Arrays.asList(user(14, "Olga", "Antonova", 0), user(11, "Anna", "Orlova", 1))));
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.PUT_FRIENDS, friends()));
		assertEquals("[Olga Antonova, Anna Orlova, A, Andrei Smirnov, Anna Orlova, B, Boris Anikin, "
				+ "O, Olga Antonova]", rows(all));
		assertEquals("[Anna Orlova, A, Anna Orlova, B, Boris Anikin]", rows(online));
		host.waitFor("friends in the cache",
				() -> db.getFriends().size() == 4 && ids(db.getTopFriends()).equals("[14, 11]"));

		// Long poll: one goes offline, one comes online; then the full online set on reconnect.
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.FRIEND_OFFLINE, 11L));
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.FRIEND_ONLINE, 12L));
		assertEquals("[A, Andrei Smirnov, B, Boris Anikin]", rows(online));
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.SET_ONLINE_FRIENDS, new HashSet<Long>(
				Arrays.asList(14L))));
		assertEquals("[O, Olga Antonova]", rows(online));
		assertEquals(1, model.getOnlineCount());

		model.enqueueUpdate(new FriendsEvent(FriendsEventType.DELETE_FRIEND, 14L));
		assertEquals("[Anna Orlova, A, Andrei Smirnov, Anna Orlova, B, Boris Anikin]", rows(all));
		assertEquals("[]", rows(online));
		assertEquals(3, model.getFriendCount());
		host.waitFor("the friend deleted from the cache",
				() -> db.getFriends().size() == 3 && ids(db.getTopFriends()).equals("[11]"));
	}

	@Test
	public void dialogsFollowNewReadAndDeletedMessages() throws Exception {
		final DialogsStore store = app.getDialogsStore();
		final CacheDatabase db = app.getDatabase();
		// As the dialogs fetcher posts the first page.
		store.enqueue(new DialogUpdate(DialogUpdateType.PUT_DIALOGS, Arrays.asList(
				msg("{mid:1,uid:11,date:100,read_state:1,body:'read'}"),
				msg("{mid:2,uid:12,chat_id:7,date:200,read_state:0,body:'hi',title:'Trip',users_count:3,"
						+ "chat_active:'1,11,12'}"))));
		assertEquals("[c7, u11]", dialogs(store));
		assertEquals("Trip", store.getDialogByChat(7).getTitle());

		// A message from someone new opens a dialog on top.
		store.enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, msg("{mid:3,uid:13,date:300,body:'new'}")));
		assertEquals("[u13, c7, u11]", dialogs(store));

		// Long poll: the chat's message was read, known only as the last message in the list.
		store.enqueue(new DialogUpdate(DialogUpdateType.MESSAGE_READ, new Pair<Long, Long>(CHAT_PEER + 7, 2L)));
		assertTrue(store.getDialogByChat(7).getLastMessage().read);

		// A chat message moves the chat up and brings its member count; it reaches the cache.
		store.enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, msg("{mid:4,uid:11,chat_id:7,date:400,body:'more',"
				+ "title:'Trip',users_count:4,chat_active:'1,11,12,13'}")));
		assertEquals("[c7, u13, u11]", dialogs(store));
		assertEquals(Integer.valueOf(4), store.getDialogByChat(7).getUsersCount());
		host.waitFor("the chat message cached", () -> mids(db.getHistory(11, 7)).equals("[4]"));

		// Deleted, the chat falls back to its earlier last message, in memory and in the cache.
		store.enqueue(new DialogUpdate(DialogUpdateType.DELETE_MSG, new Pair<Long, Long>(CHAT_PEER + 7, 4L)));
		assertEquals("[u13, c7, u11]", dialogs(store));
		assertEquals(2, store.getDialogByChat(7).getLastMessage().messageId);
		host.waitFor("the chat message uncached", () -> mids(db.getHistory(11, 7)).equals("[]"));
	}

	@Test
	public void chatOpenedBeforeItsFirstMessageTakesItsTitle() throws Exception {
		DialogsStore store = app.getDialogsStore();
		// As a new chat's screen opens it, before any of its messages is known.
		store.getOrCreateDialog(0L, 7L);
		store.enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, msg("{mid:2,uid:12,chat_id:7,date:200,body:'hi',"
				+ "title:'Trip',users_count:3,chat_active:'1,11,12'}")));
		assertEquals("Trip", store.getDialogByChat(7).getTitle());
	}

	@Test
	public void aQueuedUpdateThatFailsIsDroppedAndLaterOnesApply() throws Exception {
		// A payload of the wrong type makes each model's update throw.
		FriendsModel model = app.getFriendsModel();
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.DELETE_FRIEND, "14"));
		model.enqueueUpdate(new FriendsEvent(FriendsEventType.PUT_FRIENDS, friends().subList(0, 1)));
		assertEquals("[A, Anna Orlova]", rows(new FriendsSource(model)));

		DialogsStore store = app.getDialogsStore();
		store.enqueue(new DialogUpdate(DialogUpdateType.SET_UNREAD_MSG_COUNT, 2L));
		store.enqueue(new DialogUpdate(DialogUpdateType.ADD_MSG, msg("{mid:3,uid:13,date:300,body:'new'}")));
		assertEquals("[u13]", dialogs(store));
	}

	@Test
	public void fetcherReturnsNullForAnAddressItCannotParse() {
		assertNull(HttpFetcher.create("CoreTest").fetch("https://localhost/a b"));
	}
}
