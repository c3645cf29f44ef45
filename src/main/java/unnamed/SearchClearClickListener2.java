package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.SearchFriendsActivity;

public class SearchClearClickListener2 implements View.OnClickListener {
	final SearchFriendsActivity activity;

	public SearchClearClickListener2(SearchFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Setting empty text fires the field's text watchers, such as SearchTextWatcher2.
		SearchFriendsActivity.getSearchInput(activity).setText("");
	}
}
