/*
 * Updates the dialogs screen as the search text changes. The clear button shows only for a
 * non-empty query, and an empty query clears the active-search flag and the list's items.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.dormeto.vkmessenger.DialogsActivity;

public class DialogsSearchWatcher implements TextWatcher {

    final DialogsActivity activity;

    public DialogsSearchWatcher(DialogsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = DialogsActivity.getQuery(activity);
        if (query.length() == 0) {
            DialogsActivity.getSearchCancelButton(activity).setVisibility(Button.INVISIBLE);
            DialogsActivity.setSearchActive(activity, false);
        } else
            DialogsActivity.getSearchCancelButton(activity).setVisibility(Button.VISIBLE);

        if (query.length() == 0)
            DialogsActivity.getDialogsList(activity).clearItems();
        else {
            // While a search started by Enter is active, typing does not refilter. Clearing the
            // text resets that flag first, so the next query typed filters again with false.
            if (!DialogsActivity.isSearchActive(activity))
                DialogsActivity.getDialogsList(activity).filter(query, false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
