/*
 * Keeps the contacts search in step with typing, and only onTextChanged acts. After each change it
 * shows the clear button only while the input holds text. It then filters the list by the query
 * from getQuery, or resets the list when that query is empty.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.dormeto.vkmessenger.ContactsListView;

public class ContactsSearchWatcher implements TextWatcher {

    final ContactsListView listView;

    public ContactsSearchWatcher(ContactsListView listView) {
        this.listView = listView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ContactsListView.getSearchCancelButton(listView).setVisibility(ContactsListView.getSearchInput(listView).getText().length() > 0 ? Button.VISIBLE : Button.INVISIBLE);
        String query = ContactsListView.getQuery(listView);
        if (query.length() > 0)
            ContactsListView.getListView(listView).filter(query);
        else
            ContactsListView.getListView(listView).resetList();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
