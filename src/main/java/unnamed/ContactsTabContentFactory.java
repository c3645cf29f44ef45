/*
 * Tab content factory that returns the same prebuilt view for every tag. The activity is stored,
 * but createTabContent does not use it.
 */
package unnamed;

import android.view.View;
import android.widget.TabHost;

import com.dormeto.vkmessenger.ContactsActivity;

public class ContactsTabContentFactory
  implements TabHost.TabContentFactory
{
  final ContactsActivity activity;
  final View view;

  public ContactsTabContentFactory(ContactsActivity activity, View view)
  {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public View createTabContent(String s)
  {
    return view;
  }
}
