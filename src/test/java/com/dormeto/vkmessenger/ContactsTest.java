/*
 * Drives the contacts screens end to end through the Host harness that AppTestBase supplies: each
 * test logs Anna in, opens the contacts tab, switches among its inner tabs and waits on the
 * visible row texts until they equal an expected list. Phone contacts are seeded through the
 * content resolver, and the "contactsSync" preference is set before the tab opens, because opening
 * it is what decides whether a sync runs. Dialer and SMS intents the app sends out are read from
 * host.outside, newest last. Dialogs and toasts are read through Robolectric's shadows.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.MessengerApp;

/**
 * Host.texts reads only the rows a list has laid out, so a tall screen keeps every expected row
 * laid out at once.
 */
@Config(qualifiers = "h1200dp")
public class ContactsTest extends AppTestBase {

	/** Runs after the server and the host are set up. */
	@Before
	public void installPhoneBook() {
		PhoneBook.install();
	}

	/** Runs before the host and the server are shut down. */
	@After
	public void releasePhoneBook() {
		// hold is static, so a latch set by one test would otherwise carry into the next.
		PhoneBook.hold = null;
	}

	/** Logs Anna in and opens the contacts tab. */
	private ContactsActivity contacts() {
		return (ContactsActivity) openTab(login("+79001110001", "anna123"), 1);
	}

	/** Shows one of the contacts tab's own tabs: 0 friends, 1 online, 2 phone contacts. */
	private View tab(ContactsActivity contacts, int index) {
		// Settling before getCurrentView lets the inner tab's activity be created and its list
		// filled first.
		contacts.getTabHost().setCurrentTab(index);
		host.settle();
		return contacts.getTabHost().getCurrentView();
	}

	private static List<String> rows(View tab, int listId) {
		// The texts include section letters and any other visible text in row order, so expected
		// lists spell those out too.
		return Host.texts(tab.findViewById(listId));
	}

	/** Clicks the list row that shows the text, as a finger would. */
	private void click(ListView list, String text) {
		tap(list, text);
		host.settle();
	}

	/** Types into a friends list's search box (it takes input a second after it opens). */
	private void search(FriendsListView view, String text, List<String> expected) {
		// waitFor settles the app between checks, so this holds the test for up to a second on a
		// freshly opened list.
		host.waitFor("a second after the list opened",
				() -> System.currentTimeMillis() - FriendsListView.getCreatedTime(view) > 1000);
		((EditText) view.findViewById(R.id.search_input)).setText(text);
		// Equality, not containment: order, section letters and duplicates must all match.
		host.waitFor("friends " + expected, () -> rows(view, R.id.friends_list).equals(expected));
	}

	/** Types into the phone contacts' search box. */
	private void search(View tab, String text, String... expected) {
		((EditText) tab.findViewById(R.id.search_input)).setText(text);
		// With no expected texts this waits for an empty list.
		host.waitFor("contacts " + Arrays.asList(expected), () -> rows(tab, R.id.contacts_list).equals(Arrays.asList(expected)));
	}

