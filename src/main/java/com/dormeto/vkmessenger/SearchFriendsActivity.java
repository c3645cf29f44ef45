/*
 * Friend search screen that shows suggestions from the app's invites model in a list and has a
 * search field. The list listens to the invites model for the activity's lifetime.
 * GetSuggestionsTask runs only when the model holds no suggestions. Text, key and clear-button
 * handlers live in separate classes that reach the field, list and button through the static
 * accessors.
 */
package com.dormeto.vkmessenger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import unnamed.SearchFriendsAdapter;
import unnamed.GetSuggestionsTask;
import unnamed.MessengerApp;
import unnamed.SearchFriendsClearListener;
import unnamed.SearchFriendsKeyListener;
import unnamed.SearchFriendsTextWatcher;

public class SearchFriendsActivity extends Activity
{
	private SearchFriendsList friendsList;
	private ImageButton cancelButton;
	private EditText searchInput;
	private SearchFriendsAdapter friendsAdapter;
	private GetSuggestionsTask loadTask;

	private String getSearchText() {
		return searchInput.getText().toString().trim();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns on hardware acceleration for this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.search_friends_list);

		friendsList = (SearchFriendsList) findViewById(R.id.search_friends_list);
		// The adapter is built from the app's shared image loader, invites model and user cache.
		friendsAdapter = new SearchFriendsAdapter(this, MessengerApp.getInstance().getImageLoader(), MessengerApp.getInstance().getInvitesModel(), MessengerApp.getInstance().getUserCache());
		friendsList.setAdapter(friendsAdapter);

		Top topHeader = (Top) findViewById(R.id.search_friends_top);
		topHeader.setText(getString(R.string.friends_search_title));
		// INVISIBLE hides the back button while keeping its space in the header.
		topHeader.setBackBtnVisibility(View.INVISIBLE);

		cancelButton = ((ImageButton) findViewById(R.id.search_cancel_btn));
		cancelButton.setOnClickListener(new SearchFriendsClearListener(this));

		searchInput = ((EditText) findViewById(R.id.search_input));
		searchInput.addTextChangedListener(new SearchFriendsTextWatcher(this));
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchInput.getWindowToken(),
				0);
		searchInput.setOnKeyListener(new SearchFriendsKeyListener(this));

		// Removed in onDestroy. Until then the list is kept referenced by the invites model.
		MessengerApp.getInstance().getInvitesModel().addListener(friendsList);

		// Suggestions are fetched only when the invites model holds none, so reopening the screen
		// reuses loaded data.
		if (MessengerApp.getInstance().getInvitesModel().getSuggestionCount() == 0) {
			loadTask = new GetSuggestionsTask(this);
			loadTask.execute(new Void[] { null, null, null });
		}
	}

	@Override
	public void onDestroy() {
		// A task exists only if onCreate started one. It stays null when suggestions were already
		// held.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		// The listener removal is skipped when the app instance is no longer available.
		if (MessengerApp.getInstance() != null) {
			MessengerApp.getInstance().getInvitesModel().removeListener(friendsList);
		}
		super.onDestroy();
	}

	/**
	 * Static accessors give the task, listener and watcher classes access to this activity's
	 * private fields.
	 */
	public static SearchFriendsList getFriendsList(SearchFriendsActivity activity) {
		return activity.friendsList;
	}

	public static EditText getSearchInput(SearchFriendsActivity activity) {
		return activity.searchInput;
	}

	public static String getSearchTextOf(SearchFriendsActivity activity) {
		return activity.getSearchText();
	}

	public static ImageButton getCancelButton(SearchFriendsActivity activity) {
		return activity.cancelButton;
	}
}
