/*
 * A click on the attached view calls the contacts list view's startLoad, which begins a new
 * contact load.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ContactsListView;

public class ContactsRefreshClickListener implements View.OnClickListener {

    final ContactsListView listView;

    public ContactsRefreshClickListener(ContactsListView listView) {
        this.listView = listView;
    }

    @Override
    public void onClick(View v) {
        ContactsListView.startLoad(listView);
    }
}
