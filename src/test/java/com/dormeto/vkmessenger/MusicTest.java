/*
 * Checks the music tab against the local API server: listing, paging, search, friends' music,
 * playback, adding and deleting tracks, phone calls, the rate prompt, the banner and error toasts.
 * Each test logs in, keeps the messenger in a field, and openMusicTab opens tab 3 and waits for a
 * known first row. The @Before listener records every MediaPlayer the app creates in device, so
 * playing() can check that player's state and data source. tap() registers media info for every
 * row before clicking, and loadWindow() waits between loads because the activity allows only one
 * load per window.
 */
package com.dormeto.vkmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;

import com.dormeto.vkmessenger.ads.AdView;
import com.dormeto.vkmessenger.service.VKService;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import unnamed.AudioItem;
import unnamed.ListEntry;
import unnamed.MessengerApp;
import unnamed.VKApiWrapper;

public class MusicTest extends AppTestBase {

	/**
	 * device is the newest MediaPlayer created in this test, set by the listener in watchThePlayer
	 * and read by playing() and the state asserts.
	 */
	private MediaPlayer device;
	private MessengerActivity messenger;
	private MusicActivity music;

	/** Runs after the server and the host are set up. */
	@Before
	public void watchThePlayer() {
		// The listener overwrites device on each creation, so the checks follow whichever player
		// the app made last.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> device = player);
	}

	private void openMusicTab(String firstRow) {
		// Tab 3 holds MusicActivity. The wait for firstRow makes sure the first load has been
		// shown before a test goes on.
		music = (MusicActivity) openTab(messenger, 3);
		shows(firstRow);
	}

	private ListView list() {
		return music.findViewById(R.id.music_list);
	}

	private void shows(String text) {
		host.waitFor(text, () -> Host.texts(music).contains(text));
	}

	private String row(int position) {
		AudioItem track = (AudioItem) list().getItemAtPosition(position);
		// Builds a row's text from the track as the screen shows it, "artist – title" with an en
		// dash, so it can be compared with expected rows.
		return track.artist + " \u2013 " + track.title;
	}

