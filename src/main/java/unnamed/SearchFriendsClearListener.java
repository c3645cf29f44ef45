package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.SearchFriendsActivity;

public class SearchFriendsClearListener implements View.OnClickListener {
	final SearchFriendsActivity activity;

	public SearchFriendsClearListener(SearchFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Setting empty text fires the field's text watchers, such as SearchFriendsTextWatcher.
		SearchFriendsActivity.getSearchInput(activity).setText("");
	}
}
