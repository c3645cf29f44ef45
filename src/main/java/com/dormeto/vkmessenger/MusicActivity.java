/*
 * Lists a user's tracks, loads more for the same user, and drives the app-wide audio player. Every
 * load goes through loadMusicRateLimited. Under a fair lock it enforces a 4-second gap shared
 * through a static timestamp, continues from the current row count for the same user, and cancels
 * any earlier GetMusicTask. The activity and its player bar both listen to the shared player from
 * onCreate until onDestroy and refresh rows on playback changes. A context menu and the friend
 * picker switch between the signed-in user's music and a friend's.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeto.vkmessenger.ads.AdView;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AlertDialogController;
import unnamed.AudioPlayer;
import unnamed.GetMusicTask;
import unnamed.MessengerApp;
import unnamed.MusicContextClickListener;
import unnamed.MusicItemClickListener;
import unnamed.MusicListAdapter;
import unnamed.MusicPlayerListener;
import unnamed.PlaybackListener;
import unnamed.MusicScrollListener;
import unnamed.RateDialogTask;
import unnamed.MusicSearchClearListener;
import unnamed.MusicSearchKeyListener;
import unnamed.MusicSearchTextWatcher;
import unnamed.ToggleAudioTask;
import unnamed.TypefaceUtil;

public class MusicActivity extends Activity implements MusicPlayerListener, PlaybackListener
{
	/**
	 * Static, so the 4-second window spans every MusicActivity instance, not just the current one.
	 */
	private static long lastSearchTime;
	/**
	 * Static flag behind isActive and setActive; no other code in this class changes it.
	 */
	private static boolean active;
	private final Lock lock = new ReentrantLock(true);
	/**
	 * Uid whose tracks are shown, set from outside through setCurrentUid. loadMusicRateLimited
	 * compares against it to choose between continuing and a fresh load.
	 */
	private long currentUid;
	private View loadingView;
	private ListView musicList;
	private RateDialogTask pendingTask;
	private MusicListAdapter musicAdapter;
	private AudioPlayer musicPlayer;
	private MusicPlayerView playerView;
	private GetMusicTask loadTask;
	private ToggleAudioTask toggleTask;
	private EditText searchInput;
	private AlertDialogController toastHelper;
	private ImageButton searchCancelButton;
	private AdView adView;

	// At most one request every 4 seconds; paging of the same user stops at 2000 tracks
	private void loadMusicRateLimited(long uid)
	{
		int offset = 0;
		lock.lock();
		try
		{
			long now = System.currentTimeMillis();
			// Calls within 4000 ms of the last accepted one return without loading. For example, a
			// call 2500 ms later is dropped, not queued.
			if (now - lastSearchTime < 4000L)
				return;
			// The timestamp is updated before the 2000 cap check, so a call stopped by the cap
			// still opens a new 4-second window.
			lastSearchTime = now;
			if (currentUid == uid)
			{
				// Same user: continue from the rows already loaded. For example, 150 rows gives
				// offset 150, and 2000 or more fetches nothing. A different uid keeps offset 0.
				int loadedCount = musicAdapter.getCount();
				if (loadedCount >= 2000)
					return;
				offset = loadedCount;
			}
			// Keeps at most one load running by cancelling the previous task before replacing it.
			if (loadTask != null)
				loadTask.cancel(true);
			searchInput.setText("");
			loadTask = new GetMusicTask(this, offset);
			// The uid goes in the first of three Long parameters; the other two are null.
			loadTask.execute(new Long[] { Long.valueOf(uid), null, null });
		} finally {
			lock.unlock();
		}
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean setActive(boolean isActive) {
		active = isActive;
		// Returns the value it was given.
		return isActive;
	}

	private boolean hasLoadTask() {
		this.lock.lock();
		try {
			return this.loadTask != null;
		} finally {
			this.lock.unlock();
		}
	}

	private String readSearchText() {
		return searchInput.getText().toString().trim();
	}

	@Override
	public void onPlaybackStarted()
	{
		musicAdapter.notifyDataSetChanged();
	}

	public void setLoadingVisible(boolean visible)
	{
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onPlaybackStopped()
	{
		musicAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPlaybackError() {
		toastHelper.showMessage(R.string.error_music_play);
		musicAdapter.notifyDataSetChanged();
	}

	@Override
	public void onAddRemoveRequested() {
		// Each request replaces toggleTask, so only the latest one is cancelled in onDestroy.
		toggleTask = new ToggleAudioTask(this, null);
		toggleTask.execute(new Void[] { null, null, null });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_CANCELED) {
			// A friend-picker result with a positive uid loads that friend's music. A missing
			// extra gives -1 and is ignored.
			if ((requestCode == 1) && (resultCode == Activity.RESULT_FIRST_USER)) {
				long uid = data.getLongExtra("uid", -1L);
				if (uid > 0L ) {
					loadMusicRateLimited(uid);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean consumed = true;
		switch (item.getItemId()) {
		// Item 2 reloads the signed-in user's tracks unless they are already shown. Item 3 opens
		// the friend picker with request code 1, which onActivityResult handles.
		case 2:
			if (MessengerApp.getInstance().getUserId().longValue() != currentUid)
				loadMusicRateLimited(MessengerApp.getInstance().getUserId().longValue());
			break;
		case 3:
			startActivityForResult(new Intent(this, FriendPickerActivity.class), 1);
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);

		// The player is app-wide, so a track may already be loaded or playing when this screen
		// opens.
		musicPlayer = MessengerApp.getInstance().getAudioPlayer();

		toastHelper = new AlertDialogController(this);

		TypefaceUtil.applyBold(this, (TextView) findViewById(R.id.tab_name));
		((Button) findViewById(R.id.pick_friend)).setOnClickListener(new MusicContextClickListener(this));

		loadingView = findViewById(R.id.progress);

		playerView = ((MusicPlayerView) findViewById(R.id.music_player));
		playerView.setListener(this);

		// Both listeners are removed again in onDestroy.
		MessengerApp.getInstance().getAudioPlayer().addListener(playerView);
		MessengerApp.getInstance().getAudioPlayer().addListener(this);

		musicList = ((ListView) findViewById(R.id.music_list));
		// Long-pressing the list opens the two-item menu built in onCreateContextMenu.
		registerForContextMenu(musicList);
		musicList.setOnItemClickListener(new MusicItemClickListener(this));
		musicAdapter = new MusicListAdapter(this, MessengerApp.getInstance().getAudioPlayer());
		musicList.setAdapter(musicAdapter);
		musicList.setOnScrollListener(new MusicScrollListener(this));

		this.searchCancelButton = ((ImageButton) findViewById(R.id.search_cancel_btn));
		this.searchCancelButton.setOnClickListener(new MusicSearchClearListener(this));
		this.searchInput = ((EditText) findViewById(R.id.music_search_input));
		this.searchInput.addTextChangedListener(new MusicSearchTextWatcher(this));
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
		this.searchInput.setOnKeyListener(new MusicSearchKeyListener(this));

		adView = (AdView) findViewById(R.id.ad_container);
		if (adView != null) {
			adView.loadAd("YOUR_AD_UNIT_ID", 7174);
		}

		// The player bar shows only when the shared player has a track. If it is playing, the list
		// scrolls to that track when MusicListAdapter.indexOf returns a non-negative index.
		playerView.setVisibility(musicPlayer.getTrack() != null ? View.VISIBLE : View.GONE);
		if (musicPlayer.isPlaying()) {
			int musicPosition = MusicListAdapter.indexOf(musicPlayer.getTrack());
			if (musicPosition >= 0) {
				musicList.setSelection(musicPosition);
			}
		}

		// An empty adapter starts a load of the signed-in user's music; otherwise the loading view
		// is hidden.
		if (musicAdapter.getCount() == 0)
			loadMusicRateLimited(MessengerApp.getInstance().getUserId().longValue());
		else
			setLoadingVisible(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// These ids, 2 and 3, must match the cases in onContextItemSelected.
		menu.add(0, 2, 0, R.string.my_music);
		menu.add(0, 3, 0, R.string.friends_music);
	}

	@Override
	public void onDestroy()
	{
		// Running tasks are cancelled and player listeners removed before super.onDestroy.
		if (pendingTask != null)
			pendingTask.cancel(true);
		if (adView != null) {
			adView.destroyAd();
		}
		if (loadTask != null)
			loadTask.cancel(true);
		if (toggleTask != null) {
			toggleTask.cancel(true);
		}
		toastHelper.destroy();
		MessengerApp.getInstance().getAudioPlayer().removeListener(this);
		MessengerApp.getInstance().getAudioPlayer().removeListener(playerView);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events reach the ad view first, but its result is ignored and the default handling
		// still decides the return value.
		if (adView != null) {
			adView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The static accessors below let the tasks and listeners reach private state. Each one takes
	 * the activity explicitly.
	 */
	public static MusicListAdapter getMusicAdapter(MusicActivity activity) {
		return activity.musicAdapter;
	}

	public static AlertDialogController getToastHelper(MusicActivity activity) {
		return activity.toastHelper;
	}

	public static Lock getLock(MusicActivity activity) {
		return activity.lock;
	}

	public static void setLoadTask(MusicActivity activity, GetMusicTask loadTask) {
		activity.loadTask = loadTask;
	}

	public static long getCurrentUid(MusicActivity activity) {
		return activity.currentUid;
	}

	public static void setCurrentUid(MusicActivity activity, long uid) {
		activity.currentUid = uid;
	}

	public static MusicPlayerView getPlayerView(MusicActivity activity) {
		return activity.playerView;
	}

	public static void setPendingTask(MusicActivity activity, RateDialogTask task) {
		activity.pendingTask = task;
	}

	public static RateDialogTask getPendingTask(MusicActivity activity) {
		return activity.pendingTask;
	}

	public static ListView getMusicList(MusicActivity activity) {
		return activity.musicList;
	}

	public static void loadMusicFor(MusicActivity activity, long uid) {
		activity.loadMusicRateLimited(uid);
	}

	public static EditText getSearchInput(MusicActivity activity) {
		return activity.searchInput;
	}

	public static String getSearchText(MusicActivity activity) {
		return activity.readSearchText();
	}

	public static boolean hasLoadTaskOf(MusicActivity activity) {
		return activity.hasLoadTask();
	}

	public static ImageButton getSearchCancelButton(MusicActivity activity) {
		return activity.searchCancelButton;
	}
}
