package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicSearchClearListener implements View.OnClickListener {

    final MusicActivity activity;

    public MusicSearchClearListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // Emptying the text fires MusicSearchTextWatcher, which hides the clear button and cancels the
        // search.
        MusicActivity.getSearchInput(activity).setText("");
    }
}
