/*
 * Click handler that clears the contacts list view's search input by setting its text to an empty
 * string.
 */
package unnamed;

import android.view.View;

import com.dormeto.vkmessenger.ContactsListView;

public class ContactsSearchClearListener
  implements View.OnClickListener
{
  final ContactsListView view;

  public ContactsSearchClearListener(ContactsListView view)
  {
    this.view = view;
  }

  @Override
  public void onClick(View v)
  {
    ContactsListView.getSearchInput(view).setText("");
  }
}
