package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.SearchFriendsActivity;

public class SearchFriendsKeyListener implements View.OnKeyListener {
	final SearchFriendsActivity activity;

	public SearchFriendsKeyListener(SearchFriendsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// ENTER is consumed, down and up, and acts once, on key down; other keys pass through. An
		// empty search string starts nothing.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			((InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(0, 0);

			String input = SearchFriendsActivity.getSearchTextOf(activity);
			if (input.length() > 0) {
				SearchFriendsActivity.getFriendsList(activity).startSearch(input);
			}
			handled = true;
		}
		return handled;
	}
}
