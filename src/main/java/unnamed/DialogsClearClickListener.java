/*
 * A click empties the dialogs search input; any text watcher on that input then sees an empty
 * query.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.DialogsActivity;

public class DialogsClearClickListener implements View.OnClickListener {

    final DialogsActivity activity;

    public DialogsClearClickListener(DialogsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DialogsActivity.getSearchInput(activity).setText("");
    }
}
