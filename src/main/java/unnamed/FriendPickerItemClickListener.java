/*
 * Returns the picked friend to the calling activity. A tap sets result RESULT_FIRST_USER with the
 * entry's id in the "uid" extra and finishes the picker.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dormeto.vkmessenger.FriendPickerActivity;

public class FriendPickerItemClickListener implements AdapterView.OnItemClickListener {

    final FriendPickerActivity activity;

    public FriendPickerItemClickListener(FriendPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListEntry friend = (ListEntry) parent.getItemAtPosition(position);
        // Null entries and ids of zero or below are ignored, and the picker stays open.
        if (friend == null || friend.getId() <= 0)
            return;
        Intent i = new Intent();
        i.putExtra("uid", friend.getId());
        activity.setResult(Activity.RESULT_FIRST_USER, i);
        activity.finish();
    }

}