	private static Bitmap shown(ImageView view) {
		Drawable d = view.getDrawable();
		// Null covers both no drawable and a non-bitmap one, so callers read null as nothing shown
		// yet.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static byte[] photo() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 64x64 image encoded as PNG gives a contact a real photo to carry into its
		// details screen.
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private Intent lastOutside() {
		// Throws if the app has sent nothing outside yet.
		return host.outside.get(host.outside.size() - 1);
	}

	private void syncWithButton(View tab) {
		tab.findViewById(R.id.sync_contacts_btn).performClick();
		// The list form showing means the sync the button started has finished.
		host.waitFor("the contacts list", () -> tab.findViewById(R.id.contacts_list_form).getVisibility() == View.VISIBLE);
	}

	@Test
	public void friendsAndOnlineTabs() {
		ContactsActivity contacts = contacts();
		View friends = tab(contacts, 0);
		List<String> all = Arrays.asList("Boris Ivanov", "Clara Smirnova", "Dmitry Volkov",
				"B", "Boris Ivanov", "C", "Clara Smirnova", "D", "Dmitry Volkov");
		host.waitFor("the friends", () -> rows(friends, R.id.friends_list).equals(all));
		ListView list = friends.findViewById(R.id.friends_list);
		// Rows without an online view, such as the letter rows, are skipped; only Dmitry's
		// indicator must be visible, and the others must be INVISIBLE rather than GONE.
		for (int i = 0; i < list.getChildCount(); i++) {
			View online = list.getChildAt(i).findViewById(R.id.online);
			if (online != null) {
				boolean dmitry = Host.texts(list.getChildAt(i)).contains("Dmitry Volkov");
				assertEquals(dmitry ? View.VISIBLE : View.INVISIBLE, online.getVisibility());
			}
		}

		// The online list is drawn first now, once the app has fetched and stored Dmitry's avatar
		// (rows drawn while it loads for another request wait for the list to be touched).
		File stored = new File(host.app.getCacheDir(), "avatars");
		// The online tab is opened only after this file exists, so its rows are drawn with the
		// stored avatar.
		host.waitFor("Dmitry's avatar stored", () -> new File(stored, "4_54").exists());
		View onlineTab = tab(contacts, 1);
		host.waitFor("the online friends", () -> rows(onlineTab, R.id.friends_list)
				.equals(Arrays.asList("Dmitry Volkov", "D", "Dmitry Volkov")));
		ListView online = onlineTab.findViewById(R.id.friends_list);
		Bitmap placeholder = MessengerApp.getInstance().getImageLoader().getPlaceholder().photo;
		host.waitFor("the avatars", () -> {
			for (int i = 0; i < online.getChildCount(); i++) {
				ImageView icon = online.getChildAt(i).findViewById(R.id.icon);
				// The placeholder is one shared bitmap, so comparing by identity finds icons that
				// still wait for their avatar.
				if (icon != null && (shown(icon) == null || shown(icon) == placeholder)) {
					return false;
				}
			}
			return true;
		});

		View back = tab(contacts, 0);
		// The cast holds because the friends tab's current view is the FriendsListView itself.
		search((FriendsListView) back, "smi", Arrays.asList("Clara Smirnova"));
		enter(back.findViewById(R.id.search_input));
		search((FriendsListView) back, "", all);

		// list is the friends tab's list found earlier; the empty search before this puts Clara's
		// row back.
		click(list, "Clara Smirnova");
		host.waitFor("the chat", () -> host.current() instanceof ChatActivity);
		assertEquals(3L, host.current().getIntent().getLongExtra("extraUid", 0));
	}

	@Test
	public void phoneContactsSyncAfterAWeekAndSearch() {
		ContentResolver resolver = host.app.getContentResolver();
		PhoneBook.add(resolver, "Bob Work", "+7 900 111-00-02", null);
		PhoneBook.add(resolver, "Mama Home", "+7 900 555-12-34", null);
		PhoneBook.add(resolver, "Dima Volkov", "+79001110004", null);
		PhoneBook.add(resolver, "Zoe Garden", "12345", null);
		// Eight days back is 691,200,000 ms, older than a week, so opening the tab must start a
		// sync.
		long weekAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
		// commit writes at once, so the value is in place before the tab reads it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("contactsSync", weekAgo).commit();
		View phone = tab(contacts(), 2);
		String[] all = {"Invite a friend", "B", "Bob Work", "Boris Ivanov", "D", "Dima Volkov", "Dmitry Volkov",
				"M", "Mama Home", "Z", "Zoe Garden"};
		host.waitFor("the linked contacts", () -> rows(phone, R.id.contacts_list).equals(Arrays.asList(all)));
		assertTrue(MessengerApp.getInstance().getPrefs().getContactsSync() > weekAgo);

		// Bob Work's own name lacks "bor", so it matches through the friend its number is linked
		// to, Boris Ivanov; "555" then matches Mama Home by number digits.
		search(phone, "bor", "Bob Work", "Boris Ivanov");
		search(phone, "555", "Mama Home");
		search(phone, "", all);
	}

	@Test
	public void contactDetails() {
		ContentResolver resolver = host.app.getContentResolver();
		// Written without a country code, this number links to Boris Ivanov only once the network
		// country supplies one.
		PhoneBook.add(resolver, "Bob Work", "900-111-00-02", null);
		PhoneBook.add(resolver, "Zoe Garden", "+79005551234", photo());
		ContactsActivity contacts = contacts();
		View phone = tab(contacts, 2);
		// The network the phone is on tells the country code for numbers written without it:
		// Kazakhstan's is 7, as Russia's.
		shadowOf((TelephonyManager) contacts.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kz");
		syncWithButton(phone);
		ListView list = phone.findViewById(R.id.contacts_list);
		// Boris Ivanov's row here shows that the link was made after the network country was set.
		host.waitFor("the contacts", () -> rows(phone, R.id.contacts_list).equals(Arrays.asList(
				"Invite a friend", "B", "Bob Work", "Boris Ivanov", "Z", "Zoe Garden")));
		String invite = host.app.getString(R.string.contact_invite_text);

		click(list, "Invite a friend");
		// The invite row opens SMS with no recipient; the details screen's invite, further down,
		// fills in the number.
		assertEquals("smsto:", lastOutside().getDataString());
		assertEquals(invite, lastOutside().getStringExtra("sms_body"));

		click(list, "Zoe Garden");
		Activity unknown = host.current();
		assertEquals(ContactDetailsUnknownActivity.class, unknown.getClass());
		assertTrue(Host.texts(unknown).contains("Zoe Garden"));
		Bitmap photo = shown(unknown.findViewById(R.id.contact_avatar));
		// Identity check: the screen shows the very bitmap passed in the "avatar" extra.
		assertTrue(photo != null && photo == unknown.getIntent().getParcelableExtra("avatar"));
		unknown.findViewById(R.id.call_btn).performClick();
		host.settle();
		assertEquals(Intent.ACTION_DIAL, lastOutside().getAction());
		// The dial and SMS intents use the number as stored, with no spaces or dashes to strip
		// here.
		assertEquals("tel:+79005551234", lastOutside().getDataString());
		unknown.findViewById(R.id.send_invite_btn).performClick();
		host.settle();
		assertEquals("smsto:+79005551234", lastOutside().getDataString());
		assertEquals(invite, lastOutside().getStringExtra("sms_body"));
		unknown.finish();
		host.settle();

		click(list, "Bob Work");
		Activity friend = host.current();
		assertEquals(ContactDetailsFriendActivity.class, friend.getClass());
		int size = MessengerApp.getInstance().getImageLoader().getAvatarSize();
		ImageView avatar = friend.findViewById(R.id.contact_avatar);
		// The wait ends only once the loaded avatar, at the loader's avatar size, replaces
		// whatever was shown first.
		host.waitFor("the avatar", () -> shown(avatar) != null && shown(avatar).getWidth() == size);
		// The label and the intents keep the number as written, without the country code used to
		// link it.
		assertTrue(Host.texts(friend).contains("Call 900-111-00-02"));
		friend.findViewById(R.id.call_btn).performClick();
		host.settle();
		assertEquals("tel:900-111-00-02", lastOutside().getDataString());
		friend.findViewById(R.id.send_msg_btn).performClick();
		host.settle();
		assertEquals("smsto:900-111-00-02", lastOutside().getDataString());

		friend.findViewById(R.id.remove_from_friends_link).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bob Work will be removed from your friends.", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitFor("the details to close", () -> friend.isDestroyed());
		assertEquals("Bob Work was removed from your friends.", ShadowToast.getTextOfLatestToast());
		// The contact stays as a plain phone contact; only the linked friend row goes.
		host.waitFor("the contact unlinked", () -> rows(phone, R.id.contacts_list).equals(Arrays.asList(
				"Invite a friend", "B", "Bob Work", "Z", "Zoe Garden")));
		View friends = tab(contacts, 0);
		host.waitFor("Boris gone from the friends", () -> rows(friends, R.id.friends_list).equals(Arrays.asList(
				"Clara Smirnova", "Dmitry Volkov", "C", "Clara Smirnova", "D", "Dmitry Volkov")));
	}

	@Test
	public void friendPickerGivesThePickToTheCaller() {
		// Tab 0's top-right button opens the friend picker.
		openTab(login("+79001110001", "anna123"), 0).findViewById(R.id.top_right_btn).performClick();
		host.settle();
		assertEquals(FriendPickerActivity.class, host.current().getClass());
		FriendsListView picker = host.current().findViewById(R.id.friends_picker_list);
		// Contains, not equals: the list only needs Clara loaded before the search.
		host.waitFor("the friends", () -> rows(picker, R.id.friends_list).contains("Clara Smirnova"));
		search(picker, "smi", Arrays.asList("Clara Smirnova"));
		click(picker.findViewById(R.id.friends_list), "Clara Smirnova");
		host.waitFor("the chat", () -> host.current() instanceof ChatActivity);
		assertEquals(3L, host.current().getIntent().getLongExtra("extraUid", 0));
	}

	@Test
	public void contactSearchNarrowsAndWidens() {
		ContentResolver resolver = host.app.getContentResolver();
		PhoneBook.add(resolver, "Dima Volkov", "+79001234567", null);
		PhoneBook.add(resolver, "Diana Ross", "+79007654321", null);
		PhoneBook.add(resolver, "Dmitry Home", "+79001112233", null);
		PhoneBook.add(resolver, "Bob", "+79009998877", null);
		// A fresh sync time means no sync runs, so the rows are just the phone book: the invite
		// row, "B", Bob, "D" and three D names, 7 in all.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("contactsSync", System.currentTimeMillis()).commit();
		View phone = tab(contacts(), 2);
		host.waitFor("the contacts", () -> rows(phone, R.id.contacts_list).size() == 7);
		search(phone, "d", "Diana Ross", "Dima Volkov", "Dmitry Home");
		search(phone, "di", "Diana Ross", "Dima Volkov");
		search(phone, "dim", "Dima Volkov");
		// Widening from "dim" back to "di" brings Diana back, so each search filters the full
		// list, not the last result.
		search(phone, "di", "Diana Ross", "Dima Volkov");
		// Matches the start of Dima's number, +79001234567.
		search(phone, "+7900123", "Dima Volkov");
		search(phone, "bo", "Bob");
		enter(phone.findViewById(R.id.search_input));
	}

	@Test
	public void syncCancelThenServerError() {
		ContentResolver resolver = host.app.getContentResolver();
		PhoneBook.add(resolver, "Bob Work", "900-111-00-02", null);
		// A contact whose number field holds no digits goes along into the sync.
		PhoneBook.add(resolver, "Old Note", "call after six", null);
		View phone = tab(contacts(), 2);
		View sync = phone.findViewById(R.id.sync_contacts_btn);
		// Set before the click so the sync it starts meets the latch; it is never counted down,
		// only cleared after Cancel.
		PhoneBook.hold = new CountDownLatch(1);
		sync.performClick();
		AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
		// The progress dialog's one button, positive, reads Cancel.
		assertEquals("Cancel", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		PhoneBook.hold = null;
		// Sync does nothing until the cancelled one has stopped; then it starts a new one.
		host.waitFor("a new sync", () -> {
			// Clicks again each round while the cancelled dialog is still the latest; the loop
			// ends once a new dialog has been shown.
			if (ShadowDialog.getLatestDialog() == progress) {
				sync.performClick();
			}
			return ShadowDialog.getLatestDialog() != progress;
		});
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The cancelled dialog is second to last shown, so the new progress dialog followed it
		// directly.
		assertEquals(progress, shown.get(shown.size() - 2));
		// The cancelled sync stored no sync time.
		assertEquals(0, MessengerApp.getInstance().getPrefs().getContactsSync());

		// The next dialog that is not a progress dialog is the failed sync's error.
		host.waitFor("the sync error", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Could not sync your contacts.", shadowOf(error).getMessage().toString());
		// After the failure the sync form stays on screen instead of the list.
		assertEquals(View.VISIBLE, phone.findViewById(R.id.contacts_sync_form).getVisibility());
		assertEquals(0, MessengerApp.getInstance().getPrefs().getContactsSync());
	}
}
