/*
 * Click handler for the phone contacts list that routes by entry kind. Contact rows open a details
 * screen, header rows request an invite, and any other kind does nothing.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.ContactDetailsFriendActivity;
import com.dormeto.vkmessenger.ContactDetailsUnknownActivity;
import com.dormeto.vkmessenger.ContactsList;

public class ContactsListItemClickListener
  implements AdapterView.OnItemClickListener
{
  final ContactsList list;

  public ContactsListItemClickListener(ContactsList list)
  {
    this.list = list;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id)
  {
    ContactListItem item = (ContactListItem)list.getItemAtPosition(position);
    // Rows with a userId open the friend details screen with that id. Others open the
    // unknown-contact screen, passing the large photo only when one exists. Both screens get the
    // contact's name and phone.
    if (item.type == ContactEntryKind.CONTACT)
    {
      Intent intent;
      if (item.userId != null)
      {
        intent = new Intent(list.getContext(), ContactDetailsFriendActivity.class);
        intent.putExtra("vkUid", item.userId);
      }
      else
      {
        intent = new Intent(list.getContext(), ContactDetailsUnknownActivity.class);
        if (item.largePhoto != null)
          intent.putExtra("avatar", item.largePhoto);
      }
      intent.putExtra("contactName", item.displayName);
      intent.putExtra("contactPhone", item.phone);
      list.getContext().startActivity(intent);
    }
    else if (item.type == ContactEntryKind.HEADER)
    {
      ContactsList.requestInvite(list);
    }
  }
}
