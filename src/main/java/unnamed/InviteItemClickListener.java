/*
 * Opens the invite-details screen for a tapped row, passing the item's id, sex, name and type as
 * intent extras; null items and header rows do nothing.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.InviteDetailsActivity;
import com.dormeto.vkmessenger.SearchFriendsList;

public class InviteItemClickListener implements AdapterView.OnItemClickListener {
	final SearchFriendsList list;

	public InviteItemClickListener(SearchFriendsList list) {
		this.list = list;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// Every row must hold an InviteItem, or this cast throws.
		final InviteItem item = (InviteItem) list.getItemAtPosition(position);

		if (item != null && item.type != ListItemType.HEADER) {
			Intent intent = new Intent(list.getContext(),
					InviteDetailsActivity.class);

			intent.putExtra("vkUid", item.id);
			intent.putExtra("vkSex", item.sex);
			intent.putExtra("inviteName", item.name);
			intent.putExtra("inviteType", item.type);

			list.getContext().startActivity(intent);
		}
	}
}
