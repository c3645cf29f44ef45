package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.dormeto.vkmessenger.FriendsListView;

public class FriendsSearchWatcher implements TextWatcher {

    final FriendsListView view;

    public FriendsSearchWatcher(FriendsListView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes within one second of creation are ignored, and the button and list stay as
        // they were. Created at 5000 ms, an edit at 5800 is skipped and one at 6000 runs.
        if (FriendsListView.getCreatedTime(view) <= (System.currentTimeMillis() - 1000L)) {
            FriendsListView.getSearchCancelButton(view).setVisibility(FriendsListView.getSearchInput(view).getText().length() > 0 ? Button.VISIBLE : Button.INVISIBLE);
            String query = FriendsListView.getQuery(view);
            if (query.length() > 0)
                FriendsListView.getListView(view).filter(query);
            else
                FriendsListView.getListView(view).resetAdapter();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