	/** Taps a row; the device's player knows the media at the URLs the server handed out. */
	private void tap(int position) {
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			AudioItem track = (AudioItem) list.getItemAtPosition(i);
			// The duration is in seconds and MediaInfo takes milliseconds. For example a 10 s
			// track is registered as 10000 ms, which is what the end-of-track test relies on.
			// Every row is registered, so next and previous find their media too.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url),
					new ShadowMediaPlayer.MediaInfo(track.duration * 1000, 0));
		}
		// getChildAt counts only visible children, so the position is shifted by the first visible
		// position to pick the tapped row's view.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		host.settle();
	}

	private void click(int id) {
		music.findViewById(id).performClick();
		host.settle();
	}

	private int icon(int id) {
		// getCreatedFromResId tells which drawable resource the button shows, for comparing with
		// R.drawable ids.
		return shadowOf(((ImageButton) music.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void playing(int position) {
		String url = ((AudioItem) list().getItemAtPosition(position)).url;
		// Both the state and the data source must match, so a player that is still on the previous
		// track does not pass.
		host.waitFor("the device playing " + url, () -> shadowOf(device).getState() == ShadowMediaPlayer.State.STARTED
				&& shadowOf(device).getDataSource().equals(DataSource.toDataSource(url)));
	}

	private void toast(int text) {
		host.waitFor(music.getString(text), () -> music.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The list's context menu, as a long press opens it, then its item: 0 my music, 1 friends' music. */
	private void menu(int item) {
		list().performLongClick();
		host.settle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		host.settle();
	}

	private void pickFriend(long uid) {
		click(R.id.pick_friend);
		// In the chooser this button opens, item 1 leads to the friend picker, as in menu().
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		host.settle();
		Activity picker = host.current();
		ListView friends = picker.findViewById(R.id.friends_list);
		// The friends list loads asynchronously, so the test waits until the uid appears before
		// clicking its position.
		host.waitFor("friend " + uid, () -> position(friends, uid) >= 0);
		friends.performItemClick(null, position(friends, uid), 0);
		host.settle();
	}

	private static int position(ListView friends, long uid) {
		for (int i = 0; i < friends.getCount(); i++) {
			Object item = friends.getItemAtPosition(i);
			if (item instanceof ListEntry && ((ListEntry) item).getId() == uid) {
				return i;
			}
		}
		return -1;
	}

	/** MusicActivity runs at most one load every 4 seconds. */
	private static void loadWindow() throws InterruptedException {
		// A test that starts a second load within the window sleeps first, so that load is not
		// skipped.
		Thread.sleep(4000);
	}

	@Test
	public void myMusicShowsTitlesAndDurationsAndPagesAsItScrolls() throws Exception {
		messenger = login("+79001110001", "anna123");
		VKApiWrapper api = MessengerApp.getInstance().getApi();
		// The first page of user 1's own tracks. The 107 added tracks cycle through its first
		// three, so the list grows to 3 + 107 = 110.
		List mine = api.getAudio(1L, null, null, 0);
		for (int i = 0; i < 107; i++) {
			AudioItem track = (AudioItem) mine.get(i % 3);
			api.addAudio(track.id, track.ownerId, null);
		}
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		assertTrue(Host.texts(music).contains("00:10"));
		// Only the first 100 tracks load at first, which is one page.
		assertEquals(100, list().getCount());
		loadWindow();
		// Moving the selection one row at a time down the list, idling after each, brings the end
		// into view and triggers the next page.
		for (int i = 0; i < 100; i++) {
			list().setSelection(i);
			host.idle();
		}
		// The second page brings the rest, for 110 rows in all, ending with a copy of the third
		// track.
		host.waitFor("the second page", () -> list().getCount() == 110);
		assertEquals("Northern Lights \u2013 Morning Road", row(109));
	}

	@Test
	public void anEmptyListShowsTheServersTracks() {
		// This user has no tracks of her own, so the tab fills with six tracks from the server
		// instead.
		messenger = login("+79001110005", "elena123");
		openMusicTab("Northern Lights \u2013 Morning Road");
		assertEquals(6, list().getCount());
		assertEquals("Sasha Belaya \u2013 Stations", row(5));
	}

	@Test
	public void friendsMusicComesFromThePickerAndMyMusicComesBack() throws Exception {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		// On one's own list the add/remove button shows remove. On a friend's list it switches to
		// add.
		assertEquals(R.drawable.ic_music_remove, icon(R.id.add_remove));
		loadWindow();
		pickFriend(2);
		shows("Low Tide \u2013 Salt");
		assertEquals(2, list().getCount());
		assertEquals(R.drawable.ic_music_add, icon(R.id.add_remove));
		loadWindow();
		// Menu item 0 returns to one's own music, three tracks, and the remove icon comes back.
		menu(0);
		shows("Sasha Belaya \u2013 Winter Tram");
		assertEquals(3, list().getCount());
		assertEquals(R.drawable.ic_music_remove, icon(R.id.add_remove));
	}

	@Test
	public void typingFiltersEnterSearchesTheServerAndClearEndsIt() {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		EditText input = music.findViewById(R.id.music_search_input);
		input.setText("road");
		host.settle();
		// Typing filters the loaded rows on the device: "road" leaves one row, and the cancel
		// button appears.
		assertEquals(1, list().getCount());
		assertEquals("Northern Lights \u2013 Morning Road", row(0));
		assertEquals(View.VISIBLE, music.findViewById(R.id.search_cancel_btn).getVisibility());
		input.setText("northern");
		host.settle();
		assertEquals(1, list().getCount());
		// Enter sends the query to the server, which finds two "northern" tracks where the local
		// filter found one.
		enter(input);
		shows("Northern Lights \u2013 Harbour");
		assertEquals(2, list().getCount());
		click(R.id.search_cancel_btn);
		assertEquals(3, list().getCount());
		// Cancel restores the three own tracks and hides the cancel button again.
		assertEquals(View.INVISIBLE, music.findViewById(R.id.search_cancel_btn).getVisibility());
	}

	@Test
	public void thePlayerBarPlaysPausesSkipsAndTheNotificationOpensTheMusicTab() {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		tap(0);
		playing(0);
		assertEquals(View.VISIBLE, music.findViewById(R.id.music_player).getVisibility());
		assertEquals(R.drawable.ic_music_pause, icon(R.id.play_pause));
		VKService service = host.service(VKService.class);
		// While a track plays, the service is in the foreground, and its notification's ticker
		// shows the track title.
		assertEquals("Winter Tram", shadowOf(service).getLastForegroundNotification().tickerText.toString());

		click(R.id.play_pause);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(device).getState());
		assertEquals(R.drawable.ic_music_play, icon(R.id.play_pause));
		// Pausing takes the service out of the foreground, and playing again puts it back.
		assertTrue(shadowOf(service).isForegroundStopped());
		click(R.id.play_pause);
		playing(0);
		assertEquals(R.drawable.ic_music_pause, icon(R.id.play_pause));
		assertFalse(shadowOf(service).isForegroundStopped());

		click(R.id.next);
		playing(1);
		click(R.id.previous);
		playing(0);
		// Winter Tram lasts 10 s; at its end the next track plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		playing(1);
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("Paper Boats", shown.tickerText.toString());

		// The notification's intent opens the messenger on tab 3 with MusicActivity as the tab's
		// activity.
		host.start(shadowOf(shown.contentIntent).getSavedIntent());
		host.settle();
		MessengerActivity opened = (MessengerActivity) host.current();
		assertEquals(3, ((TabHost) opened.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(opened.getLocalActivityManager().getCurrentActivity() instanceof MusicActivity);
	}

	@Test
	public void theCurrentTrackIsAddedWhenAnothersAndDeletedWhenMine() {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		EditText input = music.findViewById(R.id.music_search_input);
		input.setText("salt");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shows("Low Tide \u2013 Salt");
		tap(0);
		// A track found by search is someone else's, so the button adds it and the toast confirms
		// this.
		click(R.id.add_remove);
		toast(R.string.music_added);

		click(R.id.search_cancel_btn);
		tap(0);
		// Row 0 of one's own list is Winter Tram. Deleting it drops the list to two rows and
		// clears the player's current track.
		click(R.id.add_remove);
		toast(R.string.music_deleted);
		assertEquals(2, list().getCount());
		assertFalse(Host.texts(music).contains("Sasha Belaya \u2013 Winter Tram"));
		assertNull(MessengerApp.getInstance().getAudioPlayer().getTrack());
	}

	@Test
	public void aPhoneCallPausesTheMusicAndHangingUpResumesIt() {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		tap(0);
		playing(0);
		// Ringing pauses the player, going off hook keeps it paused, and going back to idle
		// resumes the same track.
		call(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		// The listener registered in answer to the first broadcast is kept, to compare with the
		// one present after the later broadcasts.
		PhoneStateListener listening = shadowOf(host.app.getSystemService(TelephonyManager.class)).getListener();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(device).getState());
		assertEquals(R.drawable.ic_music_play, icon(R.id.play_pause));
		call(TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(device).getState());
		call(TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		playing(0);
		assertEquals(R.drawable.ic_music_pause, icon(R.id.play_pause));
		// The later broadcasts added no listeners of their own.
		assertSame(listening, shadowOf(host.app.getSystemService(TelephonyManager.class)).getListener());
	}

	/** As the device does: the call state changes, then PHONE_STATE is broadcast. */
	private void call(int state, String extra) {
		// The shadow's call state is set before the broadcast, so whatever reads the state after
		// the broadcast sees the new one.
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(state, "+79001110002");
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, extra));
		host.settle();
	}

	@Test
	public void theRatePromptShowsOnceAfterALoadAndRateNowOpensTheStore() throws Exception {
		// The first run was four days ago, so AppPreferences asks for a rating.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putLong("firstRunTs", System.currentTimeMillis() - 4 * 86400000L).commit();
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		String title = music.getString(R.string.rate_title_label);
		host.waitFor("the rate prompt", () -> ShadowDialog.getLatestDialog() != null
				&& title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The task kept while the prompt shows must survive a friend's list being loaded. The
		// assertSame checks that the load did not replace it.
		Object asked = MusicActivity.getPendingTask(music);
		loadWindow();
		pickFriend(2);
		shows("Low Tide \u2013 Salt");
		assertSame(asked, MusicActivity.getPendingTask(music));

		// The negative button is the rate-now choice here. It sends an ACTION_VIEW intent to the
		// store's details page, which host records in outside.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.settle();
		Intent store = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + music.getPackageName(), store.getDataString());
	}

	@Test
	public void theBannerShowsALoadedAdAndHidesAFailedOne() {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		View banner = music.findViewById(R.id.mopub_ad);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(Host.texts(music).contains("Ad"));
		((AdView) music.findViewById(R.id.ad_container)).loadAd(null, 7174);
		host.settle();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void aPrivateListIsDeniedAndFailedCallsSayTheyFailed() throws Exception {
		messenger = login("+79001110001", "anna123");
		openMusicTab("Sasha Belaya \u2013 Winter Tram");
		loadWindow();
		pickFriend(3);
		// Friend 3's list is private, so a toast says access is denied and the own three tracks
		// stay listed.
		toast(R.string.error_music_access_denied);
		assertEquals(3, list().getCount());

		EditText input = music.findViewById(R.id.music_search_input);
		input.setText("salt");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shows("Low Tide \u2013 Salt");
		tap(0);
		// The server stops after a track is playing, so both the add and the next friend load fail
		// with their own toasts.
		server.stop();
		click(R.id.add_remove);
		toast(R.string.error_music_add);
		loadWindow();
		pickFriend(2);
		toast(R.string.error_music_load);
	}
}
