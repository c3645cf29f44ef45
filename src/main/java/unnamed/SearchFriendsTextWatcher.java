/*
 * Keeps the search screen in step with the search field; only onTextChanged acts.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.dormeto.vkmessenger.SearchFriendsActivity;

public class SearchFriendsTextWatcher implements TextWatcher {
	final SearchFriendsActivity activity;

	public SearchFriendsTextWatcher(SearchFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This check uses the raw field text. For example, "  " still shows the clear button,
		// while the trimmed check below stops the search.
		SearchFriendsActivity.getCancelButton(activity).setVisibility(
				SearchFriendsActivity.getSearchInput(activity).getText().length() > 0 ? View.VISIBLE
						: View.INVISIBLE);

		String input = s.toString().trim();
		if (input.length() == 0) {
			SearchFriendsActivity.getFriendsList(activity).stopSearch();
		}

	}
}
