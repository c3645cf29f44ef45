package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.MusicActivity;

public class MusicSearchKeyListener implements View.OnKeyListener {

    final MusicActivity activity;

    public MusicSearchKeyListener(final MusicActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(final View v, final int keyCode, final android.view.KeyEvent event) {
        boolean result = false;
        // Both key down and key up of Enter reach this branch; only key down toggles the keyboard
        // and searches.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
            final String text = MusicActivity.getSearchText(activity);
            if (text.length() > 0) {
                // The active flag stops MusicSearchTextWatcher from starting live searches over this
                // one.
                MusicActivity.setActive(true);
                if (!MusicActivity.hasLoadTaskOf(activity)) {
                    MusicActivity.getMusicAdapter(activity).search(text, true, new SearchCallback(this));
                }
            }
            // Enter is consumed even when the text is empty.
            result = true;
        }
        return result;
    }
}
