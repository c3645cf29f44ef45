/*
 * Backs the multichat member list in MultichatAdminActivity. The count and items come from the
 * activity's member accessors. Each row shows the member's avatar, name, online marker and a
 * delete button. Rows are recycled with a MultichatUserViewHolder kept in the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dormeto.vkmessenger.MultichatAdminActivity;
import com.dormeto.vkmessenger.R;

public class MultichatUserAdapter extends BaseAdapter implements ListAdapter {

    final MultichatAdminActivity activity;
    private LayoutInflater inflater;
    private AvatarCache imageLoader;

    public MultichatUserAdapter(final MultichatAdminActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = MessengerApp.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        return MultichatAdminActivity.getMemberCount(activity);
    }

    @Override
    public Object getItem(int index) {
        return MultichatAdminActivity.getMember(activity, index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids change when members are added or removed.
        return index;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final User current = (User) getItem(index);
        MultichatUserViewHolder c;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.multichat_list_item, parent, false);
            c = new MultichatUserViewHolder(activity);
            c.titleView = (TextView) convertView.findViewById(R.id.text);
            c.iconView = (ImageView) convertView.findViewById(R.id.icon);
            c.onlineView = (ImageView) convertView.findViewById(R.id.online);
            c.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
            convertView.setTag(c);
        } else {
            c = (MultichatUserViewHolder) convertView.getTag();
        }

        // The listener is replaced on every bind because a recycled row may now stand for a
        // different position.
        c.deleteButton.setOnClickListener(new RemoveUserClickListener(MultichatUserAdapter.this, index));

        // The parent list view is cast to AvatarCallback, so the parent has to implement that
        // interface or the cast throws.
        c.iconView.setImageBitmap(
                imageLoader.requestAvatar(
                        current.id,
                        (AvatarCallback) parent,
                        false).photo);
        c.titleView.setText(current.name);
        // online is unboxed here, so each member needs a non-null value.
        c.onlineView.setVisibility(current.online.booleanValue() ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
