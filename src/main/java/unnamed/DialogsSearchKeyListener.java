/*
 * Handles Enter in the dialogs search field and consumes every Enter event, while other keys
 * return false. On key down it toggles the soft keyboard. When the query is not empty, it also
 * marks search as active and filters the list with the flag true.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dormeto.vkmessenger.DialogsActivity;

public class DialogsSearchKeyListener implements View.OnKeyListener {

    final DialogsActivity activity;

    public DialogsSearchKeyListener(DialogsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        boolean ret = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Key up of the same press is consumed too, but only key down toggles the keyboard and
            // searches.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, 0);
            String query = DialogsActivity.getQuery(activity);
            // An empty query only toggles the keyboard and leaves the active flag and the list
            // unchanged.
            if (query.length() > 0) {
                DialogsActivity.setSearchActive(activity, true);
                DialogsActivity.getDialogsList(activity).filter(query, true);
            }
            ret = true;
        }
        return ret;
    }
}
