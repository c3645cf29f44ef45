/*
 * Contacts list item handler that opens a ChatActivity for the tapped entry as a one-to-one chat.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.ChatActivity;
import com.dormeto.vkmessenger.ContactsActivity;

public class ContactsChatOpenListener
  implements AdapterView.OnItemClickListener
{
  final ContactsActivity activity;

  private ContactsChatOpenListener(ContactsActivity activity)
  {
    this.activity = activity;
  }

  /**
   * The factory argument is ignored and only distinguishes this constructor from the private one.
   */
  public ContactsChatOpenListener(ContactsActivity activity, ContactsTabContentFactory marker)
  {
    this(activity);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    ListEntry entry = (ListEntry)parent.getItemAtPosition(position);
    // Null entries and ids of zero or below are ignored. For example, an entry with id 42 opens a
    // chat with extraUid 42 and extraChatId -1.
    if ((entry != null) && (entry.getId() > 0L))
    {
      Intent intent = new Intent(activity, ChatActivity.class);
      intent.putExtra("extraUid", entry.getId());
      intent.putExtra("extraChatId", -1L);
      activity.startActivity(intent);
    }
  }
}
