package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.MusicActivity;

public class SearchClearClickListener implements View.OnClickListener {

    final MusicActivity activity;

    public SearchClearClickListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Emptying the text fires SearchTextWatcher, which hides the clear button and cancels the
        // search.
        MusicActivity.getSearchInput(activity).setText("");
    }
}
