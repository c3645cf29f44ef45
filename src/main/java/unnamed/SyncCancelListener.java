/*
 * A click on the dialog button calls cancelLoad on the contacts list view. ContactSyncTask passes
 * this listener as the cancel option of its sync progress.
 */
package unnamed;

import android.content.DialogInterface;

import com.dormeto.vkmessenger.ContactsListView;

class SyncCancelListener implements DialogInterface.OnClickListener {
    final ContactsListView listView;

    SyncCancelListener(ContactsListView listView) {
        this.listView = listView;
    }

    public void onClick(DialogInterface dialog, int which) {
        ContactsListView.cancelLoad(listView);
    }
}
