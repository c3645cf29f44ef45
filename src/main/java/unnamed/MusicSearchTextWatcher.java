/*
 * Keeps the music search box in step with its text. The clear button is visible only while there
 * is text. Emptying the text cancels the search and resets the active flag, and typing starts a
 * live search.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicSearchTextWatcher implements TextWatcher {

    final MusicActivity activity;

    public MusicSearchTextWatcher(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                  final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
                              final int count) {
        // The text is read from the activity's search input, not from s.
        final String text = MusicActivity.getSearchText(activity);
        if (text.length() == 0) {
            MusicActivity.getSearchCancelButton(activity).setVisibility(View.INVISIBLE);
            MusicActivity.setActive(false);
        } else {
            MusicActivity.getSearchCancelButton(activity).setVisibility(View.VISIBLE);
        }
        if (text.length() == 0) {
            MusicActivity.getMusicAdapter(activity).cancelSearch();
        } else {
            // A live search starts only when no Enter search has set the active flag and no page
            // load is running; unlike the Enter search, it passes no callback.
            if (!MusicActivity.isActive() && !MusicActivity.hasLoadTaskOf(activity)) {
                MusicActivity.getMusicAdapter(activity).search(text, false, null);
            }
        }
    }
}
